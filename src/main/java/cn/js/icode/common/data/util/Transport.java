/*
 * Collects the parameters of an HTTP request into a caller-supplied map. For multipart requests,
 * commons-fileupload parses the body first: text fields are stored as strings, and each uploaded
 * file stores its client name followed by a File saved under the temp directory with a generated
 * name. URL and form parameters are then added for every request. All values pass through
 * setParameter, which drops strings that look like script tags and merges repeated keys into an
 * Object[] in arrival order. The upload limit is read from Config when the class loads and
 * defaults to 1024*512 = 524288 bytes.
 */
package cn.js.icode.common.data.util;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.utility.LogicUtility;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 进行WEB数据抓取。
 */
public final class Transport
{
	/** 上传文件时的临时目录。 */
	private static String tempSaveDir = System.getProperty("java.io.tmpdir");

	/** 上传文件的最大值。所有的文件加起来不能超过这个值。 */
	private static int maxSize = LogicUtility.parseInt(Config.getProperty("multipart.maxSize"), 1024 * 512);
	
	/** 范围扫描脚本标签开始的正则对象。 */
	private static Pattern scriptStart = Pattern.compile("<[\\s]*script[^>|.]*>",
			Pattern.CASE_INSENSITIVE);
	
	/** 范围扫描脚本标签结束的正则对象。 */
	private static Pattern scriptEnd = Pattern.compile(
			"<[\\s]*/[\\s]*script[^>|.]*>", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Session attributes whose names start with this prefix are removed once a multipart body has
	 * been parsed.
	 */
	private final static String UPLOAD_PROGRESS_PREFIX = "UPLOAD_PROGRESS_PREFIX";

	/**
	 * WEB数据抓取。
	 * @param request 请求对象。
	 * @param data 用来存储抓取到的数据。
	 */
	public static void transport(HttpServletRequest request, Map<String, Object> data)
	{
		String strEnctype = request.getContentType();

		// 存在不规范的提交导致Request.getContentType方法返回为空。
		if (strEnctype != null && strEnctype.startsWith("multipart/form-data")
				&& strEnctype.indexOf("boundary=") != -1)
		{
			Transport.readRequestInStream(request, data);

			// 清理session
			HttpSession session = request.getSession();
			// request.getSession() creates a session if the request had none.
			Enumeration<?> er = session.getAttributeNames();
			while (er != null && er.hasMoreElements())
			{
				String key = (String) er.nextElement();
				if (key.startsWith(UPLOAD_PROGRESS_PREFIX))
				{
					session.removeAttribute(key);
				}
			}
		}

		// Runs for multipart requests too, so a name present in both the body and the query string
		// ends up as an Object[] holding both values.
		Transport.readRequestURLParameter(request, data);
	}

	/**
	 * 读取非文件类的普通信息。
	 * 
	 * @param request 请求对象。 
	 * @param data 请求之后用来存储请求数据的对象。
	 */
	@SuppressWarnings("unchecked")
	private static void readRequestURLParameter(HttpServletRequest request,
			Map<String, Object> data)
	{
		Enumeration<?> er = request.getParameterNames();
		int i = 0;
		int nLen = 0;
		String strKey = null;
		String[] strValues = null;
		while (er != null && er.hasMoreElements())
		{
			strKey = (String) er.nextElement();
			strValues = request.getParameterValues(strKey);
			if(strValues == null || strValues.length <= 0){
				continue;
			}
			
			nLen = strValues.length;
			for (i = 0; i < nLen; i++)
			{
				setParameter(data, strKey, strValues[i]);
			}
		}
	}

	/**
	 * 读取HttpServletRequest中的数据流信息。
	 * 
	 * @param request 请求对象。
	 * @param data 请求之后用来存储数据的对象。
	 */
	@SuppressWarnings("unchecked")
	private static void readRequestInStream(HttpServletRequest request,
			Map<String, Object> data)
	{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setRepository(new File(Transport.tempSaveDir));
		// Items larger than 2048 bytes are buffered on disk in the repository directory; smaller
		// ones stay in memory.
		factory.setSizeThreshold(1024 * 2);
		
		ServletFileUpload fu = new ServletFileUpload(factory);
		// Applies to the whole request. Exceeding it makes parseRequest throw before the loop, so
		// no multipart field is added, and only URL parameters reach the map.
		fu.setSizeMax(maxSize);
		fu.setHeaderEncoding("UTF-8");
		
		try
		{
			List<?> fileItems = fu.parseRequest(request);
			int nCount = fileItems == null ? 0 : fileItems.size();
			for (int i = 0; i < nCount; i++)
			{
				FileItem item = (FileItem) fileItems.get(i);
	
				// 处理方式：
				// 1、如果是文本框元素，则采用getString的方式获取，然后传递String类型的数据给调用者。
				// 2、如果是file元素，则先记录客户端文件名，再将文件保存到临时目录，并以File对象传递给调用者。
				//    调用者可以使用instanceof来判断数据类型，从而决定如何处理。
				String eleName = item.getFieldName();
				if (item.isFormField())
				{
					setParameter(data, eleName, item.getString("UTF-8"));
				}
				else
				{
					String clientFileName = item.getName();
					if (clientFileName == null || clientFileName.trim().length() == 0)
					{// 有上传元素，但是没有选中文件。
						// An empty file input adds nothing, not even the key.
						continue;
					}
					
					// 先将客户端的文件名存在相应的网页元素中。
					setParameter(data, eleName, clientFileName);
					
					long size = item.getSize();
					if(size == 0)
					{//  存在元素，有文件名，但是实际上没有文件内容。
						// The client file name is already recorded, so the key maps only to that
						// string and no File follows it.
						continue;
					}
					
					File dir = new File(tempSaveDir);
					if (!dir.exists())
					{//  如果保存文件的目录不存在，则先创建该目录。
						dir.mkdirs();
					}
					
					// 以当前时间加随机串重命名上传文件，保留原扩展名。
					String savedName = System.currentTimeMillis() + "-" + UUID.randomUUID().toString()
							+ "." + LogicUtility.getFileExtension(clientFileName);
					// If the extension adds a path separator, the last segment no longer equals
					// the whole name, and the file is skipped after its client name was stored.
					if (!new File(savedName).getName().equals(savedName))
					{//  扩展名中含有路径成分，不保存该文件。
						continue;
					}
					File savedFile = new File(tempSaveDir, savedName);
					item.write(savedFile);
	
					// 追加保存后的文件。同名的多个值会以Object[]返回给调用者。
					setParameter(data, eleName, savedFile);
				}
			}
		}
		catch (FileUploadException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// A failure part-way through the items stops the loop; entries already added to the
			// map stay there.
			e.printStackTrace();
		}
	}

	/**
	 * 将数据写入到Map中。
	 * 
	 * @param data 要写入的数据。
	 * @param name 数据对应的键(或者元素名称)。
	 * @param value 数据
	 */
	private static void setParameter(Map<String, Object> data, String name, Object value)
	{
		if (value == null)
		{
			// A null value becomes an empty string, so the key is still recorded.
			value = "";
		}

		// Only String values are checked; File values always pass.
		if (value instanceof String && Transport.hasScriptTag(name, (String) value))
		{// 有可能被注入了脚本，这里就不处理了。
			// Dropping only this value leaves any earlier values for the same key untouched.
			return;
		}

		Object obj = data.get(name);
		if (obj == null)
		{
			data.put(name, value);
			return;
		}

		// 多个值的情况。
		Object[] valueArray = null;
		Object[] temp = null;
		// Values accumulate in a new, longer array each time: "a" then "b" gives ["a","b"], and a
		// further "c" gives ["a","b","c"].
		if (obj instanceof Object[])
		{
			temp = (Object[]) obj;
		}
		else
		{
			temp = new Object[1];
			temp[0] = obj;
		}
		
		int count = temp.length;
		valueArray = new Object[count + 1];

		for (int i = 0; i < count; i++)
		{
			valueArray[i] = temp[i];
		}

		valueArray[count] = value;
		data.put(name, valueArray);
	}

	/**
	 * 判断是否有脚本标签。
	 * 不好的数据不要。
	 * 
	 * @param name 参数名称。
	 * @param value 参数值。
	 * @return true表示有不好的数据，false表示没有不好的数据。
	 */
	private static boolean hasScriptTag(String name, String value)
	{
		if (name == null || value == null)
		{
			return false;
		}

		// Upper-casing makes the suffix test case-insensitive, so names such as userId or delFlag
		// are covered.
		name = name.toUpperCase();
		if (name.endsWith("ID") || name.endsWith("FLAG"))
		{// 以“ID”和“FLAG”结尾且长度超过50的也不要，防XSS攻击的。
			if (value.length() > 50)
			{
				// For example, a 51-character value for a name ending in ID is rejected even if it
				// contains no tag.
				return true;
			}
		}

		// Matches "<", optional spaces and "script", then characters other than '>', '|' or '.' up
		// to '>'. Case is ignored, so "<SCRIPT type=x>" is rejected, and a closing tag alone is
		// caught below.
		boolean blA = Transport.scriptStart.matcher(value).find();
		if (blA)
		{
			return true;
		}

		boolean blB = Transport.scriptEnd.matcher(value).find();
		return blB;
	}
}
