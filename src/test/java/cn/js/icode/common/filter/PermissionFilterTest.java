/*
 * Signs in at the console over HTTP to obtain a user cookie, then checks that CookieUtility
 * decodes it into a JSON user. It also checks that PermissionFilter answers canVisit by asking the
 * console and hasRole from the signed-in user. A missing or undecodable cookie gives a null user
 * and no access.
 */
package cn.js.icode.common.filter;

import static org.junit.Assert.*;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.FakeRequest;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The signed-in user from the console stand-in's cookie, and what the console allows.
 */
public class PermissionFilterTest
{
	/** Signs in at the console stand-in and returns the value of the cookie it writes. */
	public static String signIn(long userId) throws Exception
	{
		// The console answers the login URL with a redirect that sets the user cookie; back is the
		// address it redirects to.
		URL url = new URL(CommonMPI.getConsoleRoot() + "login?userId=" + userId + "&back=http://localhost:8080/");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so the 302 status and its Set-Cookie header stay readable.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		String cookie = conn.getHeaderField("Set-Cookie");
		// Takes the text between the first '=' and the first ';', which is the cookie value
		// without its name or attributes.
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}

	private static FakeRequest signedIn(long userId) throws Exception
	{
		FakeRequest fr = new FakeRequest();
		// An unrelated cookie comes first, so the lookup must pick the user cookie out by name.
		fr.cookies = new Cookie[] { new Cookie("other", "x"), new Cookie(CookieUtility.KEY_USER, signIn(userId)) };
		return fr;
	}

	@Test
	public void theUserOfTheCookie() throws Exception
	{
		HttpServletRequest request = signedIn(3).request();
		JSONObject user = CookieUtility.getUser(request);
		assertEquals("审核员乙", user.getString("name"));
		// The decoded user also carries the console root and a logon time under PermissionFilter's
		// keys.
		assertEquals(CommonMPI.getConsoleRoot(), user.getString(PermissionFilter.KEY_CONSOLE_ROOT));
		assertTrue(user.getLongValue(PermissionFilter.KEY_LOGON_TIME) > 0);
		assertEquals(3L, CommonMPI.getJSONUser(request).getLongValue("id"));
		assertNull(CookieUtility.getUser(new FakeRequest().request()));
		FakeRequest bad = new FakeRequest();
		// A value that is not Base64 gives null, not an exception.
		bad.cookies = new Cookie[] { new Cookie(CookieUtility.KEY_USER, "not base64!") };
		assertNull(CookieUtility.getUser(bad.request()));
	}

	@Test
	public void canVisitAsksTheConsoleAndHasRoleReadsTheCookie() throws Exception
	{
		HttpServletRequest request = signedIn(1).request();
		assertTrue(PermissionFilter.canVisit(request, "/order/orderEdit.do"));
		assertFalse(PermissionFilter.canVisit(request, "/admin/userEdit.do"));
		assertTrue(PermissionFilter.hasRole(request, 1L));
		assertFalse(PermissionFilter.hasRole(request, 2L));
		// Without a user cookie, canVisit is false.
		assertFalse(PermissionFilter.canVisit(new FakeRequest().request(), "/order/orderEdit.do"));
		request = signedIn(3).request();
		assertTrue(PermissionFilter.hasRole(request, 3L));
		// User 3 holds role 3 but may not visit the order list.
		assertFalse(PermissionFilter.canVisit(request, "/order/orderList.do"));
	}
}
