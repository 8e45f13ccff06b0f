/*
 * Status code and message returned by services, with two shared preset error responses.
 */
package cn.js.icode.common.data.response;

/**
 * 服务响应，statusCode 为 100 表示成功。
 */
public class ResponseBase
{
	/** 缺少必需的字段 */
	public static final ResponseBase SERVICE_FIELD_EXPECTED = new ResponseBase(1001, "缺少必需的字段");

	/** 文件操作失败 */
	public static final ResponseBase ERROR_FILE_OPERATE = new ResponseBase(1002, "文件操作失败");

	private int statusCode = 100;
	private String message = null;

	/**
	 * The default constructor gives status 100 and a null message.
	 */
	public ResponseBase()
	{
	}

	public ResponseBase(int statusCode, String message)
	{
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
