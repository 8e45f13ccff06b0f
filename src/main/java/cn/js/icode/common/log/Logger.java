/*
 * Wraps a commons-logging Log per class and prefixes each message with a numeric code.
 */
package cn.js.icode.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 带编码的日志记录器，通过 commons-logging 输出。
 */
public final class Logger
{
	private Log log = null;

	private Logger(Class<?> cls)
	{
		log = LogFactory.getLog(cls);
	}

	public static Logger getInstance(Class<?> cls)
	{
		return new Logger(cls);
	}

	/**
	 * 记录消息
	 * 参数：code 代表日志编码
	 */
	public void log(int code, String message)
	{
		// For example, log(12, "start") writes "[12] start" at info level; the Throwable overload
		// writes at error level with the stack trace.
		log.info("[" + code + "] " + message);
	}

	/**
	 * 记录异常及其堆栈
	 */
	public void log(int code, Throwable t)
	{
		log.error("[" + code + "] " + t.getMessage(), t);
	}
}
