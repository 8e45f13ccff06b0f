/*
 * Response that adds a typed payload to the status and message; the payload stays null until
 * setDto is called.
 */
package cn.js.icode.common.data.response;

/**
 * 带数据对象的服务响应。
 */
public class DTOResponse<T> extends ResponseBase
{
	private T dto = null;

	public DTOResponse(int statusCode, String message)
	{
		super(statusCode, message);
	}

	public T getDto()
	{
		return dto;
	}

	public void setDto(T dto)
	{
		this.dto = dto;
	}
}
