/*
 * Paging input with 1-based page numbers, defaulting to page 1 of 20 rows. getStartPosition and
 * getMaxResults turn it into a 0-based offset and a limit.
 */
package cn.js.icode.common.data;

import java.io.Serializable;

/**
 * 分页参数。页码从1开始。
 */
public class Pagination implements Serializable
{
	private static final long serialVersionUID = 7213850642374904318L;

	private int pageNo = 1;
	private int pageSize = 20;
	private int recordCount = 0;

	public int getPageNo()
	{
		return pageNo;
	}

	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount(int recordCount)
	{
		this.recordCount = recordCount;
	}

	/**
	 * 本页第一条记录的位置，从0开始
	 */
	public long getStartPosition()
	{
		// Page 3 of size 20 starts at 40. A page number of 0 or below is treated as 1. Casting to
		// long before multiplying keeps large pages from overflowing int.
		return (long)(Math.max(pageNo, 1) - 1) * pageSize;
	}

	/**
	 * 本页最多的记录数
	 */
	public int getMaxResults()
	{
		return pageSize;
	}
}
