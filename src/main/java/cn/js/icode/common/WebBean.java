/*
 * Base class for JSP page beans. A subclass implements execute, and the page calls process, which
 * copies request parameters into datas and onto the bean's own fields. It then runs execute inside
 * one database transaction when a datasource is configured, commits, and exposes every public
 * field of the bean as a request attribute for the page. Errors are caught, printed and stored as
 * the page message instead of propagating. The bean holds one request and response pair, so each
 * instance serves a single page invocation.
 */
package cn.js.icode.common;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.util.DataShaper;
import cn.js.icode.common.data.util.Transport;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.sql.SQLHelper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WebBean 
{
	private static final Log log = LogFactory.getLog(WebBean.class);
	
	/**
	 * Evaluated once when the class loads: beans open a SQLHelper only if application.druid.url
	 * was configured at that moment.
	 */
	private static boolean useDatabase = Config.getProperty("application.druid.url") != null;
	
	/**
	 * When false, process skips reading parameters, so neither datas nor the bean's fields are
	 * filled from the request.
	 */
	private boolean readRequest = true;
	
	protected <T> T getCurrentUser(Class<T> cls)
	{
		// The attribute must be a JSONObject or absent; anything else fails this cast with a
		// ClassCastException.
		Object curUser = request.getAttribute(Constants.KEY_CURRENT_USER);
		JSONObject json = (JSONObject)curUser;
		if(json == null)return null;
		
		return JSONObject.toJavaObject(json, cls);
	}
	
	protected boolean isGet()
	{
		return "get".equalsIgnoreCase(request.getMethod());
	}
	
	protected void setMessage(String msg)
	{
		// 将消息放置到 request 属性中
		request.setAttribute(Constants.KEY_MESSAGE, msg);
		
	}
	
	/**
	 * Takes the request and response from the page context; readRequest stays true, so process
	 * reads the parameters.
	 */
	public WebBean(PageContext pageContext)
	{
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse) pageContext.getResponse();
	}

	public WebBean(PageContext pageContext, boolean readRequest)
	{
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse) pageContext.getResponse();
		this.readRequest = readRequest;
	}

    protected static final String MESSAGE_URL = "/common/message.jsp";
    protected static final String MESSAGE_URL_REFRESH = MESSAGE_URL + "?refreshOpener=true";

	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	protected SQLHelper sqlHelper = null;

	// 将页面元素与后台交互的数据存放到map对象中
	protected Map<String, Object> datas = null;

	/**
	 * 执行函数：读取请求参数，在事务中调用 execute，并将公共字段传递给页面
	 */
	public void process()
	{
		datas = new HashMap<String, Object>();
		try{
			// 读取http request的参数，即用户配置信息
			if (readRequest) {
				Transport.transport(request, datas);
				requestToObject(datas);
			}

			if(useDatabase)
			{
				// 创建sql帮助函数
				sqlHelper = new SQLHelper();
				
				// 设置SQLHelper的手工提交，以便实现整体事务的提交、回滚
				sqlHelper.setAutoCommit(false);
			}

            // 执行
			execute();
			
			// The commit runs only if execute returned normally; an exception skips it and goes
			// straight to the catch block.
			if(useDatabase)
				sqlHelper.commit();
			
			// Fields are published only after a successful commit, so on failure the page sees the
			// message but not the bean's fields.
			passPageData();
		}catch(Throwable th){
			th.printStackTrace();
			this.setMessage(th.getMessage());
			// ICodeException and Error are printed but not logged as fatal; any other throwable is
			// also logged.
			if (!(th instanceof ICodeException) && !(th instanceof Error)) {
				log.fatal("Error occured in WebBean.onUnLoad()", th);
			}
		}
		finally
		{
			// sqlHelper stays null when useDatabase is false, hence the check; close failures are
			// ignored so they cannot replace the outcome already reached.
			if(sqlHelper != null)
			{
				try{
					sqlHelper.close();	
				}
				catch(Exception e){}
			}
		}
	}

	/**
	 * Subclass hook that process calls between reading the request and committing; an
	 * ICodeException thrown here becomes the page message without a fatal log.
	 */
	protected abstract void execute() throws ICodeException;

	private void requestToObject(Map<String, Object> map)
	{
		Set<String> keys = map.keySet();
		Object objValue = null;
		for (String strKey : keys)
		{
			objValue = map.get(strKey);
			// Null values are skipped, and a failure on one key is printed while the loop
			// continues with the remaining keys.
			if (objValue == null)
				continue;
			try
			{
				DataShaper.executeExpression(this, strKey, objValue);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void passPageData() throws IllegalArgumentException, IllegalAccessException
	{
		// getFields returns only public fields, including inherited public ones, so only those
		// reach the page, each under an attribute named after its field.
		Field[] fs = this.getClass().getFields();
		for (int i = 0; fs != null && i < fs.length; i++)
		{
			String name = fs[i].getName();
			Object value = fs[i].get(this);
			request.setAttribute(name, value);
		}
	}

	protected void forward(String strUrl)
	{
		String fromUrl = request.getRequestURL().toString();
		try
		{
			URL url1 = new URL(fromUrl);
			// The target is resolved against the current request URL; when it points back to that
			// same URL, the forward is skipped.
			URL url2 = new URL(url1, strUrl);
			if(url1.equals(url2))
				return;
		}
		catch(MalformedURLException e){}

		try
		{
			// Dispatch failures are swallowed, so callers get no sign that the forward did not
			// happen.
			RequestDispatcher rd = request.getRequestDispatcher(strUrl);
			rd.forward(request, response);
		}
		catch(Exception e){}
	}

	/**
	 * 说明：返回应用程序的URL， 例如：http://127.0.0.1/tomcat/webapp/
	 */
	protected String getApplicationUrl()
	{
		String protocol = request.getScheme().toLowerCase();
		if(protocol.startsWith("https"))
			protocol = "https";
		else
			protocol = "http";

		String host = request.getServerName();
		int port = request.getServerPort();
		String context = request.getContextPath();

		String url = protocol + "://" + host;
		// Builds the same URL as CommonMPI.getApplicationUrl: ports 80 for http and 443 for https
		// are left out, and the result always ends with a slash.
		if(!((protocol.equals("http") && port == 80) || (protocol.equals("https") && port == 443)))
			url += ":" + port;
		if(context != null && context.length() > 0)
		{
			if(!context.startsWith("/"))
				url += "/";
			url += context + "/";
		}
		else
			url += "/";

		return url;
	}

	/**
	 * 说明：返回应用程序的根目录，例如：/opt/tomcat/webapp/
	 */
	protected String getApplicationRoot()
	{
		String fileSep = System.getProperty("file.separator");
		String root = request.getSession().getServletContext().getRealPath("/");

		// The separator comes from the platform, so the root ends with "/" on Unix-like systems
		// and "\" on Windows.
		if(!root.endsWith(fileSep))
			root += fileSep;

		return root;
	}

	/**
	 * 说明：记录所操作的记录历史信息
	 * 参数：moduleName代表操作所属的子系统的模块名称
	 * 参数：pojoName
	 * 参数：recordId操作的记录主键值
	 * 参数：recordName操作的记录名称
	 */
	protected void logHistory(String moduleName, String pojoName, Object recordId, String recordName) 
			throws ICodeException{};

}
