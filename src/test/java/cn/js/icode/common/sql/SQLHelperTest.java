/*
 * Exercises SQLHelper against a live database, starting every test from freshly dropped and
 * recreated tables: t_note with an INT key, t_order with a CHAR(8) key and t_ticket with a
 * CHAR(36) key. Because the tables start empty, the generated keys can be predicted (1, 2, 3,
 * O0000001). The tests insert, page, update and delete rows and read values back through
 * querySingleData. They also check key lookup through TableKeyMetaData, SQLPool's refusal of a
 * data source without a URL, and a CLOB round trip through ClobRW. record builds a WebData row
 * from alternating name/value pairs, and single reads back the column aliased v.
 */
package cn.js.icode.common.sql;

import static org.junit.Assert.*;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.Pagination;
import cn.js.icode.common.data.WebData;
import cn.js.icode.common.sql.generator.TableKeyMetaData;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SQLHelper on MariaDB (data source 'application').
 */
public class SQLHelperTest
{
	/**
	 * Opened fresh for each test by createTables and closed by close, so no connection is shared
	 * between tests.
	 */
	private SQLHelper db = null;

	@Before
	public void createTables() throws SQLException
	{
		db = new SQLHelper();
		// Dropping all three tables first gives each test empty tables, whatever an earlier run or
		// test left behind.
		db.executeUpdate("DROP TABLE IF EXISTS t_note, t_order, t_ticket");
		db.executeUpdate("CREATE TABLE t_note (id INT PRIMARY KEY, title VARCHAR(50), created DATETIME, content TEXT)");
		db.executeUpdate("CREATE TABLE t_order (order_no CHAR(8) PRIMARY KEY, amount DECIMAL(10,2))");
		db.executeUpdate("CREATE TABLE t_ticket (ticket_id CHAR(36) PRIMARY KEY, subject VARCHAR(50))");
	}

	@After
	public void close() throws SQLException
	{
		db.close();
	}

	/**
	 * fieldValues alternates field name and value; an odd count makes fieldValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
	 */
	private static WebData record(String table, Object... fieldValues)
	{
		WebData wd = new WebData();
		wd.setTable(table);
		for (int i = 0; i < fieldValues.length; i += 2)
			wd.setSingleData((String) fieldValues[i], fieldValues[i + 1]);
		return wd;
	}

	/**
	 * The query must alias its one column as v, because that is the field name the value is read
	 * back under.
	 */
	private String single(String sql) throws SQLException
	{
		WebData wd = new WebData();
		db.querySingleData(sql, wd);
		return wd.getSingleString("v");
	}

	@Test
	public void insertGeneratesNumericPrefixedAndUuidKeys() throws SQLException
	{
		// The key is left out, so each insert fills it in on the WebData itself: on the empty
		// table the ids come back as 1, 2 and 3, and each insert reports one row.
		for (int i = 1; i <= 3; i++)
		{
			WebData note = record("t_note", "title", "note " + i);
			assertEquals(1, db.insert(note));
			assertEquals(i, note.getSingleInt("id"));
		}
		// The CHAR(8) key is built as prefix O plus a zero-padded number; a BigDecimal amount and
		// a double amount are both accepted.
		WebData order = record("t_order", "amount", new BigDecimal("9.50"));
		db.insert(order);
		assertEquals("O0000001", order.getSingleString("order_no"));
		order = record("t_order", "amount", 2.5);
		db.insert(order);
		assertEquals("O0000002", order.getSingleString("order_no"));
		WebData ticket = record("t_ticket", "subject", "s");
		db.insert(ticket);
		// CHAR(36) fits a UUID in its 8-4-4-4-12 lowercase hex form; the select then shows the row
		// was stored under exactly that key.
		assertTrue(ticket.getSingleString("ticket_id").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		assertEquals("s", single("SELECT subject AS v FROM t_ticket WHERE ticket_id = '" + ticket.getSingleString("ticket_id") + "'"));
	}

	@Test
	public void pagesUpdatesDeletesAndDates() throws SQLException
	{
		// Here the ids are given explicitly, with false as the second argument; the created dates
		// are 1 to 5 March 2026 at 08:00.
		for (int i = 1; i <= 5; i++)
			db.insert(record("t_note", "id", i, "title", "note " + i, "created",
					new GregorianCalendar(2026, Calendar.MARCH, i, 8, 0).getTime()), false);
		WebData page = new WebData();
		Pagination p = new Pagination();
		p.setPageNo(2);
		p.setPageSize(2);
		page.setPagination(p);
		// Page 2 of size 2 over ids 1 to 5 holds ids 3 and 4; after this call with true, p carries
		// the total count of 5.
		db.queryMultipleData("SELECT id, title FROM t_note ORDER BY id", page, true);
		assertEquals(5, p.getRecordCount());
		assertEquals(2, page.size());
		// next moves onto the page's first row, whose id is (2 - 1) * 2 + 1 = 3.
		assertTrue(page.next());
		assertEquals(3, page.getMultipleInt("id"));
		// getRecordCount counts the rows the grouped query returns (five distinct titles), not
		// COUNT(*) values.
		assertEquals(5, db.getRecordCount("SELECT title, COUNT(*) FROM t_note GROUP BY title ORDER BY title"));

		// The title contains a quote and a backslash; reading it back unchanged shows that both
		// survive the update's SQL.
		WebData change = record("t_note", "title", "O'Brien \\ x");
		change.setSubWhere("id = 3");
		assertEquals(1, db.update(change));
		assertEquals("O'Brien \\ x", single("SELECT title AS v FROM t_note WHERE id = 3"));
		// formatDateField wraps the column in a date-only format, so row 3, created on 3 March
		// 2026 at 08:00, reads as 2026-03-03.
		assertEquals("2026-03-03", single("SELECT " + db.formatDateField("created") + " AS v FROM t_note WHERE id = 3"));

		// A record holding only the key deletes that row; setSubWhere then supplies the condition
		// instead, and id > 3 leaves only id 5 to delete.
		assertEquals(1, db.delete(record("t_note", "id", 4)));
		WebData some = record("t_note");
		some.setSubWhere("id > 3");
		assertEquals(1, db.delete(some));
		assertEquals("3", single("SELECT COUNT(*) AS v FROM t_note"));
		// A record with neither a key value nor a sub-where must fail with an SQLException instead
		// of deleting every row.
		try
		{
			db.delete(record("t_note"));
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().contains("Condition data is expected"));
		}
	}

	@Test
	public void keysOfADataSourceThatHadNoTablesAreLookedUpAgain() throws SQLException
	{
		// data source 'keyless' of profile test is the database of 'other', for this test alone
		System.setProperty("spring.profiles.active", "test");
		// Config.refresh rereads the settings so that the test profile applies; the finally block
		// clears the property and refreshes again so later tests see the default configuration.
		Config.refresh();
		try
		{
			SQLHelper keyless = new SQLHelper("keyless");
			keyless.executeUpdate("DROP TABLE IF EXISTS t_customer, t_note");
			// With the tables dropped, getTableKey returns null, so the insert below only gets id
			// 1 if the key of the newly created t_note is looked up again.
			assertNull(TableKeyMetaData.getTableKey("keyless", "t_note"));
			keyless.executeUpdate("CREATE TABLE t_note (id INT PRIMARY KEY, title VARCHAR(50))");
			WebData note = record("t_note", "title", "first");
			keyless.insert(note);
			assertEquals(1, note.getSingleInt("id"));
			keyless.executeUpdate("DROP TABLE t_note");
			keyless.close();
		}
		finally
		{
			System.clearProperty("spring.profiles.active");
			Config.refresh();
		}
	}

	@Test(expected = SQLException.class)
	public void aDataSourceWithoutUrlHasNoPool() throws SQLException
	{
		SQLPool.getConnection("nowhere");
	}

	@Test
	public void clobOfATextColumnIsWrittenAndRead() throws SQLException
	{
		// The table is empty, so this row gets id 1, the id the statements below address.
		db.insert(record("t_note", "title", "clob"));
		Clob clob = db.connection().createClob();
		// The text is non-ASCII so the read-back checks that characters pass through the CLOB
		// intact.
		new ClobRW(clob).write("很长的正文");
		PreparedStatement ps = db.connection().prepareStatement("UPDATE t_note SET content = ? WHERE id = 1");
		ps.setClob(1, clob);
		assertEquals(1, ps.executeUpdate());
		ps.close();
		ResultSet rs = db.connection().createStatement().executeQuery("SELECT content FROM t_note WHERE id = 1");
		assertTrue(rs.next());
		assertEquals("很长的正文", new ClobRW(rs.getClob(1)).read());
		rs.close();
	}
}
