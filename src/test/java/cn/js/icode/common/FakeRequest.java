package cn.js.icode.common;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A request built from parameters, headers and cookies, for code that only reads them.
 */
public final class FakeRequest
{
	public final Map<String, String[]> parameters = new HashMap<String, String[]>();
	public final Map<String, String> headers = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public Cookie[] cookies = null;
	public String remoteAddr = "127.0.0.1";

	public HttpServletRequest request()
	{
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getParameterNames": return Collections.enumeration(parameters.keySet());
					case "getParameterValues": return parameters.get(args[0]);
					case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
					case "getHeader": return headers.get(args[0]);
					case "getAttribute": return attributes.get(args[0]);
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "getCookies": return cookies;
					case "getRemoteAddr": return remoteAddr;
					case "getScheme": return "https";
					case "getServerName": return "shop.example";
					case "getServerPort": return 8443;
					case "getContextPath": return "/crm";
					case "getMethod": return "POST";
					default: return null;
					}
				});
	}
}
