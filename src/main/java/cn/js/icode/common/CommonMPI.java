/*
 * Gathers static helpers shared across the application: 1-based dictionary lists and lookups,
 * attachment files under a configured directory, random codes, and values derived from the request
 * such as the base URL, the current user and the client address. It also lazily creates a sequence
 * generator and supplies the console root URL that the service classes build on. The three
 * attachment methods build the same path from table name, optional date and key, so a file written
 * with a given date must be read and deleted with that same date.
 */
package cn.js.icode.common;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.data.generator.Sequence;
import cn.js.icode.common.file.FileReader;
import cn.js.icode.common.file.FileWriter;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.utility.CookieUtility;
import cn.js.icode.common.utility.LogicUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * 说明：该类提供的函数主要用来提供公共信息
 *
 */
public final class CommonMPI
{
	private static Logger log = Logger.getInstance(CommonMPI.class);
	
	/**
	 * 说明：性别字典
	 */
	private static final String[] sexFlags = {"男", "女"};
	
	/**
	 * Created on first use by generateSequenceId; because that method is synchronized, only one
	 * instance is ever built.
	 */
	private static Sequence sequenceInstance = null;

	public static List<KeyValue> getSexList()
	{
		return getDictionaryList(sexFlags);
	}
	
	/**
	 * 说明：获取描述字串
	 * 参数：sexFlag 代表所需取得字串的索引，从1开始
	 */
	public static String getSexName(Integer sexFlag)
	{
		// Flags are 1-based, so 1 gives the first entry and 2 the second; any other value, or
		// null, gives null.
		return getDictionaryName(sexFlags, sexFlag);
	}

	/**
	 * 说明：获取布尔列表
	 */
	public static List<KeyValue> getBooleanList()
	{
		List<KeyValue> lst = new ArrayList<KeyValue>();
		
		KeyValue kv1 = new KeyValue(new Boolean(true), "是");
		lst.add(kv1);
		KeyValue kv2 = new KeyValue(new Boolean(false), "否");
		lst.add(kv2);
		
		return lst;
	}

	/**
	 * 说明：获取有效状态列表
	 */
	public static List<KeyValue> getActiveList()
	{
		List<KeyValue> lst = new ArrayList<KeyValue>();
		
		KeyValue kv1 = new KeyValue(new Boolean(true), "有效");
		lst.add(kv1);
		KeyValue kv2 = new KeyValue(new Boolean(false), "无效");
		lst.add(kv2);
		
		return lst;
	}

	/**
	 * 说明：根据数据字典定义获取值列表
	 * 参数：arr 代表数据字典定义数组，为String类型，例如：String[] arr={"正确", "不确定", "错误"};
	 */
	public static List<KeyValue> getDictionaryList(String[] arr)
	{
		List<KeyValue> lst = new ArrayList<KeyValue>();
		for (int i = 0; arr != null && i < arr.length; i++)
		{
			// Keys are 1-based to match getDictionaryName: for {"正确", "不确定", "错误"} the list is 1
			// to 正确, 2 to 不确定, 3 to 错误. A null array yields an empty list.
			KeyValue kv = new KeyValue(new Integer(i + 1), arr[i]);
			lst.add(kv);
		}
		return lst;
	}
	
	/**
	 * 说明：获取描述字串
	 * 参数：arr 代表数据字典定义数组，为String类型，例如：String[] arr={"正确", "不确定", "错误"};
	 * 参数：flag 代表所需取得字串的索引，从1开始
	 */
	public static String getDictionaryName(String[] arr, Integer flag)
	{
		if (arr == null) return null;
		// A null flag becomes 0 and then -1, which is out of range and returns null; flag 3 on a
		// three-entry array maps to index 2.
		int nIndex = (flag == null) ? 0 : flag.intValue();
		nIndex = nIndex - 1;
		if (nIndex >= 0 && nIndex < arr.length)
			return arr[nIndex];
		else
			return null;
	}

	/**
	 * 说明：写关联文件
	 * 参数：tableName，字串型，表名
	 * 参数：dt，日期型，用于按年月划分子目录，可为空
	 * 参数：pkValue，字串型，主键值
	 * 参数：content，字节数组，文件内容
	 */
	public static void writeAttachFile(String tableName, Date dt, String pkValue, byte[] content) throws IOException
	{
		String sRoot = Config.getProperty("file.attachment.directory");
		if(sRoot == null)
			throw new IOException("为了存放记录关联文件，请在application.properties文件中配置{file.attachment.directory}目录！");
		// Files land at root/tableName/[year-month/]pkValue.dat, and the year-month level is added
		// only when a date is given.
		String dir = sRoot + "/" + tableName + "/";
		if(dt != null)
			dir += LogicUtility.getYearMonth(dt) + "/";

		File f = new File(dir);
		if (!f.exists()) f.mkdirs();

		try
		{
			// The name written here is the one readAttachFile and deleteAttachFile rebuild, so
			// tableName, dt and pkValue must match across all three calls.
			FileWriter fw = new FileWriter(dir + pkValue + ".dat");
			fw.writeBytes(content);
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * 说明：读关联文件
	 * 参数：tableName，字串型，表名
	 * 参数：pkValue，字串型，主键值
	 */
	public static byte[] readAttachFile(String tableName, Date dt, String pkValue) throws IOException
	{
		String sRoot = Config.getProperty("file.attachment.directory");
		if(sRoot == null)
			throw new IOException("在application.properties文件中没有配置{file.attachment.directory}目录！");
		
		String file = sRoot + "/" + tableName + "/";
		if(dt != null)
			file += LogicUtility.getYearMonth(dt) + "/";
		file += pkValue + ".dat";

		File f = new File(file);
		// A missing file yields null rather than an exception; only a missing configuration or a
		// read failure throws.
		if (!f.exists()) return null;
		byte[] by = null;
		try
		{
			FileReader reader = new FileReader(file);
			by = reader.readBytes();
		}
		catch (IOException e)
		{
			throw e;
		}

		return by;
	}
	
	public static boolean deleteAttachFile(String tableName, Date dt, String pkValue)throws IOException
	{
		String sRoot = Config.getProperty("file.attachment.directory");
		if(sRoot == null)
			throw new IOException("在application.properties文件中没有配置{file.attachment.directory}目录！");
		String file = sRoot + "/" + tableName + "/";

		if(dt != null)
			file += LogicUtility.getYearMonth(dt) + "/";
		
		file += pkValue + ".dat";
		File f = new File(file);
		// Returns false both when the file is absent and when File.delete fails.
		if(!f.exists()) return false;
		
		f = new File(file);
		return f.delete();
	}
	
	/**
	 * 说明：返回指定长度的随机字串
	 * 参数：length，整型，字串长度
	 */
    public static String getRandomString(int length) 
    {
        // The alphabet has 48 symbols, and each position is drawn uniformly from it with
        // SecureRandom; a length of zero or less gives an empty string.
        String codeSerial = "123456789abcdefghkmnpqrstwxyABCDEFGHKLMNPQRSTWXY";
        Random random = new SecureRandom();
        int n = codeSerial.length();
        StringBuffer code = new StringBuffer();
        for (int i = 0; i < length; i++) 
        {
        	code.append(codeSerial.charAt(random.nextInt(n)));
        }
        return code.toString();
    }
    
	/**
	 * 说明：返回指定长度的随机数字串
	 * 参数：length，整型，字串长度
	 */
    public static String getRandomNumber(int length) 
    {
        // Digits may repeat and the first may be 0, so the result can have leading zeros and must
        // be kept as a string.
        String serial = "0123456789";
        Random random = new SecureRandom();
        int n = serial.length();
        StringBuffer code = new StringBuffer();
        for (int i = 0; i < length; i++) 
        {
        	code.append(serial.charAt(random.nextInt(n)));
        }
        return code.toString();
    }

	/**
	 * 说明：返回应用程序的根URL
	 * 例如：http://server-name/icode3/
	 */
	public static String getApplicationUrl(HttpServletRequest request)
	{
		String protocol = request.getScheme().toLowerCase();
		// Any scheme that does not start with https is reported as http.
		if(protocol.startsWith("https"))
			protocol = "https";
		else
			protocol = "http";
		
		String host = request.getServerName();
		int port = request.getServerPort();
		String context = request.getContextPath();

		String url = protocol + "://" + host;
		// Default ports are dropped: http on port 8080 with context /app yields the host followed
		// by ":8080/app/", while port 80 with an empty context yields the host followed by "/".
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
	
	public static synchronized long generateSequenceId()
	{
		// Lazy creation relies on the method's synchronized lock, which also serializes the nextId
		// calls.
		if(sequenceInstance == null)
			sequenceInstance = new Sequence();
		
		return sequenceInstance.nextId();
	}

	/**
	 * 说明：获取JSON用户
	 */
	public static JSONObject getJSONUser(HttpServletRequest request)
	{
		Object obj = request.getAttribute(Constants.KEY_CURRENT_USER);
		// A user already stored as a request attribute takes precedence; otherwise the user is
		// read from cookies.
		if(obj != null && obj instanceof JSONObject)
			return (JSONObject)obj;

		JSONObject cUser = CookieUtility.getUser(request);
		return cUser;
	}
	
	public static String getRequestIP(HttpServletRequest request)
	{
		// The proxy headers are tried in this order, and the first value that is non-empty and not
		// "unknown" wins; the socket's remote address is the last resort.
		String ip = request.getHeader("x-forwarded-for");
		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getHeader("Proxy-Client-IP");

		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getHeader("WL-Proxy-Client-IP");

		if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))
			ip = request.getRemoteAddr();

		return ip;
	}
	
	private static String CONSOLE_ROOT = null;
	/**
	 * 获取 console 根，例如："http://console.example/console/"
	 */
	public static String getConsoleRoot()
	{
		// Only a configured value is remembered; while console.root is missing, each call logs
		// again and returns "/".
		if(CONSOLE_ROOT != null)
			return CONSOLE_ROOT;
		
		String consoleRoot = Config.getProperty("console.root");
		if(consoleRoot == null || consoleRoot.trim().length() == 0)
		{
			log.log(9994, "当前应用未配置 console.root 参数，无法定位权限管理系统的根地址");
			return "/";
		}
		// Appending the slash lets callers concatenate paths such as "api/basis/getPartner"
		// directly.
		if(!consoleRoot.endsWith("/"))
			consoleRoot += "/";
		CONSOLE_ROOT = consoleRoot;
		
		return CONSOLE_ROOT;
	}
}
