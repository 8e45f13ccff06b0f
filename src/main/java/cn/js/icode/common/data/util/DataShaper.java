/*
 * Assigns a value into an object graph by a dotted path of field names. executeExpression walks
 * public instance fields and creates null intermediate objects along the way. It sets the last
 * segment through a public field, or through a matching setter when there is none. Both routes
 * pass the value through convert, which turns text, arrays of request values or null into the
 * target type.
 */
package cn.js.icode.common.data.util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 按表达式（公共字段名或以“.”连接的字段路径）为对象赋值；路径末端没有公共字段时使用其 setter。
 */
public final class DataShaper
{
	/**
	 * 为对象的字段赋值
	 * 参数：expression 代表字段路径，例如 pagination.pageNo，路径上为空的字段会被创建
	 * 参数：value 代表值，会被转换为字段的类型
	 */
	public static void executeExpression(Object target, String expression, Object value) throws Exception
	{
		String[] names = expression.split("\\.");
		Object obj = target;
		for (int i = 0; i < names.length; i++)
		{
			Field f = getPublicField(obj.getClass(), names[i]);
			if (i == names.length - 1)
			{
				if (f != null)
					f.set(obj, convert(value, f.getType()));
				else
					setProperty(obj, names[i], value);
				return;
			}
			// A missing intermediate field ends the walk silently, and nothing is set.
			if (f == null)
				return;

			Object next = f.get(obj);
			if (next == null)
			{
				// The field type needs an accessible no-argument constructor; the new object is
				// stored back so later paths reuse it.
				next = f.getType().newInstance();
				f.set(obj, next);
			}
			obj = next;
		}
	}

	private static Field getPublicField(Class<?> cls, String name)
	{
		try
		{
			Field f = cls.getField(name);
			// Static fields count as absent, so only per-object state is written.
			return Modifier.isStatic(f.getModifiers()) ? null : f;
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
	}

	/**
	 * 没有公共字段时，通过 setter 赋值，例如 Pagination 的 pageNo
	 */
	private static void setProperty(Object obj, String name, Object value) throws Exception
	{
		// For "pageNo" the method sought is "setPageNo". The first public one-argument match wins,
		// and no match leaves the object unchanged.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : obj.getClass().getMethods())
		{
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1)
			{
				m.invoke(obj, convert(value, m.getParameterTypes()[0]));
				return;
			}
		}
	}

	private static Object convert(Object value, Class<?> type) throws Exception
	{
		if (type.isArray())
		{
			// A single value becomes a one-element array, and each element is converted to the
			// component type.
			Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
			Object arr = Array.newInstance(type.getComponentType(), values.length);
			for (int i = 0; i < values.length; i++)
				Array.set(arr, i, convert(values[i], type.getComponentType()));
			return arr;
		}
		if (value instanceof Object[])
		{
			// 多个值时取最后一个，上传文件时即为保存后的文件
			Object[] values = (Object[]) value;
			value = values.length == 0 ? null : values[values.length - 1];
		}
		if (value == null || type.isInstance(value))
			return value;

		String s = value.toString().trim();
		if (s.length() == 0)
			return type.isPrimitive() ? convert(type == boolean.class ? "false" : "0", type) : null;

		if (type == String.class)
			return value.toString();
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(s);
		if (type == long.class || type == Long.class)
			return Long.valueOf(s);
		if (type == double.class || type == Double.class)
			return Double.valueOf(s);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s);
		// Text longer than 10 characters is parsed with the time pattern; shorter text is parsed
		// as a date alone.
		if (type == Date.class)
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		if (type == File.class)
			return new File(s);

		throw new IllegalArgumentException("无法将数据转换为" + type.getName());
	}
}
