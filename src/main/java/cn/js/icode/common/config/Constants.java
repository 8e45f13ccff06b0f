/*
 * String keys for request attributes; the class holds only constants and cannot be instantiated.
 */
package cn.js.icode.common.config;

/**
 * 公共常量。
 */
public final class Constants
{
	/** request 属性：当前登录用户（JSONObject）。 */
	public static final String KEY_CURRENT_USER = "KEY_CURRENT_USER";

	/** request 属性：页面提示消息。 */
	public static final String KEY_MESSAGE = "KEY_MESSAGE";

	private Constants()
	{
	}
}
