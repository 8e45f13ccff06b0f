/*
 * Runs a WebBean subclass through process() with a FakeRequest page context, then checks the
 * request attributes and the database. NotePage's public fields are filled from request
 * parameters, including dotted names into nested objects. execute() then writes a row, and the
 * fields are copied back as attributes. When execute() throws ICodeException, its message becomes
 * the message attribute and no fields are passed on.
 */
package cn.js.icode.common;

import static org.junit.Assert.*;

import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.Pagination;
import cn.js.icode.common.data.WebData;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.sql.SQLHelper;

import java.sql.SQLException;

import javax.servlet.jsp.PageContext;

import org.junit.Test;

public class WebBeanTest
{
	/** A page bean as a JSP page writes it. */
	public static class NotePage extends WebBean
	{
		public String title;
		public Pagination pagination;
		public int saved;

		public NotePage(PageContext pageContext)
		{
			super(pageContext);
		}

		@Override
		protected void execute() throws ICodeException
		{
			// Without a title parameter the field stays null and the run ends with this message.
			if (title == null)
				throw new ICodeException("标题不能为空");
			try
			{
				// Creates the table on first use, so the test needs no schema prepared beforehand.
				sqlHelper.executeUpdate("CREATE TABLE IF NOT EXISTS t_page_note (title VARCHAR(50))");
				saved = sqlHelper.executeUpdate("INSERT INTO t_page_note (title) VALUES ('" + title + "')");
			}
			catch (SQLException e)
			{
				// SQL errors are rethrown as ICodeException so that process() shows them as the
				// page message.
				throw new ICodeException(e.getMessage());
			}
		}
	}

	@Test
	public void processReadsExecutesCommitsAndPassesFields() throws Exception
	{
		String title = "note " + System.nanoTime();
		FakeRequest fr = new FakeRequest();
		fr.parameters.put("title", new String[] { title });
		// The dotted name sets pageNo on the nested Pagination, which is created when null.
		fr.parameters.put("pagination.pageNo", new String[] { "2" });
		new NotePage(fr.pageContext()).process();

		assertEquals(title, fr.attributes.get("title"));
		// executeUpdate reports 1 inserted row, passed on as a boxed Integer.
		assertEquals(1, fr.attributes.get("saved"));
		assertEquals(2, ((Pagination) fr.attributes.get("pagination")).getPageNo());
		assertNull(fr.attributes.get(Constants.KEY_MESSAGE));
		SQLHelper db = new SQLHelper();
		WebData wd = new WebData();
		// A separate SQLHelper sees the row, so the bean's work was committed by process().
		db.querySingleData("SELECT COUNT(*) AS n FROM t_page_note WHERE title = '" + title + "'", wd);
		db.close();
		assertEquals(1, wd.getSingleInt("n"));
	}

	@Test
	public void theMessageOfAFailureIsPassedToThePage()
	{
		FakeRequest fr = new FakeRequest();
		new NotePage(fr.pageContext()).process();
		assertEquals("标题不能为空", fr.attributes.get(Constants.KEY_MESSAGE));
		// On failure, the fields are not passed to the page.
		assertFalse(fr.attributes.containsKey("title"));
	}
}
