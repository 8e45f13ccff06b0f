/*
 * Looks up a single partner and the list of active partners from the basis API on the console
 * service, using a cache-then-HTTP pattern. On a hit the cached JSON string is parsed back;
 * otherwise the request is posted, and the "dto" member of a 200 reply is cached as a string and
 * converted. The cache and HTTP client are static and shared across calls.
 */
package cn.js.icode.basis.service;

import cn.js.icode.basis.data.Partner;
import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.ehcache.Cache;

/**
 * 说明：该类实现访问 basis 服务所提供的外部调用接口
 *
 */
public final class PartnerService
{
	private static Logger log = Logger.getInstance(PartnerService.class);
	
	private static Cache<String, Object> cache = ICodeCache.createCache("PartnerService", 300);
	
	private static HttpClient hc = new HttpClient();
	
	/**
	 * 说明：获取指定的合作伙伴
	 */
	public static Partner getObject(String partnerId)
	{
		// The key is built before partnerId is validated, but only validated ids are ever stored,
		// so a null or blank id never finds a cached entry.
		String cacheKey = "Partner:" + partnerId;
	   	if (cache != null && cache.containsKey(cacheKey))
        {
        	try
        	{
	        	String s = (String)cache.get(cacheKey);
	        	return JSONObject.parseObject(s).toJavaObject(Partner.class);
        	}
        	catch(Exception ex){return null;}
        }	

		String consoleRoot = CommonMPI.getConsoleRoot();
		
		if(consoleRoot == null || consoleRoot.length() < 5)
			return null;
		
		if(partnerId == null || partnerId.trim().length() == 0)
			return null;
			
		String service = consoleRoot + "api/basis/getPartner";

		try
		{
			// The id is URL-encoded because, unlike a numeric id, a string may contain characters
			// that would break the form body.
			ResponseHandler rh = hc.post(service, "partnerId=" + URLEncoder.encode(partnerId, "UTF-8"), "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200)
			{
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			json = json.containsKey("dto") ? json.getJSONObject("dto") : null;
        	if(cache != null && json != null)
    	   		cache.put(cacheKey, json != null ? json.toJSONString() : null);
    	
	    	return json != null ? json.toJavaObject(Partner.class) : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}

		return null;
	}
	
	/**
	 * 说明：获取有效的合作伙伴列表
	 */
	public static List<Partner> getActivePartnerList()
	{
		// One fixed key holds the whole list, so every caller gets the same cached list until that
		// entry leaves the cache.
		String cacheKey = "ActivePartnerList";
	   	if (cache != null && cache.containsKey(cacheKey))
        {
        	try
        	{
	        	String s = (String)cache.get(cacheKey);
	        	return JSONArray.parseArray(s).toJavaList(Partner.class);
        	}
        	catch(Exception ex){return null;}
        }	

		String consoleRoot = CommonMPI.getConsoleRoot();
		
		// Callers must handle two outcomes: an empty list when the console root is unusable or the
		// call throws, but null on a non-200 status, a missing "dto" or an unreadable cached
		// value.
		if(consoleRoot == null || consoleRoot.length() < 5)
			return Collections.emptyList();
			
		String service = consoleRoot + "api/basis/getActivePartnerList";

		try
		{
			// The post carries a null body, since this lookup passes no parameters.
			ResponseHandler rh = hc.post(service, null, "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200)
			{
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			JSONArray arr = json.containsKey("dto") ? json.getJSONArray("dto") : null;
        	if(cache != null && arr != null)
    	   		cache.put(cacheKey, arr != null ? arr.toJSONString() : null);
    	
	    	return arr != null ? arr.toJavaList(Partner.class) : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}

		return Collections.emptyList();
	}
}
