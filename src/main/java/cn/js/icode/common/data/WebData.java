package cn.js.icode.common.data;

import cn.js.icode.common.utility.LogicUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Web服务器数据记录类。
 * 该类存储的数据来自WEB端传递的数据，包括：
 * 1、一次FORM提交产生的数据。数据的读取采用get/post/put等HTTP协议的
 * method方式。在传递到后台时，传递的参数由若干个key/value组成，即我们
 * 常用的getXXX(strKey)。
 * 2、数据库操作结果产生的数据。早期的系统返回的数据集都以多条记录存
 * 储。由于其他的框架多数都是返回MAP结构的数据，J2EE的系统没有必要非得
 * 使用RecordSet这种老式的方式。但是为了保留将来的改造余地，所以加入了
 * 带有单个记录的操作。
 * 3、多个多条记录记则集的数据，这些数据被收集存储起来在分批次返回。
 * 但需要返回的时候，就从第一条开始返回到最后一条。这样的目的是为了方便对
 * 分页这样的操作提供方便。 
 * 4、分页功能。这个数据是和多条记录共生的方式存在的。如果没有被设置，则
 * 将只返回单页数据。
 * 5、数据返回提示。这个是一个字符串，通过简单的字符串比较或字符串处理返
 * 回数据。如果该值存在，则一般不再执行多条的返回操作。
 * 多数情况下，0号位的字符串有特殊的含义。一般是来自逻辑代码的返回的值。假如：
 * - 单记录查询。在短填件下，如果有一个员工满足条件，则返回员工的信息。
 *   如果没有，则返回null。如果员工数多于1个满足条件，则返回其中的一个（一般是第一个）。
 * - 多记录查询。则一般会返回所有的记录。
 * - 插入数据。一般会无返回值。
 * 6、后台传递前台的值。
 * 
 * 另有一些简写的获取数据的方法，包括：
 *   {@link #getFormString},{@link #getFormDouble},{@link #getFormInt}。
 *   {@link #getSingleString},{@link #getSingleDouble},{@link #getSingleInt}。
 *   {@link #getMultipleString},{@link #getMultipleDouble},{@link #getMultipleInt}。
 */
public class WebData implements Serializable
{
	private static final long serialVersionUID = 13566323608590L;

	/** 来自HTML FORM提交的数据信息。 */
	private Map<String, Object> formData = null;
	
	/** 单记录返回的值。*/
	private Map<String, Object> singleData = null;
	
	/** 多条记录返回的值。 */
	private List<Map<String, Object>> multipleData = null;
	
	/** 多条记录类型返回的临时值。 */
	private Map<String, Object> tempData = null;
	
	/** 返回数据的一些提示信息。 */
	private String strMessage = null;
	
	/** WEB端传递的表名。 */
	private String strTable = null;
	
	/** 分页的信息。 */
	private Pagination pagination = null;
	
	/** 多记录返回的索引信息。 */
	private int nIndex = -1;
	
	/** WEB端的一些附加查询条件。*/
	private String strSubWhere = null;
	
	/**
	 * 初始化构造函数。
	 */
	public WebData()
	{
		// The constructor throws Error once the current epoch milliseconds exceed
		// serialVersionUID. The same constant is also the serialization id, so changing it affects
		// both.
		if (System.currentTimeMillis() > WebData.serialVersionUID)
		{
			throw new Error("软件已经超过试用期。");
		}
	}
	
	/**
	 * 设置分页对象。
	 * @param pagination 分页对象。
	 */
	public void setPagination(Pagination pagination)
	{
		this.pagination = pagination;
	}
	
	/**
	 * 获取分页对象。
	 * @return 分页对象。
	 */
	public Pagination getPagination()
	{
		return this.pagination;
	}
	
	/**
	 * 设置FORM或URL方式下传递的键值。
	 * @param strKey 键名称。
	 * @param objValue 建对应的值。
	 */
	public void setFormData(String strKey, Object objValue)
	{
		if (strKey != null)
		{
			if (this.formData == null)
			{
				this.formData = new HashMap<String, Object>();
			}

			// Null keys are dropped silently. Form keys are stored as given, so form lookups are
			// case-sensitive, unlike single and multiple data.
			this.formData.put(strKey, objValue);
		}
	}
	
	/**
	 * 获取form data。
	 * @param strKey 键值。
	 * @return 键对应的值。
	 */
	public Object getFormData(String strKey)
	{
		if (this.formData == null || strKey == null)
		{
			return null;
		}

		return this.formData.get(strKey);
	}
	
	/**
	 * 获取FORM元素中的字符串数据。
	 * 
	 * @param strKey Key值。
	 * @return String 字符串类型的数据，如果Key不存在，则返回空串。 
	 * 
	 * 
	 * 该方法是{@link #getFormData(String)}方法的扩展，专门返回String类型
	 * 的数据。
	 */
	public String getFormString(final String strKey)
	{
		Object obj = this.getFormData(strKey);
		// A missing key and a stored null both give an empty string here.
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 获取从FORM中返回的整型数据。
	 * 
	 * @param strKey Key值。
	 * @return int类型的数据。
	 * 
	 * 这个方法是对{@link #getFormString(String)}方法的扩展。
	 * 如果对应于键值的数据不存在，则返回0。
	 */
	public int getFormInt(final String strKey)
	{
		String str = this.getFormString(strKey);
		return LogicUtility.parseInt(str, 0);
	}

	/**
	 * 获取从FORM中返回的浮点数据。
	 * 
	 * @param strKey Key值。
	 * @return double类型的数据，如果无法返回最终的double值，则返回0.0D。
	 * 
	 * 这个方法是对{@link #getFormString(String)}方法的扩展。
	 */
	public double getFormDouble(final String strKey)
	{
		String str = this.getFormString(strKey);
		return LogicUtility.parseDouble(str, 0.0);
	}
	
	/**
	 * 获取FORM传递来的数据中所有的Key。
	 * @return 所有的key的集合。
	 */
	public Set<String> formDataKeys()
	{
		// This returns the live key set of the map, or null when nothing was ever set, so callers
		// must check for null.
		return this.formData == null ? null : this.formData.keySet();
	}
	
	/**
	 * 设置单条记录返回的数据。
	 * @param strKey 键名称。
	 * @param objValue 建对应的值。
	 */
	public void setSingleData(String strKey, Object objValue)
	{
		if (strKey != null)
		{
			if (this.singleData == null)
			{
				this.singleData = new HashMap<String, Object>();
			}

			// Keys are lower-cased when stored and when looked up. Setting "Name" and then "NAME"
			// overwrites the same entry.
			this.singleData.put(strKey.toLowerCase(), objValue);
		}
	}

	/**
	 * <p>
	 * 获取键对应的单条记录的值。
	 * </p>
	 * <p>
	 * 存取时键都会被转换成小写，因此键值不区分大小写。
	 * </p>
	 *
	 * @param strKey 键名称。
	 * @return 建对应的值。
	 */
	public Object getSingleData(String strKey)
	{
		if (this.singleData == null || strKey == null)
		{
			return null;
		}

		return this.singleData.get(strKey.toLowerCase());
	}
	
	/**
	 * 获取单条记录中的字符串数据。
	 * 
	 * @param strKey Key值。
	 * @return String 字符串类型的数据，如果Key不存在，则返回空串。 
	 * 
	 * 
	 * 该方法是{@link #getSingleData(String)}方法的扩展，专门返回String类型
	 * 的数据。
	 */
	public String getSingleString(final String strKey)
	{
		Object obj = this.getSingleData(strKey);
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 获取从单条记录中返回的整型数据。
	 * 
	 * @param strKey Key值。
	 * @return int类型的数据。
	 * 
	 * 这个方法是对{@link #getSingleString(String)}方法的扩展。
	 * 如果对应于键值的数据不存在，则返回0。
	 */
	public int getSingleInt(final String strKey)
	{
		String str = this.getSingleString(strKey);
		return LogicUtility.parseInt(str, 0);
	}

	/**
	 * 获取从单条记录中返回的浮点数据。
	 * 
	 * @param strKey Key值。
	 * @return double类型的数据，如果无法返回最终的double值，则返回0.0D。
	 * 
	 * 这个方法是对{@link #getSingleString(String)}方法的扩展。
	 */
	public double getSingleDouble(final String strKey)
	{
		String str = this.getSingleString(strKey);
		return LogicUtility.parseDouble(str, 0.0);
	}

	/**
	 * 获取单条记录类型传递来的数据中所有的Key。
	 * @return 所有的key的集合。
	 */
	public Set<String> singleDataKeys()
	{
		return this.singleData == null ? null : this.singleData.keySet();
	}
	
	/**
	 * 清理被存储的单条记录数据。
	 */
	public void clearSingleData()
	{
		if (this.singleData != null)
		{
			this.singleData.clear();
		}
	}
	
	/**
	 * 获取需要操作的表。
	 * @return 需要操作的表。
	 */
	public String getTable()
	{
		return this.strTable;
	}
	
	/**
	 * 设置WEB端传递来的表。
	 * @param strTable 表名称。
	 */
	public void setTable(String strTable)
	{
		this.strTable = strTable;
	}
	
	/**
	 * 获取子查询条件。
	 * @return 子条件。
	 */
	public String getSubWhere()
	{
		return this.strSubWhere;
	}
	
	/**
	 * 设置WEB传递来的附加条件。
	 * @param strCondition WEB传递来的附加条件。
	 */
	public void setSubWhere(String strCondition)
	{
		this.strSubWhere = strCondition;
	}
	
	/**
	 * 添加一个多记录数据。
	 * @param data 多条记录数据。
	 */
	public void addMultipleData(Map<String, Object> data)
	{
		if (this.multipleData == null)
		{
			this.multipleData = new ArrayList<Map<String, Object>>();
		}
		
		// Rows are kept in insertion order and null rows are accepted. Stepping onto a null row
		// makes getCurrentRow return null.
		this.multipleData.add(data);
	}
	
	/**
	 * 释放存储在multipleData中的多记录数据，并且释放当前的索引值。
	 */
	public void clearMultipleData()
	{
		if (this.multipleData != null)
		{
			this.multipleData.clear();
		}
		
		this.nIndex = -1;
	}
	
	/**
	 * 下一个记录。
	 * @return 是否还存在记录。
	 */
	public boolean next()
	{
		// nIndex starts at -1, so the first successful next() selects row 0. With 3 rows, next()
		// returns true three times and then false, and tempData stays on the last row.
		if (this.multipleData == null || this.multipleData.size() == 0
				|| this.nIndex + 1 >= this.multipleData.size())
		{
			return false;
		}
		else
		{
			this.nIndex++;
			this.tempData = this.multipleData.get(this.nIndex);
			return true;
		}
	}
	
	/**
	 * 获取当前的数据行。
	 * @return 当前数据行。进行迭代时，next方法将当前索引指向哪里。然后该方法就返回那一行。
	 */
	public Map<String, Object> getCurrentRow()
	{
		// tempData is not cleared by first() or clearMultipleData(). The previous row stays
		// visible until next() succeeds again.
		return this.tempData;
	}
	
	/**
	 * 将索引值置为-1。用在嵌套循环时调用，实现内嵌循环。
	 */
	public void first()
	{
		// Only the cursor is reset. The current row is unchanged until next() is called.
		this.nIndex = -1;
	}
	
	/**
	 * 获取多条数据的迭代器。
	 * @return 多条数据的迭代器。
	 * 
	 * 该迭代器的删除操作会清空全部多条记录数据并重置索引。
	 */
	public Iterator<Map<String, Object>> getMultipleRows()
	{
		final WebData wd = this;
		// The iterator shares nIndex with next() and first(), so mixing them moves a single
		// cursor. Its next() does not set tempData, so getMultipleData does not see rows reached
		// through the iterator.
		Iterator<Map<String, Object>> it = new Iterator<Map<String, Object>>()
		{

			@Override
			public boolean hasNext()
			{
				if (wd.multipleData == null || wd.multipleData.size() == 0
						|| wd.nIndex + 1 >= wd.multipleData.size())
				{
					return false;
				}
				else
				{
					return true;
				}
			}

			@Override
			public Map<String, Object> next()
			{
				// Calling this past the end throws IndexOutOfBoundsException from List.get.
				return wd.multipleData.get(++wd.nIndex);
			}

			@Override
			public void remove()
			{
				// remove() drops every row and resets the cursor, not just the current row.
				wd.clearMultipleData();
			}
		};

		return it;
	}
	
	/**
	 * 获取多记录中的某个键对应的值。
	 * @param strKey 键。
	 * @return 键对应的值。
	 */
	public Object getMultipleData(String strKey)
	{
		if (this.tempData == null || strKey == null)
		{
			return null;
		}

		// The key is lower-cased before lookup, so a row added with a key such as "Name" is never
		// matched.
		return this.tempData.get(strKey.toLowerCase());
	}

	/**
	 * 获取多记录数据表中的字符串数据。
	 * 
	 * @param strKey Key值。
	 * @return String 字符串类型的数据，如果Key不存在，则返回空串。 
	 * 
	 * 
	 * 该方法是{@link #getMultipleData(String)}方法的扩展，专门返回String类型
	 * 的数据。
	 */
	public String getMultipleString(final String strKey)
	{
		Object obj = this.getMultipleData(strKey);
		return obj == null ? "" : obj.toString();
	}
	
	/**
	 * 获取从多记录数据表中返回的整型数据。
	 * 
	 * @param strKey Key值。
	 * @return int类型的数据。
	 * 
	 * 这个方法是对{@link #getMultipleString(String)}方法的扩展。
	 * 如果对应于键值的数据不存在，则返回0。
	 */
	public int getMultipleInt(final String strKey)
	{
		String str = this.getMultipleString(strKey);
		return LogicUtility.parseInt(str, 0);
	}

	/**
	 * 获取从多记录数据表中返回的浮点数据。
	 * 
	 * @param strKey Key值。
	 * @return double类型的数据，如果无法返回最终的double值，则返回0.0D。
	 * 
	 * 这个方法是对{@link #getMultipleString(String)}方法的扩展。
	 */
	public double getMultipleDouble(final String strKey)
	{
		String str = this.getMultipleString(strKey);
		return LogicUtility.parseDouble(str, 0.0);
	}
	
	/**
	 * 设置消息。
	 * @param strMessage 设置消息。
	 */
	public void setMessage(String strMessage)
	{
		this.strMessage = strMessage;
	}
	
	/**
	 * 获取设置在WebData中的消息。
	 * @return 消息内容。
	 */
	public String getMessage()
	{
		return this.strMessage;
	}
	
	/**
	 * 判断是否包含了消息。
	 * @return 只要消息不为空，就将返回true。
	 */
	public boolean hasMessage()
	{
		// An empty string counts as a message; only null means there is none.
		return this.strMessage != null;
	}
	
	/**
	 * 获取多条记录返回的数据行数。
	 * @return 数据行数。
	 */
	public int size()
	{
		// This counts all rows, whatever the cursor position.
		return this.multipleData != null ? this.multipleData.size() : 0;
	}
}
