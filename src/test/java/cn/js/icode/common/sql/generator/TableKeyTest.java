/*
 * Checks TableKey.getNextKeyValue: it yields the current number plus one, as a Long for int keys
 * or as prefix plus zero-padded digits for varchar keys, and null when that number outgrows the
 * length (1000 for length 3, 100000 for five digits after M).
 */
package cn.js.icode.common.sql.generator;

import static org.junit.Assert.*;

import org.junit.Test;

public class TableKeyTest
{
	@Test
	public void nextValuesOfNumericAndPrefixedCharKeys()
	{
		TableKey tk = new TableKey();
		tk.setKeyType("int");
		tk.setKeyLength(3);
		tk.setCurrentKeyNumber(41);
		assertEquals(42L, tk.getNextKeyValue());
		tk.setCurrentKeyNumber(999);
		assertNull(tk.getNextKeyValue());

		tk.setKeyType("varchar");
		tk.setKeyLength(6);
		tk.setPrefix("M");
		tk.setCurrentKeyNumber(41);
		assertEquals("M00042", tk.getNextKeyValue());
		tk.setCurrentKeyNumber(99999);
		assertNull(tk.getNextKeyValue());
	}

}
