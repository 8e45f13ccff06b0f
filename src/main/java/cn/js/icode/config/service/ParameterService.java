/*
 * Looks up a business parameter by module and name from the console's api/config/getParameter
 * endpoint, POSTing a UTF-8 form-encoded body, and caches each found result as JSON text in a
 * cache named "ParameterService". Every cache hit is parsed into a new Parameter object. The cache
 * is consulted before the console root and the arguments are checked, so a cached entry still
 * answers when no console root is set.
 */
package cn.js.icode.config.service;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.config.data.Parameter;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;

import org.ehcache.Cache;

/**
 * 业务参数服务。
 */
public final class ParameterService {

	private static Logger log = Logger.getInstance(ParameterService.class);

	private static Cache<String, Object> cache = ICodeCache.createCache("ParameterService", 300);
	private static HttpClient hc = new HttpClient();

	/**
	 * 根据参数模块和参数名获得参数信息。
	 */
	public static Parameter getParameter(String module, String parameterName) {
		// The key uses the raw arguments, so a null part becomes the text "null".
		String cacheKey = "Parameter:" + module + ":" + parameterName;
		if (cache != null && cache.containsKey(cacheKey)) {
			try {
				String s = (String)cache.get(cacheKey);
				return JSONObject.parseObject(s).toJavaObject(Parameter.class);
			} catch (Exception ex) {
				// A cached value that fails to parse gives null instead of a fresh fetch.
				return null;
			}
		}

		String consoleRoot = CommonMPI.getConsoleRoot();
		// A console root shorter than five characters counts as not configured.
		if (consoleRoot == null || consoleRoot.length() < 5) {
			return null;
		}

		if (module == null || module.trim().length() == 0 || parameterName == null || parameterName.trim().length() == 0) {
			return null;
		}

		String service = consoleRoot + "api/config/getParameter";
		try {
			ResponseHandler rh = hc.post(service, "module=" + URLEncoder.encode(module, "UTF-8") + "&parameterName=" + URLEncoder.encode(parameterName, "UTF-8"), "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if (rh.getHttpStatus() != 200) {
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			json = json.containsKey("dto") ? json.getJSONObject("dto") : null;
			// Only found parameters are cached; a missing dto, a non-200 reply or an exception
			// give null and are asked for again on the next call.
			if (cache != null && json != null) {
				cache.put(cacheKey, json != null ? json.toJSONString() : null);
			}

			return json != null ? json.toJavaObject(Parameter.class) : null;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
			return null;
		}
	}

}
