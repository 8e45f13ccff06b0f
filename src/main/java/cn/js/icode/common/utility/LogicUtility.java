/*
 * Small stateless helpers for tolerant number parsing, date formatting, file extensions, charset
 * repair and SQL quoting.
 */
package cn.js.icode.common.utility;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 常用的逻辑处理函数。
 */
public final class LogicUtility
{
	/**
	 * 说明：解析整数，空串或格式错误时返回默认值
	 */
	public static int parseInt(String str, int defaultValue)
	{
		try
		{
			// A null string throws inside the try and gets the default. " 42 " gives 42, and "4.2"
			// gives the default.
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * 说明：解析浮点数，空串或格式错误时返回默认值
	 */
	public static double parseDouble(String str, double defaultValue)
	{
		try
		{
			return Double.parseDouble(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * 说明：返回年月，例如 202612
	 */
	public static String getYearMonth(Date dt)
	{
		// A new SimpleDateFormat per call, since instances of that class are not thread-safe.
		return new SimpleDateFormat("yyyyMM").format(dt);
	}

	/**
	 * 说明：返回日期字串 yyyy-MM-dd
	 */
	public static String getDateAsString(Date dt)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(dt);
	}

	/**
	 * 说明：返回时间字串 yyyy-MM-dd HH:mm:ss
	 */
	public static String getTimeAsString(Date dt)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
	}

	/**
	 * 说明：返回文件扩展名（不含“.”），没有扩展名时返回空串
	 */
	public static String getFileExtension(String fileName)
	{
		int nIndex = fileName == null ? -1 : fileName.lastIndexOf('.');
		// Uses the last dot: "a.tar.gz" gives "gz", while "readme", "file." and null give "".
		return nIndex < 0 ? "" : fileName.substring(nIndex + 1);
	}

	/**
	 * 说明：将容器按 ISO-8859-1 解码的参数还原为 UTF-8 文字，已是正确文字的原样返回
	 */
	public static String getCNString(String str)
	{
		if (str == null)
			return null;
		for (int i = 0; i < str.length(); i++)
		{
			// A character above 0xFF could not come from ISO-8859-1 decoding, so the text is
			// already correct.
			if (str.charAt(i) > 0xFF)
				return str;
		}
		try
		{
			// The strict decoder rejects bytes that are not valid UTF-8, so plain Latin-1 text
			// stays as it is. UTF-8 bytes E4 B8 AD, read as three Latin-1 characters, become "中"
			// again.
			ByteBuffer bytes = ByteBuffer.wrap(str.getBytes(StandardCharsets.ISO_8859_1));
			return StandardCharsets.UTF_8.newDecoder().decode(bytes).toString();
		}
		catch (CharacterCodingException e)
		{
			return str;
		}
	}

	/**
	 * 说明：转义SQL字串常量中的值
	 * 参数：dbName 代表数据库产品名，MySQL 还需转义“\”
	 */
	public static String getDataString(String value, String dbName)
	{
		if (value == null)
			return null;
		if ("MySQL".equalsIgnoreCase(dbName))
			value = value.replace("\\", "\\\\");
		return value.replace("'", "''");
	}
}
