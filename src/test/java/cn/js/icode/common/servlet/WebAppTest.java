/*
 * Starts Jetty on a free port with UploadServlet, DownloadServlet, PermissionFilter and
 * DDosFilter, each mapped at the first URL pattern of its annotation. It also adds a catch-all
 * Page answering "page", JSP compilation over the web app directory, and SavePage, then sends real
 * HTTP requests with OkHttp. Redirects are not followed, so a filter's decision shows as a
 * Location header or a refusal body. Tests cover upload naming and overwrite rules, download
 * paths, a page bean forwarding to the message page, the permission filter's redirects, and the
 * DDoS filter's checks. One server serves all tests and is stopped after the class.
 */
package cn.js.icode.common.servlet;

import static org.junit.Assert.*;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.WebBean;
import cn.js.icode.common.filter.DDosFilter;
import cn.js.icode.common.filter.PermissionFilter;
import cn.js.icode.common.filter.PermissionFilterTest;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.jasper.servlet.JspServlet;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets and filters in Jetty, each mapped as its annotation says, over HTTP.
 */
public class WebAppTest
{
	/**
	 * Shared by all tests; set by startJetty and stopped by stopJetty.
	 */
	private static Server server = null;
	private static String root = null;
	/**
	 * Redirects are not followed, so the Location a filter sends can be asserted.
	 */
	private static final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();

	/** The page behind the filters. */
	public static class Page extends HttpServlet
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			// Getting "page" back means every filter on the path let the request through.
			response.getWriter().print("page");
		}
	}

	/** A page bean that sets its message and forwards to the message page, as a JSP page runs it. */
	public static class SavePage extends HttpServlet
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
		{
			// Obtains a PageContext the way a compiled JSP page does, so the bean's forward
			// reaches the real message page.
			new WebBean(JspFactory.getDefaultFactory().getPageContext(this, request, response, null, false, 8192, true))
			{
				@Override
				protected void execute()
				{
					setMessage("已保存");
					// MESSAGE_URL_REFRESH leads to a message page that reloads the opener window,
					// as aPageBeanForwardsToTheMessagePage checks.
					forward(MESSAGE_URL_REFRESH);
				}
			}.process();
		}
	}

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void startJetty() throws Exception
	{
		// Port 0 lets the system choose a free port, read back into root after start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		for (Class<? extends HttpServlet> c : new Class[] { UploadServlet.class, DownloadServlet.class })
			context.addServlet(c, c.getAnnotation(WebServlet.class).urlPatterns()[0]);
		for (Class<? extends Filter> c : new Class[] { PermissionFilter.class, DDosFilter.class })
			context.addFilter(c, c.getAnnotation(WebFilter.class).urlPatterns()[0], EnumSet.of(DispatcherType.REQUEST));
		// "/" takes every path no other servlet claims, so filtered URLs such as *.do land here.
		context.addServlet(Page.class, "/");
		// the web app's pages, compiled by Jasper as in mvn jetty:run
		context.setResourceBase("../../src/main/webapp");
		// The test class loader lets compiled JSP pages see the same classes as the tests.
		context.setClassLoader(WebAppTest.class.getClassLoader());
		// Runs the JSP initializer when the context starts, ahead of JspServlet's use.
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
		// initOrder 0 loads JspServlet at startup rather than on its first request.
		context.addServlet(JspServlet.class, "*.jsp").setInitOrder(0);
		context.addServlet(SavePage.class, "/note/save");
		server.setHandler(context);
		server.start();
		// The port Jetty chose.
		root = "http://localhost:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception
	{
		server.stop();
	}

	private static Response call(Request.Builder rb) throws IOException
	{
		return http.newCall(rb.build()).execute();
	}

	private static Request.Builder get(String path, String... headers)
	{
		// The extra arguments are header name and value pairs.
		Request.Builder rb = new Request.Builder().url(root + path);
		for (int i = 0; i < headers.length; i += 2)
			rb.header(headers[i], headers[i + 1]);
		return rb;
	}

	/**
	 * Posts a multipart form with the folder, the extra name and value fields and, when name is
	 * not null, a text file part, then parses the JSON reply.
	 */
	private static JSONObject upload(String folder, String name, String text, String... fields) throws IOException
	{
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("folder", folder);
		for (int i = 0; i < fields.length; i += 2)
			body.addFormDataPart(fields[i], fields[i + 1]);
		if (name != null)
			body.addFormDataPart("file", name, RequestBody.create(MediaType.parse("text/plain"), text));
		return JSONObject.parseObject(call(new Request.Builder().url(root + "/common/upload").post(body.build())).body().string());
	}

	@Test
	public void uploadRenamesOrOverwritesAndDownloadSendsItBack() throws Exception
	{
		String folder = "t" + System.nanoTime();
		JSONObject answer = upload(folder, "report.txt", "one");
		assertEquals(100, answer.getIntValue("statusCode"));
		// By default the file is renamed to digits, keeping its extension.
		assertTrue(answer.getString("dto").matches(folder + "/\\d+\\.txt"));

		assertEquals(folder + "/a.txt", upload(folder, "a.txt", "first", "rename", "false", "overwrite", "false").getString("dto"));
		// With rename and overwrite both false, an existing name gets "(1)" before the extension.
		assertEquals(folder + "/a(1).txt", upload(folder, "a.txt", "second", "rename", "false", "overwrite", "false").getString("dto"));
		// overwrite true replaces a.txt, whose content becomes "third".
		assertEquals(folder + "/a.txt", upload(folder, "a.txt", "third", "rename", "false", "overwrite", "true").getString("dto"));
		// A form with no file part answers status 1001.
		assertEquals(1001, upload(folder, null, null).getIntValue("statusCode"));
		// Nested folders and non-ASCII names are kept as given when rename is false.
		JSONObject cn = upload(folder + "/合同", "报价单.txt", "quote", "rename", "false");
		assertEquals(folder + "/合同/报价单.txt", cn.getString("dto"));
		assertEquals("文件上传成功", cn.getString("message"));

		Response r = call(get("/common/download?file=" + folder + "/a.txt&name=b.txt"));
		assertEquals("third", r.body().string());
		// The name parameter sets the filename offered in Content-disposition.
		assertEquals("attachment; filename=\"b.txt\"", r.header("Content-disposition"));
		assertEquals("second", call(get("/common/download?file=" + folder + "/a(1).txt")).body().string());
		// A path holding ".." gets an empty body, even though it leads back to an existing file.
		assertEquals("", call(get("/common/download?file=" + folder + "/../" + folder + "/a.txt")).body().string());
	}

	@Test
	public void aPageBeanForwardsToTheMessagePage() throws Exception
	{
		String page = call(get("/note/save")).body().string();
		// The forwarded page shows the message and the opener reload; message.jsp requested
		// directly has no reload.
		assertTrue(page, page.contains("<p>已保存</p>") && page.contains("window.opener.location.reload()"));
		Response plain = call(get("/common/message.jsp"));
		assertEquals(200, plain.code());
		assertFalse(plain.body().string().contains("window.opener"));
	}

	@Test
	public void permissionFilterSendsToTheConsoleOrLetsPass() throws Exception
	{
		String console = CommonMPI.getConsoleRoot();
		// Without a user cookie, the filter redirects to the console root.
		assertEquals(console, call(get("/order/orderEdit.do")).header("Location"));
		// These paths pass without a user.
		assertEquals("page", call(get("/order/customerSelect.do")).body().string());
		assertEquals("page", call(get("/public/news.do")).body().string());

		String user = "icode_user=" + PermissionFilterTest.signIn(1);
		assertEquals("page", call(get("/order/orderEdit.do", "Cookie", user)).body().string());
		// A ";jsessionid" path parameter does not change the decision.
		assertEquals("page", call(get("/order/orderEdit.do;jsessionid=1", "Cookie", user)).body().string());
		// A signed-in user without the right is sent to the console's deniedPage.html.
		assertEquals(console + "deniedPage.html", call(get("/admin/userEdit.do", "Cookie", user)).header("Location"));

		// A cookie naming a different console root sends the request to this console's logout.
		JSONObject other = JSONObject.parseObject("{\"id\":1,\"consoleRoot\":\"http://console.example/console/\"}");
		String cookie = CookieUtility.KEY_USER + "=" + Base64.getUrlEncoder().encodeToString(other.toJSONString().getBytes(StandardCharsets.UTF_8));
		assertEquals(console + "system/logout.do", call(get("/order/orderEdit.do", "Cookie", cookie)).header("Location"));
	}

	@Test
	public void ddosFilterChecksEntryRefererIdentityAndRate() throws Exception
	{
		// The body the DDoS filter sends when it refuses a request.
		String deny = "{\"errcode\":174000,\"errmsg\":\"Your are not welcome!\"}";
		String referer = "http://localhost:8080/ddos/enter";
		// The entry page needs no referer and opens the session.
		Response enter = call(get("/ddos/enter"));
		assertEquals("page", enter.body().string());
		// Keeps only the name=value part of the session cookie.
		String session = enter.header("Set-Cookie").split(";")[0];

		assertEquals("page", call(get("/ddos/list", "Cookie", session, "Referer", referer)).body().string());
		// A foreign referer is refused, and so is a request without the session cookie.
		assertEquals(deny, call(get("/ddos/list", "Cookie", session, "Referer", "http://elsewhere.example/")).body().string().trim());
		assertEquals(deny, call(get("/ddos/list", "Referer", referer)).body().string().trim());
		// two visits so far; the limit is five within ten seconds
		for (int i = 3; i <= 5; i++)
			assertEquals("page", call(get("/ddos/list", "Cookie", session, "Referer", referer)).body().string());
		// The sixth counted visit goes over the limit.
		assertEquals(deny, call(get("/ddos/list", "Cookie", session, "Referer", referer)).body().string().trim());
		// a client that keeps no session cookie is counted by its address, and is given no new session
		Response again = call(get("/ddos/enter"));
		// The refusal now applies even at the entry page.
		assertEquals(deny, again.body().string().trim());
		assertNull(again.header("Set-Cookie"));
	}
}
