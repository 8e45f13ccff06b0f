/*
 * Immutable pair of any two objects, either of which may be null; the pair serializes only when
 * both contents are serializable.
 */
package cn.js.icode.common.data;

import java.io.Serializable;

/**
 * 键值对。
 */
public class KeyValue implements Serializable
{
	private static final long serialVersionUID = -4286385310781643276L;

	private Object key = null;
	private Object value = null;

	public KeyValue(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}
}
