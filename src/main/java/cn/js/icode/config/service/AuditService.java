/*
 * Sends an audit decision for a business record to the console's api/config/doAudit endpoint as a
 * POST of string parameters and returns the integer in the reply's "dto" field. A non-200 reply is
 * logged and gives 0, a reply without dto gives 0, and any exception is logged and gives 5.
 * String.valueOf turns a null user id or bizNo into the text "null".
 */
package cn.js.icode.config.service;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 审核相关服务。
 */
public final class AuditService {

	private static Logger log = Logger.getInstance(AuditService.class);

	private static HttpClient hc = new HttpClient();

	public static int doAudit(Long auditUserId, String bizCode, Object bizNo, boolean passFlag, String comment) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/doAudit";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("auditUserId", String.valueOf(auditUserId));
			params.put("bizCode", bizCode);
			params.put("bizNo", String.valueOf(bizNo));
			params.put("passFlag", String.valueOf(passFlag));
			params.put("comment", comment);

			ResponseHandler rh = hc.post(service, params);
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return 0;
			}

			return json.containsKey("dto") ? json.getIntValue("dto") : 0;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return 5;
		}
	}

}
