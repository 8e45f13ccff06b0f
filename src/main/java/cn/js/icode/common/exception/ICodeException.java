/*
 * Checked exception carrying only a message, for business errors.
 */
package cn.js.icode.common.exception;

/**
 * 业务异常。
 */
public class ICodeException extends Exception
{
	private static final long serialVersionUID = 2916436547219305417L;

	public ICodeException(String message)
	{
		super(message);
	}
}
