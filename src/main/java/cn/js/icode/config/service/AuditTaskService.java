/*
 * Wraps the console's audit-task endpoints under api/config/: each static method builds a string
 * parameter map, POSTs it through the one shared HttpClient and unwraps the "dto" field of the
 * JSON reply. Failures are logged under code 9993 rather than thrown, and what the caller gets
 * back depends on the method and on the kind of failure. Nothing is cached, so every call is a
 * round trip.
 */
package cn.js.icode.config.service;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.config.data.AuditTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核相关服务。
 */
public final class AuditTaskService {

	private static Logger log = Logger.getInstance(AuditTaskService.class);

	private static HttpClient hc = new HttpClient();

	/**
	 * Returns the reply's dto integer; a non-200 reply, a missing dto or an exception all give 0.
	 */
	public static int createTasks(Long applicantId, String bizCode, Object bizNo) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/createAuditTasks";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("applicantId", String.valueOf(applicantId));
			params.put("bizCode", bizCode);
			params.put("bizNo", String.valueOf(bizNo));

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
			return 0;
		}
	}

	/**
	 * A non-200 reply or a missing dto gives null, while an exception gives an empty list, so
	 * callers must handle both.
	 */
	@SuppressWarnings("unchecked")
	public static List<AuditTask> getMyAuditTaskList(Long auditUserId, String bizCode, boolean hasAudited, Integer pageNo, Integer pageSize) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/getMyAuditTaskList";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("auditUserId", String.valueOf(auditUserId));
			params.put("bizCode", bizCode);
			params.put("hasAudited", String.valueOf(hasAudited));
			// Paging values are left out of the request when null.
			if (pageNo != null) {
				params.put("pageNo", String.valueOf(pageNo));
			}

			if (pageSize != null) {
				params.put("pageSize", String.valueOf(pageSize));
			}

			ResponseHandler rh = hc.post(service, params);
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			JSONArray arr = json.containsKey("dto") ? json.getJSONArray("dto") : null;

			return arr != null ? arr.toJavaList(AuditTask.class) : null;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the reply's dto as an int; any failure gives 0, so a zero count and a failed call
	 * look the same.
	 */
	public static int getMyAuditTaskCount(Long auditUserId, String bizCode, boolean hasAudited) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/getMyAuditTaskCount";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("auditUserId", String.valueOf(auditUserId));
			params.put("bizCode", bizCode);
			params.put("hasAudited", String.valueOf(hasAudited));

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
			return 0;
		}
	}

	/**
	 * Same result rules as getMyAuditTaskList: null for a non-200 reply or missing dto, an empty
	 * list on exception.
	 */
	@SuppressWarnings("unchecked")
	public static List<AuditTask> getBillAuditTaskList(String bizCode, Object bizNo) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/getBillAuditTaskList";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("bizCode", bizCode);
			params.put("bizNo", String.valueOf(bizNo));

			ResponseHandler rh = hc.post(service, params);
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			JSONArray arr = json.containsKey("dto") ? json.getJSONArray("dto") : null;

			return arr != null ? arr.toJavaList(AuditTask.class) : null;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the dto text; a non-200 reply, a missing dto or an exception give an empty string.
	 */
	public static String getBillAuditTaskHtml(String bizCode, Object bizNo) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/getBillAuditTaskHtml";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("bizCode", bizCode);
			params.put("bizNo", String.valueOf(bizNo));

			ResponseHandler rh = hc.post(service, params);
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return "";
			}

			return json.containsKey("dto") ? json.getString("dto") : "";
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return "";
		}
	}

	/**
	 * 删除尚未审核的任务。
	 * <p>
	 * 对于已经审核过的任务不会删除。
	 */
	public static int deletePendingTasks(String bizCode, Object bizNo) {
		String consoleRoot = CommonMPI.getConsoleRoot();
		String service = consoleRoot + "api/config/deletePendingTasks";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("bizCode", bizCode);
			params.put("bizNo", String.valueOf(bizNo));

			ResponseHandler rh = hc.post(service, params);
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return 0;
			}

			// A non-200 reply, a missing dto or an exception all give 0.
			return json.containsKey("dto") ? json.getIntValue("dto") : 0;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return 0;
		}
	}

}
