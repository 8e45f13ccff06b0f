/*
 * Checks LogicUtility by fixed input and expected output: number parsing with a default, date and
 * file-extension formatting, restoring mis-decoded text, and escaping SQL literals per database.
 */
package cn.js.icode.common.utility;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LogicUtilityTest
{
	@Test
	public void parsingFallsBackToTheDefault()
	{
		assertEquals(42, LogicUtility.parseInt(" 42 ", 0));
		assertEquals(7, LogicUtility.parseInt(null, 7));
		// A trailing non-digit fails the whole parse and yields the default 7, while the spaces
		// around 42 are trimmed.
		assertEquals(7, LogicUtility.parseInt("4x", 7));
		assertEquals(2.5, LogicUtility.parseDouble("2.5", 0), 0);
		assertEquals(1.0, LogicUtility.parseDouble("", 1.0), 0);
	}

	@Test
	public void datesAndExtensions()
	{
		Date dt = new GregorianCalendar(2026, Calendar.MARCH, 5, 8, 9, 10).getTime();
		assertEquals("202603", LogicUtility.getYearMonth(dt));
		assertEquals("2026-03-05", LogicUtility.getDateAsString(dt));
		assertEquals("2026-03-05 08:09:10", LogicUtility.getTimeAsString(dt));
		assertEquals("gz", LogicUtility.getFileExtension("a.tar.gz"));
		// Only the part after the last dot counts, and a name without a dot gives the empty
		// string.
		assertEquals("", LogicUtility.getFileExtension("README"));
	}

	@Test
	public void containerDecodedTextIsRestored() throws Exception
	{
		// raw is UTF-8 bytes read as ISO-8859-1; getCNString must restore it, while leaving text
		// that is already correct, including accented Latin text, as it is.
		String raw = new String("报表.xls".getBytes("UTF-8"), "ISO-8859-1");
		assertEquals("报表.xls", LogicUtility.getCNString(raw));
		assertEquals("报表.xls", LogicUtility.getCNString("报表.xls"));
		assertEquals("café", LogicUtility.getCNString("café"));
		assertNull(LogicUtility.getCNString(null));
	}

	@Test
	public void sqlLiteralsAreEscaped()
	{
		// For MySQL both the quote and the backslash are doubled; for Oracle only the quote is.
		assertEquals("O''Brien \\\\ x", LogicUtility.getDataString("O'Brien \\ x", "MySQL"));
		assertEquals("O''Brien \\ x", LogicUtility.getDataString("O'Brien \\ x", "Oracle"));
	}
}
