/*
 * Builds differing t_customer tables in data sources default and other, plus a table found only in
 * default, then runs DBCompare.main and checks the printed report.
 */
package cn.js.tools;

import static org.junit.Assert.*;

import cn.js.icode.common.sql.SQLHelper;

import java.sql.SQLException;

import org.junit.Test;

/**
 * DBCompare against data sources 'default' and 'other' on MariaDB.
 */
public class DBCompareTest
{
	/**
	 * Both test tables are dropped before the given statements run, so other never keeps a
	 * t_only_default table from an earlier run.
	 */
	private static void run(String alias, String... sqls) throws SQLException
	{
		SQLHelper db = new SQLHelper(alias);
		db.executeUpdate("DROP TABLE IF EXISTS t_customer, t_only_default");
		for (String sql : sqls)
			db.executeUpdate(sql);
		db.close();
	}

	@Test
	public void printsWhatOtherLacksChangesAndAdds() throws Exception
	{
		run("default", "CREATE TABLE t_customer (id INT PRIMARY KEY, name VARCHAR(20), fax VARCHAR(20), created DATETIME)",
				"CREATE TABLE t_only_default (id INT PRIMARY KEY)");
		run("other", "CREATE TABLE t_customer (id INT PRIMARY KEY, name VARCHAR(40), created DATETIME, email VARCHAR(50))");
		String out = ToolsTest.output(() -> DBCompare.main(null));
		// The report lists the missing table and then the changes per shared table: - for the
		// dropped fax, * for name's new length and + for the added email; created is the same in
		// both and is not listed.
		assertTrue(out, out.startsWith("## 1. 以default为基准，other缺少的表 1 张\n\t1  - T_ONLY_DEFAULT\n"));
		assertTrue(out, out.contains("\t T_CUSTOMER\n\t  - fax\n\t  * name varchar(20) ==> name varchar(40)\n\t  + email varchar(50)\n"));
	}
}
