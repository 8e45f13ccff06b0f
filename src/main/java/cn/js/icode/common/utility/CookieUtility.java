/*
 * Recovers the logged-in user from a cookie holding URL-safe Base64 of UTF-8 JSON.
 */
package cn.js.icode.common.utility;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 读取 console 登录时写入的用户 Cookie。
 */
public final class CookieUtility
{
	/** 用户 Cookie 的名称，值为用户 JSON 的 URL 安全 Base64 编码 */
	public static final String KEY_USER = "icode_user";

	/**
	 * 说明：获取当前登录用户，未登录时返回 null
	 */
	public static JSONObject getUser(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			// Only the first cookie with this name is examined.
			if (!KEY_USER.equals(cookies[i].getName()))
				continue;
			try
			{
				byte[] bts = Base64.getUrlDecoder().decode(cookies[i].getValue());
				return JSONObject.parseObject(new String(bts, StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				// Bad Base64 or JSON counts as not logged in rather than raising an error.
				return null;
			}
		}
		return null;
	}
}
