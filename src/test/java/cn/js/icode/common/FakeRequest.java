/*
 * Builds an HttpServletRequest as a dynamic proxy over the public maps and fields: a test fills
 * parameters, headers, cookies or remoteAddr, then calls request(). The proxy reads those fields
 * at call time, gives fixed answers for an https request to shop.example:8443 under /crm with
 * method POST, and answers null for any method not listed. pageContext() wraps a new request in a
 * PageContext whose attribute methods all go to the attributes map, whatever the scope. That map
 * is how tests read what a page bean passed to its page.
 */
package cn.js.icode.common;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * A request built from parameters, headers and cookies, for code that only reads them,
 * and the page context a JSP page hands to its bean.
 */
public final class FakeRequest
{
	/**
	 * Values are arrays, as in the servlet API; getParameter returns only the first one.
	 */
	public final Map<String, String[]> parameters = new HashMap<String, String[]>();
	public final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Shared by every request and page context made from this object, so attributes a bean stores
	 * can be read after it runs.
	 */
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Null means the request carries no cookies.
	 */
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
					// Map.put returns the previous value; the servlet method is void, so the proxy
					// drops it.
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "getCookies": return cookies;
					case "getRemoteAddr": return remoteAddr;
					case "getScheme": return "https";
					case "getServerName": return "shop.example";
					// The boxed Integer is unboxed by the proxy for the int return type.
					case "getServerPort": return 8443;
					case "getContextPath": return "/crm";
					case "getMethod": return "POST";
					default: return null;
					}
				});
	}

	@SuppressWarnings("deprecation")
	public PageContext pageContext()
	{
		final HttpServletRequest request = request();
		final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
		return new PageContext()
		{
			public ServletRequest getRequest() { return request; }
			public ServletResponse getResponse() { return response; }
			// Lifecycle and dispatch methods do nothing.
			public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean b, int n, boolean f) {}
			public void release() {}
			public HttpSession getSession() { return null; }
			public Object getPage() { return null; }
			public Exception getException() { return null; }
			public ServletConfig getServletConfig() { return null; }
			public ServletContext getServletContext() { return null; }
			public void forward(String url) {}
			public void include(String url) {}
			public void include(String url, boolean flush) {}
			public void handlePageException(Exception e) {}
			public void handlePageException(Throwable t) {}
			public void setAttribute(String name, Object value) { request.setAttribute(name, value); }
			// The scope argument is ignored: all attributes live in the request's map.
			public void setAttribute(String name, Object value, int scope) { request.setAttribute(name, value); }
			public Object getAttribute(String name) { return request.getAttribute(name); }
			public Object getAttribute(String name, int scope) { return request.getAttribute(name); }
			public Object findAttribute(String name) { return request.getAttribute(name); }
			// Removal does nothing, so an attribute once set stays in place.
			public void removeAttribute(String name) {}
			public void removeAttribute(String name, int scope) {}
			// Always reports request scope, matching where the setters store values.
			public int getAttributesScope(String name) { return REQUEST_SCOPE; }
			public java.util.Enumeration<String> getAttributeNamesInScope(int scope) { return null; }
			public JspWriter getOut() { return null; }
			public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() { return null; }
			public javax.servlet.jsp.el.VariableResolver getVariableResolver() { return null; }
			public ELContext getELContext() { return null; }
		};
	}
}
