/*
 * Assigns a primary key value to a WebData row: it reads the cached key metadata for the row's
 * table from TableKeyMetaData and leaves any key value already present untouched. Otherwise
 * getNextId returns a random UUID string for 36-character char keys, or reseeds the TableKey's
 * counter from the table's current maximum key and lets the TableKey produce the next value. Both
 * methods are static synchronized, so within one JVM the read of the maximum and the increment
 * happen one caller at a time.
 */
package cn.js.icode.common.sql.generator;

import cn.js.icode.common.data.WebData;
import cn.js.icode.common.sql.SQLHelper;
import cn.js.icode.common.utility.LogicUtility;

import java.sql.SQLException;
import java.util.UUID;

public final class IDGenerator {

	public static synchronized void generateId(SQLHelper db, WebData wd) throws SQLException {
		String tableName = wd.getTable();
		TableKey tk = TableKeyMetaData.getTableKey(db.getAlias(), tableName);
		String pkName = tk.getKeyName();

		//如果主键值已经存在，就不再生成。
		if (wd.getSingleData(pkName) != null) {
			return;
		}

		Object objNextId = getNextId(db, tk);
		if (objNextId != null) {
			wd.setSingleData(pkName, objNextId);
		} else {
			// A null from getNextKeyValue is treated as the key range being used up and reported
			// as an SQLException.
			throw new SQLException("关键字的值已经超出范围！");
		}
	}

	private static synchronized Object getNextId(SQLHelper db, TableKey tk) throws SQLException {
		String keyType = tk.getKeyType();
		//如果是UUID主键，就返回一个UUID。
		if ("char".equalsIgnoreCase(keyType) && tk.getKeyLength() == 36) {
			Object ret = UUID.randomUUID().toString();
			return ret;
		}

		try {
			String pkName = tk.getKeyName();
			String tableName = tk.getTableName();
			//查询表中流水号的最大值
			String sql = "SELECT MAX(" + pkName + ") AS MaxId FROM " + tableName;
			WebData wdTemp = new WebData();
			db.querySingleData(sql, wdTemp);

			String maxId = wdTemp.getSingleString("MaxId");
			if (maxId != null && maxId.trim().length() != 0) {
				if (tk.getKeyType().indexOf("CHAR") >= 0) {
					// TableKeyMetaData stores type names upper-cased, so this also matches VARCHAR
					// and NCHAR; the table prefix is cut off before parsing, e.g. prefix "U" and
					// maximum "U000123" give 123, with 0 passed as parseInt's fallback.
					tk.setCurrentKeyNumber(LogicUtility.parseInt(maxId.substring(tk.getPrefix().length()), 0));
				} else {
					tk.setCurrentKeyNumber(LogicUtility.parseInt(maxId, 0));
				}
			} else {
				// An empty table makes MAX return null, so the counter restarts from 0.
				tk.setCurrentKeyNumber(0);
			}
		} catch (SQLException ex) {
			throw ex;
		}

		return tk.getNextKeyValue();
	}
	
}
