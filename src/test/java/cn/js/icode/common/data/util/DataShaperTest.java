/*
 * Checks DataShaper.executeExpression, which sets a public field from a name and a string or array
 * value, converting to the field's type. Dotted names walk into nested fields, creating any that
 * are null, while unknown or non-public names are skipped silently. Transport.transport copies
 * request parameters into a map, dropping some values and gathering repeated ones into arrays.
 */
package cn.js.icode.common.data.util;

import static org.junit.Assert.*;

import cn.js.icode.common.FakeRequest;
import cn.js.icode.common.data.Pagination;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DataShaperTest
{
	public static class Form
	{
		public String name;
		public int age;
		public Long total;
		public double rate;
		public Boolean active;
		public Date birthday;
		public Date created;
		public File photo;
		public String[] tags;
		public Pagination pagination;
		/**
		 * Protected, so executeExpression leaves it alone, as the second test checks.
		 */
		protected String hidden;
	}

	@Test
	public void valuesAreConvertedToTheFieldTypes() throws Exception
	{
		Form f = new Form();
		DataShaper.executeExpression(f, "name", "张三");
		DataShaper.executeExpression(f, "age", "30");
		// Beyond the int range, so it must be parsed as a long for the Long field.
		DataShaper.executeExpression(f, "total", "9000000000");
		DataShaper.executeExpression(f, "rate", "0.25");
		DataShaper.executeExpression(f, "active", "true");
		// Dates are taken as yyyy-MM-dd, or as yyyy-MM-dd HH:mm:ss for a date with time.
		DataShaper.executeExpression(f, "birthday", "2000-01-02");
		DataShaper.executeExpression(f, "created", "2000-01-02 03:04:05");
		// For a File field the array holds the file's name and the File; only the File is stored.
		DataShaper.executeExpression(f, "photo", new Object[] { "me.png", new File("/tmp/1.png") });
		DataShaper.executeExpression(f, "tags", new Object[] { "a", "b" });
		assertEquals("张三", f.name);
		assertEquals(30, f.age);
		assertEquals(Long.valueOf(9000000000L), f.total);
		assertEquals(0.25, f.rate, 0);
		assertEquals(Boolean.TRUE, f.active);
		assertEquals("2000-01-02", new SimpleDateFormat("yyyy-MM-dd").format(f.birthday));
		assertEquals("2000-01-02 03:04:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.created));
		assertEquals(new File("/tmp/1.png"), f.photo);
		assertArrayEquals(new String[] { "a", "b" }, f.tags);
	}

	@Test
	public void dottedPathsCreateNullFieldsAndUnknownNamesArePassedOver() throws Exception
	{
		Form f = new Form();
		// pagination starts null and is created here; pageNo 3 with pageSize 10 gives a start
		// position of (3 - 1) * 10 = 20.
		DataShaper.executeExpression(f, "pagination.pageNo", "3");
		DataShaper.executeExpression(f, "pagination.pageSize", "10");
		DataShaper.executeExpression(f, "hidden", "x");
		DataShaper.executeExpression(f, "nothing.at.all", "x");
		// An empty string leaves the int at its default of 0 instead of failing to parse.
		DataShaper.executeExpression(f, "age", "");
		assertEquals(20, f.pagination.getStartPosition());
		assertEquals(10, f.pagination.getMaxResults());
		assertNull(f.hidden);
		assertEquals(0, f.age);
	}

	@Test
	public void transportDropsScriptsAndGathersRepeatedValues()
	{
		FakeRequest fr = new FakeRequest();
		// A value holding a script tag is dropped entirely, not escaped.
		fr.parameters.put("name", new String[] { "<script>alert(1)</script>" });
		fr.parameters.put("tag", new String[] { "a", "b" });
		// This 51-digit value is left out of the map as well.
		fr.parameters.put("userId", new String[] { "123456789012345678901234567890123456789012345678901" });
		fr.parameters.put("memo", new String[] { "ok" });
		Map<String, Object> data = new HashMap<String, Object>();
		Transport.transport(fr.request(), data);
		assertFalse(data.containsKey("name"));
		assertFalse(data.containsKey("userId"));
		// Repeated values arrive as an Object array; a single value arrives as a plain string.
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) data.get("tag"));
		assertEquals("ok", data.get("memo"));
	}
}
