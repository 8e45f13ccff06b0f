/*
 * Compares two database connections, aliased "default" and "other", and prints a report with
 * "default" as the baseline. Table names from both sides are split into those missing from "other"
 * and those in both. Each shared table then has its columns loaded from each side into a
 * name-keyed map. Three passes over the two maps report missing (-), changed (*) and extra (+)
 * columns, and a table is printed only when a pass finds something.
 */
package cn.js.tools;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.sql.SQLPool;
import cn.js.icode.common.sql.generator.TableKeyMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBCompare {
	/**
	 * Passed both to the table lookup and to the connection pool, and used as prefixes for the
	 * config keys read in getSchema.
	 */
	private static final String ALIAS_DEFAULT = "default", ALIAS_OTHER = "other";
	public static void main(String[] args) {
		Set<String> tbls1 = TableKeyMetaData.getTables(ALIAS_DEFAULT);
		Set<String> tbls2 = TableKeyMetaData.getTables(ALIAS_OTHER);
		List<String> joinList = new ArrayList<String>();//基准表和比较表都有的表
		System.out.print("## 1. 以default为基准，other缺少的表 ");
		List<String> noList = new ArrayList<String>();
		for(String table : tbls1) {
			if(!tbls2.contains(table)) {
				noList.add(table);
			} else {
				joinList.add(table);
			}
		}
		System.out.println(noList.size() + " 张");
		// Tables are sorted before printing, but columns come from HashMap key sets, so their
		// order within a table is unspecified.
		Collections.sort(noList);
		for(int i = 0; i < noList.size(); i++) {
			System.out.println("\t" + (i + 1) + "  - " + noList.get(i));
		}
		System.out.println("\n");
		Collections.sort(joinList);
		System.out.println("## 2. 以default为基准，other缺少（-）、修改（*）、增加（+）的字段");
		for(int i = 0; i < joinList.size(); i++) {
			String table = joinList.get(i);
			Map<String, Field> mp1 = getFields(ALIAS_DEFAULT, table);
			Map<String, Field> mp2 = getFields(ALIAS_OTHER, table);
			//mp1作为参照，看mp2少了什么、改了什么或者多了什么
			StringBuffer sb = new StringBuffer();
			//处理第二个表缺少的字段
			String s1 = compareFields1(table, mp1, mp2);
			if(s1 != null && s1.trim().length() > 0) {
				// A newline goes in only after a non-empty earlier part, so the block never starts
				// with a blank line.
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(s1);
			}
			//处理字段规格不同的
			String s2 = compareFields2(table, mp1, mp2);
			if(s2 != null && s2.trim().length() > 0) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(s2);
			}
			//处理第二个表多出的字段
			String s3 = compareFields3(table, mp1, mp2);
			if(s3 != null && s3.trim().length() > 0) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(s3);
			}
			if(sb.length() > 0) {
				// The table header is added only after all three passes, so tables with no
				// differences print nothing.
				sb.insert(0, "\t " + table + "\n");
				System.out.println(sb);
				System.out.println();
			}
		}
	}
	//处理第二个表多出的字段
	private static String compareFields3(String table, Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb = new StringBuffer();
		for(String name : mp2.keySet()) {
			Field f1 = mp1.get(name);
			Field f2 = mp2.get(name);
			if(f1 == null) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append("\t  + " + f2.name + " " + f2.type + "(" + f2.size + ")");
			}
		}
		return sb.toString();
	}
	//处理字段规格不同的
	private static String compareFields2(String table, Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb = new StringBuffer();
		for(String name : mp1.keySet()) {
			Field f1 = mp1.get(name);
			Field f2 = mp2.get(name);
			if(f2 != null) {
				// Both type and size must match; for example varchar(32) against varchar(64)
				// prints "* name varchar(32) ==> name varchar(64)".
				if(!f1.type.equals(f2.type) || f1.size != f2.size) {
					if(sb.length() > 0) {
						sb.append("\n");
					}
					sb.append("\t  * " + f1.name + " " + f1.type + getTypeSize(f1.size) + " ==> " + f2.name + " " + f2.type + getTypeSize(f2.size));
				}
			}
		}
		return sb.toString();
	}
	private static String getTypeSize(int size) {
		// Size 0 marks the types whose size getFields skips, so they print without parentheses.
		return size <= 0 ? "" : "(" + size + ")";
	}
	//处理第二个表缺少的字段
	private static String compareFields1(String table, Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb = new StringBuffer();
		for(String name : mp1.keySet()) {
			Field f1 = mp1.get(name);
			Field f2 = mp2.get(name);
			if(f2 == null) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append("\t  - " + f1.name);
			}
		}
		return sb.toString();
	}
	/**
	 * 获取指定表字段集合
	 */
	private static Map<String, Field> getFields(String alias, String table) {
		Map<String, Field> mp = new HashMap<String, Field>();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = SQLPool.getConnection(alias);
			//获取当前连接的数据库的名称
			String catalog = conn.getCatalog();
			DatabaseMetaData dmd = conn.getMetaData();
			String schema = getSchema(dmd, alias);
			// A null column pattern asks for every column of the table.
			rs = dmd.getColumns(catalog, schema, table, null);
			if(rs != null) {
				while(rs.next()) {
					Field f = new Field();
					f.name = rs.getString("COLUMN_NAME");
					f.type = rs.getString("TYPE_NAME").toLowerCase();
					// Size stays 0 for bigint, tinyint and any type containing "date" or "time",
					// so differences in their reported COLUMN_SIZE never count as a change.
					if(!(f.type.equals("bigint") || f.type.equals("tinyint") || f.type.indexOf("date") >= 0 || f.type.indexOf("time") >= 0)) {
						f.size = rs.getInt("COLUMN_SIZE");
					}
					mp.put(f.name, f);
				}
				rs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return mp;
	}
	private static String getSchema(DatabaseMetaData dmd, String alias) {
		// An explicit schema setting wins; otherwise the schema whose name equals the connection
		// username, ignoring case, is used.
		String schema = Config.getProperty(alias + ".druid.schema");
		if(schema == null) {
			//获取数据库连接用户名
			String username = Config.getProperty(alias + ".druid.username");
			ResultSet rs = null;
			try {
				rs = dmd.getSchemas();
				while(rs != null && rs.next()) {
					String temp = rs.getString(1);
					//忽略大小写，如oracle是大写而mysql是小写
					if(temp != null && temp.equalsIgnoreCase(username)) {
						schema = temp;
						break;
					}
				}
			}catch (Exception exp){
				exp.printStackTrace();
			}finally {
				if(rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A blank or unmatched schema ends up null, which JDBC treats as not narrowing the column
		// search by schema.
		if(schema != null && schema.trim().length() == 0) {
			schema = null;
		}
		return schema;
	}
}
