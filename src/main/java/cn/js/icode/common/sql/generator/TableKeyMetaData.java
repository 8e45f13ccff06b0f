/*
 * Caches key metadata per connection alias as a map from upper-cased table name to TableKey, built
 * on first request from JDBC DatabaseMetaData. The build lists the tables in the resolved schema,
 * then reads each table's first primary-key column and that column's type name and size, plus a
 * one-letter prefix derived from the table name. getTableKey and getTables are synchronized and
 * call initialize when the alias has no entry; a failed load removes the alias so the next call
 * tries again. Tables without a primary key still get a TableKey with no key name.
 */
package cn.js.icode.common.sql.generator;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.sql.SQLPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TableKeyMetaData {

	/**
	 * Outer key is the connection alias, inner key the upper-cased table name; created lazily and
	 * shared by every alias.
	 */
	private static Map<String, Map<String, TableKey>> keys = null;

	/**
	 * 初始化默认主键的数据库信息。
	 */
	private static void initialize(String alias) {
		if (keys == null) {
			keys = new HashMap<String, Map<String, TableKey>>();
		}

		Map<String, TableKey> tableKeys = new HashMap<String, TableKey>();
		// The empty map is registered before loading and filled in place; the catch block removes
		// it again if loading fails.
		keys.put(alias, tableKeys);

		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = SQLPool.getConnection(alias);
			String catalog = conn.getCatalog();

			DatabaseMetaData dmd = conn.getMetaData();

			String schema = getSchema(dmd, alias);

			String[] types = { "TABLE" };
			rs = dmd.getTables(catalog, schema, "%", types);
			if (rs != null) {
				while (rs.next()) {
					TableKey tk = new TableKey();
					String tableName = rs.getString("TABLE_NAME");
					tk.setTableName(tableName);
					// Upper-cased keys make getTableKey's lookup case-insensitive.
					tableKeys.put(tableName.toUpperCase(), tk);
				}
				rs.close();
			}

			// Thrown so that the catch block drops this alias's empty entry instead of caching a
			// map with no tables.
			if (tableKeys.isEmpty()) {
				throw new ICodeException("没有找到有效的数据库Schema对象（" + schema + "）！可以设定系统参数{[alia].druid.schema}或者更改数据库连接用户名指定Schema。");
			}

			Iterator<String> it = tableKeys.keySet().iterator();
			while (it != null && it.hasNext()) {
				Object objKey = it.next();
				TableKey tk = tableKeys.get(objKey);

				String tableName = tk.getTableName();
				String prefix = getPrefix(tableName);
				tk.setPrefix(prefix);

				//获得主键名
				rs = dmd.getPrimaryKeys(catalog, schema, tableName);
				if (rs != null) {
					// Only the first primary-key row is read, so a composite key is represented by
					// one column.
					if (rs.next()) {
						String pkName = rs.getString("COLUMN_NAME");
						tk.setKeyName(pkName);
					}
					rs.close();
				}

				//根据主键名获得主键的类型、长度等信息
				String pkName = tk.getKeyName();
				rs = pkName == null ? null : dmd.getColumns(catalog, schema, tableName, pkName);	// 没有主键的表不取列
				if (rs != null) {
					if (rs.next()) {
						// Upper-casing the type name is what lets IDGenerator's "CHAR" test match.
						tk.setKeyType(rs.getString("TYPE_NAME").toUpperCase());
						tk.setKeyLength(rs.getInt("COLUMN_SIZE"));
					}
					rs.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// 不缓存失败的结果，下次再取
			keys.remove(alias);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException es) {
				}
			}
		}
	}

	/**
	 * 根据表名获得默认主键信息。
	 * @param tableName 表名
	 * @return 默认主键信息。
	 */
	public static synchronized TableKey getTableKey(String alias, String tableName) {
		// If initialize failed, the alias is absent again and the lookup below returns null.
		if (keys == null || keys.isEmpty() || keys.get(alias) == null) {
			initialize(alias);
		}

		Map<String, TableKey> tableKeys = keys.get(alias);
		if (tableKeys == null) {
			return null;
		}

		// Returns null for a table not found in the schema; tableName must not be null.
		return tableKeys.get(tableName.toUpperCase());
	}

	/**
	 * 返回已经获取主键信息的表的名字
	 */
	public static synchronized Set<String> getTables(String alias) {
		if (keys == null || keys.isEmpty() || keys.get(alias) == null) {
			initialize(alias);
		}

		Map<String, TableKey> tableKeys = keys.get(alias);
		if (tableKeys == null) {
			return null;
		}

		// Returns the cached map's own key set of upper-cased table names.
		return tableKeys.keySet();
	}

	/**
	 * Derives one upper-case letter from the table name: the first character after the last "_"
	 * (or after the last "8" if there is no "_"), e.g. "sys_user" gives "U". If that last segment
	 * is BASE or MASTER, the character after the first separator is used instead, e.g.
	 * "crm_customer_base" gives "C".
	 */
	private static String getPrefix(String tableName) {
		int nIndex = tableName.lastIndexOf("_");
		if (nIndex < 0) {
			nIndex = tableName.lastIndexOf("8");
		}

		String suffix = tableName.substring(nIndex + 1).toUpperCase();
		if ("BASE".equals(suffix) || "MASTER".equals(suffix)) {
			nIndex = tableName.indexOf("_");
			if (nIndex < 0) {
				nIndex = tableName.indexOf("8");
			}
			return tableName.substring(nIndex + 1, nIndex + 2).toUpperCase();
		} else {
			return String.valueOf(suffix.charAt(0));
		}
	}

	/**
	 * An explicit {alias}.druid.schema setting wins; otherwise the first schema whose name equals
	 * the configured username, ignoring case, is used.
	 */
	private static String getSchema(DatabaseMetaData dmd, String alias) {
		String schema = Config.getProperty(alias + ".druid.schema");
		if (schema == null) {
			String username = Config.getProperty(alias + ".druid.username");
			ResultSet rs = null;
			try {
				rs = dmd.getSchemas();
				while (rs != null && rs.next()) {
					String temp = rs.getString(1);
					if (temp != null && temp.equalsIgnoreCase(username)) {
						schema = temp;
						break;
					}
				}
			} catch (Exception exp) {
				// Errors while listing schemas are printed and the schema stays null.
				exp.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException ex) {
						ex.printStackTrace();
					}
				}

			}

		}

		// A blank schema becomes null, which JDBC metadata calls treat as not filtering by schema.
		if (schema != null && schema.trim().length() == 0) {
			schema = null;
		}

		return schema;
	}
}
