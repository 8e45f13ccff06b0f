/*
 * Fetches organization records and full names from the console service over HTTP form posts, and
 * asks that service to refresh its organization root. Both lookups follow one path: check the
 * shared cache, validate the console root and the id, post the id, and on status 200 take the
 * "dto" member of the JSON reply, caching it before returning. The cache and HTTP client are
 * static and shared by all calls. Failures are logged and turned into a null result instead of
 * being thrown.
 */
package cn.js.icode.basis.service;

import cn.js.icode.basis.data.Organization;
import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.ICodeCache;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;

import com.alibaba.fastjson.JSONObject;

import org.ehcache.Cache;

/**
 * 说明：该类实现访问authority服务所提供的外部调用接口
 *
 */
public final class OrganizationService
{
	private static Logger log = Logger.getInstance(OrganizationService.class);
	
	/**
	 * The cache may be null, so every access below checks it first; entries are stored as JSON
	 * strings, not as Organization objects.
	 */
	private static Cache<String, Object> cache = ICodeCache.createCache("OrganizationService", 300);
	
	private static HttpClient hc = new HttpClient();
	
	/**
	 * 说明：获取指定的组织机构
	 */
	public static Organization getObject(Long organizationId)
	{
		String cacheKey = "Organization:" + organizationId;
	   	// A hit is parsed back from its JSON string; if parsing fails the method returns null
	   	// without falling back to the server.
	   	if (cache != null && cache.containsKey(cacheKey))
        {
        	try
        	{
	        	String s = (String)cache.get(cacheKey);
	        	return JSONObject.parseObject(s).toJavaObject(Organization.class);
        	}
        	catch(Exception ex){return null;}
        }	

		String consoleRoot = CommonMPI.getConsoleRoot();
		
		// getConsoleRoot returns "/" when console.root is unset, and that one-character value
		// fails this length check, so an unconfigured application gets null here without sending a
		// request.
		if(consoleRoot == null || consoleRoot.length() < 5)
			return null;
		
		if(organizationId == null || organizationId == 0)
			return null;
			
		String service = consoleRoot + "api/basis/getOrganization";

		try
		{
			ResponseHandler rh = hc.post(service, "organizationId=" + organizationId, "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200)
			{
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}
			
			// Only the "dto" member is kept; a reply without it yields null and nothing is cached,
			// so the next call asks the server again.
			json = json.containsKey("dto") ? json.getJSONObject("dto") : null;
        	if(cache != null && json != null)
    	   		cache.put(cacheKey, json != null ? json.toJSONString() : null);
    	
	    	return json != null ? json.toJavaObject(Organization.class) : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}

		return null;
	}
	
    public static String getFullName(Long organizationId)
    {
    	// The key prefix differs from getObject's, so full names and organization objects share
    	// one cache without colliding.
    	String cacheKey = "OrganizationFullName:" + organizationId;
    	if (cache != null && cache.containsKey(cacheKey))
        {
            // 如果当前缓存中存在，则直接返回取出的值
        	try
        	{
	        	String s = (String)cache.get(cacheKey);
        		return s;
        	}
        	catch(Exception ex){return null;}
        }
		
		String consoleRoot = CommonMPI.getConsoleRoot();
		
		if(consoleRoot == null || consoleRoot.length() < 5)
			return null;
		
		if(organizationId == null || organizationId == 0)
			return null;
			
		String service = consoleRoot + "api/basis/getFullName";

		try
		{
			ResponseHandler rh = hc.post(service, "organizationId=" + organizationId, "application/x-www-form-urlencoded");
			JSONObject json = rh.toJSONObject();
			if(rh.getHttpStatus() != 200)
			{
				log.log(9993, "调用 " + service + " 出现异常：" + json);
				return null;
			}

			// The full name is read as a plain string, so it is cached as-is with no JSON round
			// trip.
			String fName = json.containsKey("dto") ? json.getString("dto") : null;

        	if(cache != null && fName != null)
			{
				// 将当前取出的数据存放到缓存
        		cache.put(cacheKey, fName);
			}
    	
	    	return fName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}

		return null;
	}
    
	/**
	 * 说明：通知服务端刷新组织机构根节点
	 */
	public static void refreshRoot()
	{
		String consoleRoot = CommonMPI.getConsoleRoot();
		
		if(consoleRoot == null || consoleRoot.length() < 5)
			return ;
			
		// The current time is appended so each call sends a distinct URL; the response is ignored
		// and failures are only logged.
		String service = consoleRoot + "api/basis/refreshOrganizationRoot?t=" + System.currentTimeMillis();

		try
		{
			hc.get(service);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
		}
		
		return ;
	}
}
