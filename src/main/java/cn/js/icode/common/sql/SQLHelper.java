/*
 * Runs SQL text against one JDBC connection and maps results into WebData. It provides single-row
 * and paged multi-row queries, record counts, and insert, update and delete statements built from
 * WebData's single-data map. The database product name is read once and cached, and it selects the
 * dialect used for row limits, literal rendering and date formatting. The names it checks are
 * Oracle, MySQL, Microsoft SQL Server and ACCESS. Values are inlined into the SQL text as literals
 * by getSQLValue. Transaction helpers act on the shared connection, and close releases it.
 */
package cn.js.icode.common.sql;

import cn.js.icode.common.data.Pagination;
import cn.js.icode.common.data.WebData;
import cn.js.icode.common.sql.generator.IDGenerator;
import cn.js.icode.common.utility.LogicUtility;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Provides some helper utilities for SQL operations.
 *
 */
public final class SQLHelper
{
    /**
     * Every method uses this one connection. It comes from the pool when the helper is built by
     * alias, otherwise from the caller.
     */
    private Connection conn = null;
    /**
     * Stays null when the helper is built from a Connection directly.
     */
    private String alias = null;
    /**
     * Cache for getDatabaseName: null means not looked up yet, and an empty string means the
     * lookup failed.
     */
    private String databaseName = null;
    
    /**
     * Style codes for formatDateField; any other value makes it return the field name unchanged.
     */
    public final static int YYYY_MM = 1;
    public final static int MM_DD = 2;
    public final static int YYYY_MM_DD = 3;
    public final static int HH24_MI = 4;
    public final static int HH24_MI_SS = 5;
    public final static int YYYY_MM_DD_HH24_MI = 6;
    
    public SQLHelper()
    {
    	this("application");
    }
    
    public SQLHelper(String alias)
    {
    	try
    	{
    		// SQLException becomes an unchecked IllegalStateException, so this constructor never
    		// yields a helper without a connection.
    		conn = SQLPool.getConnection(alias);
    		this.alias = alias;
    	}
    	catch(SQLException ex)
    	{
    		// 取不到连接时不构造没有连接的帮助对象
    		throw new IllegalStateException(ex.getMessage(), ex);
    	}
    }
    
    /**
     * The alias stays null here, and the caller keeps ownership of the connection.
     */
    public SQLHelper(Connection conn)
    {
    	this.conn = conn;
    }
    
    public String getAlias()
    {
    	return alias;
    }
    
    public Connection connection()
    {
    	return conn;
    }
    
    public String getDatabaseName()
    {
    	// Computed once per instance; later calls reuse the cached value, even an empty one.
    	if(databaseName != null) return databaseName;
    	
    	try
    	{
    		DatabaseMetaData dmd = conn.getMetaData();
    		
    		// Values
    		// Microsoft SQL Server
    		// Oracle
    		// MySQL
    		// ACCESS
    		databaseName = dmd.getDatabaseProductName();
    	}
    	catch(SQLException ex)
    	{
    		// An empty name matches no dialect. getRecordCount then throws, getSQLValue throws for
    		// dates, and paged queries fall back to setMaxRows.
    		databaseName = "";
    	}
    	
    	return databaseName;
    }
    
    public void setAutoCommit(boolean autoCommit)
    throws SQLException
    {
		// The setter is only called on a real change; under JDBC, changing the mode during a
		// transaction commits that transaction.
		if(conn.getAutoCommit() != autoCommit)
		{
			conn.setAutoCommit(autoCommit);
		}
    }
    
    public boolean getAutoCommit()
    throws SQLException
    {
    	return conn.getAutoCommit();
    }
    
    public void commit()
    throws SQLException
    {
    	// Under auto-commit each statement is already committed, so the call is skipped.
    	if(!conn.getAutoCommit())
    	{
    		conn.commit();
    	}
    }
    
    public void rollback()
    throws SQLException
    {
    	// Skipped under auto-commit for the same reason as commit.
    	if(!conn.getAutoCommit())
    	{
    		conn.rollback();
    	}
    }
    
    public void close()
    throws SQLException
    {
    	// Closes the shared connection; no other method of this helper can run afterwards.
    	if(conn != null) conn.close();
    }
    
    public void querySingleData(String strSql, WebData data)
    throws SQLException
    {
        // A null target means there is nothing to fill, so the query is not run.
        if(data == null)
        {
            return;
        }
        
        ResultSet rs = null;       
        Statement st = null;
        
        try
        {
            st = conn.createStatement();
            
            String dbName = getDatabaseName();
            
            // Apply limitation on number of records
            if("Oracle".equalsIgnoreCase(dbName))
            {
                // Wraps the query so Oracle returns at most its first row; RN >= 0 keeps every
                // numbered row. The added RN column also reaches the data as key rn.
                strSql = "SELECT * FROM (SELECT PAGINATION_.*, ROWNUM RN FROM (" +
                        strSql + ") PAGINATION_ WHERE ROWNUM <= 1) WHERE RN >= 0";
            }
            else if("MySQL".equalsIgnoreCase(dbName))
            {
            	// Appends a MySQL limit. Other databases run the query unchanged, and
            	// readSingleData still takes only the first row.
            	strSql = strSql + " limit 1";
            }
            
            rs = st.executeQuery(strSql);
            readSingleData(rs, data);
        }
        catch(SQLException ex)
        {
        	// The failing SQL text is appended to the message, but the original exception is not
        	// chained, so only its message survives.
        	throw new SQLException(ex.getMessage() + "\n" + strSql);
        }
        finally
        {
            if(rs != null) { try { rs.close(); } catch (SQLException e) {} }
            if(st != null) { try { st.close(); } catch (SQLException e) {} }
        }
    }
    
    public void queryMultipleData(String strSql, WebData data, boolean blFilter)
    throws SQLException
    {
        if(data == null)
        {
            return;
        }
        
        ResultSet rs = null;
        Statement st = null;
        
        try
        {
	        st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	        
	        // A missing pagination is created with defaults so the record count always has a place
	        // to go.
	        if(data.getPagination() == null)
	        {
	            data.setPagination(new Pagination());
	        }
	        
	        // The total count runs as a separate query before any paging and is taken even when
	        // blFilter is false.
	        int n = getRecordCount(strSql);
	        data.getPagination().setRecordCount(n);
            
	        // Number of rows to skip on the client. It stays 0 except in the generic branch below.
	        long nSkip = 0;
	        // Apply limitation on number of records
            if(blFilter)
            {
            	String dbName = getDatabaseName();
            	
                long nStart = data.getPagination().getStartPosition();
                int maxResult = data.getPagination().getMaxResults();
                
            	if("Oracle".equalsIgnoreCase(dbName))
                {
                    // Example: start 20 and max 10 give ROWNUM <= 30 and RN > 20, which is rows 21
                    // to 30. Each row also gets an rn column.
                    strSql = "SELECT * FROM (SELECT PAGINATION_.*, ROWNUM RN FROM (" +
                            strSql + ") PAGINATION_ WHERE ROWNUM <= " +
                            (nStart + maxResult) + ") WHERE RN > " +
                            nStart;	// ROWNUM 从1开始
                }
                else if("MySQL".equalsIgnoreCase(dbName))
                {
                	// MySQL LIMIT takes offset, count: start 20 and max 10 give "limit 20, 10".
                	strSql = strSql + " limit " + nStart + ", " + maxResult;
                }
                else
                {
                	// 其它数据库（SQL Server、Access）：最多读到本页末尾，再跳过本页之前的记录
                	st.setMaxRows((int)(nStart + maxResult));
                	// Example: start 20 and max 10 give setMaxRows(30) and skip 20 rows, leaving
                	// up to 10. The cast narrows the long sum to int.
                	nSkip = nStart;
                }
            }
            
            rs = st.executeQuery(strSql);
            // The empty loop body only advances the cursor, and it stops early if the result has
            // fewer rows than nSkip.
            for(long i = 0; i < nSkip && rs.next(); i++);
            // Without blFilter, every row the query returns is read.
            readMultipleData(rs, data);
        }
        catch(SQLException ex)
        {
        	throw new SQLException(ex.getMessage() + "\n" + strSql);
        }
        finally
        {
            if(rs != null) { try { rs.close(); } catch (SQLException e) {} }
            if(st != null) { try { st.close(); } catch (SQLException e) {} }
        }
    }
    
    public int getRecordCount(String strSql)
    throws SQLException
    {
        ResultSet rs = null;       
        Statement st = null;
        
        int nCount = 0;
        
        try
        {
            st = conn.createStatement();
            
            // Parses SQL
            strSql = strSql.replaceAll("\\s+", " "); // > 1 space
            String upStr = strSql.toUpperCase();
            // Cuts at the first " ORDER " anywhere in the text. upStr was taken before the cut,
            // but offsets before the cut point match strSql.
            int nIndex = upStr.indexOf(" ORDER ");
            if(nIndex > 0) strSql = strSql.substring(0, nIndex); // Removes ORDER BY...
            
            // Uses the first " FROM " found in upStr. Everything from there on becomes the body of
            // the count query.
            nIndex = upStr.indexOf(" FROM "); // find string after FROM
            // Text with no FROM returns 1 without running anything; the statement is still closed
            // in finally.
            if(nIndex < 0 ) return 1; // incorrect format of SQL
            
            // Example: "SELECT a FROM t ORDER BY a" becomes "SELECT COUNT(*) FROM t". Grouped or
            // DISTINCT queries are wrapped so that result rows are counted instead.
            if(upStr.indexOf(" GROUP BY ") > 0 || upStr.indexOf("SELECT DISTINCT ") >= 0)
                strSql = "SELECT COUNT(*) FROM (" + strSql + ") COUNT_"; // 分组、去重：数出结果的行数
            else
                strSql = "SELECT COUNT(*) " + strSql.substring(nIndex); // Only count
            
            String dbName = getDatabaseName();
            
            // The dialect check runs after the count SQL is built, so the rethrow below shows the
            // built text with the message.
            if(!"Oracle".equalsIgnoreCase(dbName) &&
               !"MySQL".equalsIgnoreCase(dbName) &&
               !"Microsoft SQL Server".equalsIgnoreCase(dbName) &&
               !"ACCESS".equalsIgnoreCase(dbName))
            {
                throw new SQLException("Please config SQL to COUNT records for DB:" + dbName);
            }
            
            rs = st.executeQuery(strSql);
            
            if(rs != null)
            {
                // An empty result leaves the count at 0.
                if(rs.next()) nCount = rs.getInt(1);
            }
        }
        catch(SQLException ex)
        {
        	throw new SQLException(ex.getMessage() + "\n" + strSql);
        }
        finally
        {
            if(rs != null) { try { rs.close(); } catch (SQLException e) {} }
            if(st != null) { try { st.close(); } catch (SQLException e) {} }
        }
        
        return nCount;
    }
    
    public int delete(WebData ds)
    throws SQLException
    {
        String strTable = ds.getTable();
        // -1 is not returned in practice: the method either returns executeUpdate's count or
        // throws.
        int nRetValue = -1;
        
        try
        {
            String strWhere = ds.getSubWhere();
            String strField = null;
            Set<String> keys = ds.singleDataKeys();

            // Refuses to build a delete without any condition.
            if(strWhere == null && (keys == null || keys.size() == 0))
            {
                throw new SQLException("Condition data is expected in SQLHelper.delete(WebData)");
            }

            // Each single-data field is ANDed onto the sub-where as field = literal. Example:
            // sub-where "a > 1" and id=5 give "delete from t where a > 1 and id = 5".
            if(keys != null)
            {
               Iterator<String> it = keys.iterator();

               while(it.hasNext())
               {
                   if(strWhere == null)
                   {
                       strWhere = "";
                   }
                   else
                   {
                       strWhere = strWhere + " and ";
                   }

                   strField = it.next();
                   strWhere = strWhere + strField + " = " +
                       getSQLValue(ds.getSingleData(strField));
               }
            }

            nRetValue = executeUpdate("delete from " + strTable + " where " + strWhere);
        }
        catch(SQLException ex)
        {
            throw ex;
        }
        
        return nRetValue;
    }
    
    /**
     * This method uses ID generator in DB before inserting.
     *
     * @param ds The record data.
     * @return The number of records inserted.
     * @throws SQLException If any error occurs.
     */
    public int insert(WebData ds)
    throws SQLException
    {
        // Defaults autoPK to true, so the ID generator runs.
        return insert(ds, true);
    }
    
    /**
     * This method may use ID generator in DB before inserting.
     *
     * @param ds The record data.
     * @param autoPK Whether to generate the ID before inserting.
     * @return The number of records inserted.
     * @throws SQLException If any error occurs.
     */
    public int insert(WebData ds, boolean autoPK)
    throws SQLException
    {
        String strTable = ds.getTable();
        int nRetValue = -1;
        
        try
        {
        	if(autoPK)
        	{
        		// Generates ID
            	IDGenerator.generateId(this, ds);
        	}
            
            String strFields = null;
            String strValues = null;
            String strField = null;
            Set<String> keys = ds.singleDataKeys();

            // Checked after ID generation, so a generated key alone is enough to pass.
            if(keys == null || keys.size() == 0)
            {
                throw new SQLException("Record data is expected SQLHelper.insert(WebData).");
            }

            Iterator<String> it = keys.iterator();
            
            while(it.hasNext())
            {
                // Fields and values are built in the same iteration, so the i-th column pairs with
                // the i-th value. Example: {id=1, n=2} gives "insert into t(id, n) values(1, 2)".
                if(strFields == null)
                {
                    strFields = "";
                    strValues = "";
                }
                else
                {
                    strFields = strFields + ", ";
                    strValues = strValues + ", ";
                }
                
                strField = it.next();
                strFields = strFields + strField;
                strValues = strValues + getSQLValue(ds.getSingleData(strField));
            }

            nRetValue = executeUpdate("insert into " + strTable + "(" + strFields + ") values(" +
                strValues + ")");
        }
        catch(SQLException ex)
        {
            throw ex;
        }
        
        return nRetValue;
    }
    
    /**
     * Updates the records matching the sub-where statement of the data.
     *
     * @param ds The record data.
     * @return The number of records updated.
     * @throws SQLException If any error occurs.
     */
    public int update(WebData ds)
    throws SQLException
    {
        String strTable = ds.getTable();
        String strCondition = ds.getSubWhere();
        int nRetValue = -1;
        
        // Checked before the try block. Without a sub-where, update always throws, even when data
        // is present.
        if(strCondition == null || strCondition.trim().length() == 0)
        {
            throw new SQLException("Sub-where statement expected in SQLHelper.update(WebData)!");
        }
        
        try
        {
            String strBody = null;
            String strField = null;
            Set<String> keys = ds.singleDataKeys();
        
            if(keys == null || keys.size() == 0)
            {
                throw new SQLException("Record data to be updated is expected in " +
                    "SQLHelper.update(WebData).");
            }

            Iterator<String> it = keys.iterator();
            while(it.hasNext())
            {
                if(strBody == null)
                {
                    strBody = "";
                }
                else
                {
                    strBody = strBody + ", ";
                }

                strField = it.next();
                // Every single-data key goes into SET. Example: {a=1} with sub-where "id = 3"
                // gives "UPDATE t SET a = 1 WHERE id = 3".
                strBody = strBody + strField + " = " + getSQLValue(ds.getSingleData(strField));
            }

            nRetValue = executeUpdate("UPDATE " + strTable + " SET " + strBody + " WHERE " +
                    strCondition);
        }
        catch(SQLException ex)
        {
            throw ex;
        }
        
        return nRetValue;
    }
    
    public int executeUpdate(String strSql)
    throws SQLException
    {
    	int nRetValue = -1;
    	Statement st = null;
    	
    	try
    	{
	    	st = conn.createStatement();
	        // Returns the JDBC affected-row count, and the statement is closed on both success and
	        // failure.
	        nRetValue = st.executeUpdate(strSql);
    	}
    	catch(SQLException ex)
    	{
    		throw new SQLException(ex.getMessage() + "\n" + strSql);
    	}
    	finally
    	{
    		if(st != null) { try { st.close(); } catch (SQLException e) {} }
    	}
    	
    	return nRetValue;
    }
    
    private void readSingleData(ResultSet sourceData, WebData data)
    throws SQLException
    {
        if(sourceData == null || data == null)
        {
        	
            return;
        }
        
        ResultSetMetaData col = sourceData.getMetaData();
        // Column labels are used rather than names, so SELECT aliases become the keys.
        String[] arrColName = new String[col.getColumnCount()];
        
        for(int i = 0; i < arrColName.length; i++)
        {
            arrColName[i] = col.getColumnLabel(i + 1);
        }

        int j;
        Object objValue = null;
        
        // Only the first row is read; an empty result leaves data untouched.
        if(sourceData.next())
        {
            for(j = 0; j < arrColName.length; j++)
            {
                // DATE, TIME and TIMESTAMP columns are all read as Timestamp. CLOB and BLOB
                // columns come back as JDBC Clob and Blob objects rather than their contents.
                switch(col.getColumnType(j + 1))
                {
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        objValue = sourceData.getTimestamp(arrColName[j]);
                        break;

                    case Types.CLOB:
                        objValue = sourceData.getClob(arrColName[j]);
                        break;
						
					case Types.BLOB:
						objValue = sourceData.getBlob(arrColName[j]);
						break;
						
                    default:
                        objValue = sourceData.getObject(arrColName[j]);
                        break;
                }

                // Keys are lower-cased labels, so two labels that differ only in case overwrite
                // each other.
                data.setSingleData(arrColName[j].toLowerCase(), objValue);
            }
        }
    }
    
    private void readMultipleData(ResultSet sourceData, WebData data)
    throws SQLException
    {
        ResultSetMetaData col = sourceData.getMetaData();
        String[] arrColName = new String[col.getColumnCount()];
        
        for(int i = 0; i < arrColName.length; i++)
        {
            arrColName[i] = col.getColumnLabel(i + 1);
        }

        int j;
        Object objValue = null;
        HashMap<String,Object> row;
        
        while(sourceData.next())
        {
            // A fresh map is made for each row, and rows are appended to data in cursor order.
            row = new HashMap<String,Object>();
            for(j = 0; j < arrColName.length; j++)
            {
                switch(col.getColumnType(j + 1))
                {
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        objValue = sourceData.getTimestamp(arrColName[j]);
                        break;

                    case Types.CLOB:
                        objValue = sourceData.getClob(arrColName[j]);
                        break;
						
					case Types.BLOB:
						objValue = sourceData.getBlob(arrColName[j]);
						break;
						
                    default:
                        objValue = sourceData.getObject(arrColName[j]);
                        break;
                }

                row.put(arrColName[j].toLowerCase(), objValue);
            }
            
            data.addMultipleData(row);
        }
    }
    
    private String getSQLValue(Object obj)
    throws SQLException
    {
        // Null becomes the unquoted SQL keyword null.
        if (obj == null)
        {
            return "null";
        }
        
        String dbName = getDatabaseName();
        
        if(obj instanceof String)
        {
            // Strings pass through LogicUtility.getDataString with the dialect name and are then
            // wrapped in single quotes.
            return "'" + LogicUtility.getDataString((String)obj, getDatabaseName()) + "'";
        }
        else if(obj instanceof Integer)
        {
            return obj.toString();
        }
        else if(obj instanceof Short)
        {
            return obj.toString();
        }
        else if(obj instanceof Byte)
        {
            return obj.toString();
        }
        else if(obj instanceof Long)
        {
            return obj.toString();
        }
        else if(obj instanceof BigDecimal)
        {
            return obj.toString();
        }
        else if(obj instanceof Float || obj instanceof Double)
        {
            // Going through BigDecimal turns 1.0E-5 into 0.000010. A large value such as 1.0E10
            // still prints as 1.0E+10.
            String text = obj.toString();
            
            return new BigDecimal(text).toString();
        }
        else if(obj instanceof Boolean)
        {
            Boolean b = (Boolean)obj;
            
            // Booleans are written as 1 or 0.
            return (b.booleanValue()?"1":"0");
        }
        else if("Oracle".equalsIgnoreCase(dbName))
        {
            return getOracleSQLValue(obj);
        }
        else if("MySQL".equalsIgnoreCase(dbName))
        {
        	return getMySQLValue(obj);
        }
        else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
        {
            return getSQLServerValue(obj);
        }
        else if("ACCESS".equalsIgnoreCase(dbName))
        {
            // ACCESS shares the SQL Server rendering.
            return getSQLServerValue(obj);
        }
        
        throw new SQLException("请在" + getClass().getName() + "中配置" + dbName + "数据库的SQL转换！");
    }
    
    private String getMySQLValue(Object obj)
    throws SQLException
    {
    	// Only java.util.Date and its subclasses are handled here; anything else throws.
    	if(obj instanceof Date) return getDBTimeValue((Date)obj);
    	
		throw new SQLException("An unkown type of field value is encountered.");
    }
    
    private String getOracleSQLValue(Object obj)
    throws SQLException
    {
        if(obj instanceof Date) return getDBTimeValue((Date)obj);
    	
        // A Clob is written as an empty CLOB placeholder; the Clob's own text is not part of this
        // literal.
        if(obj instanceof Clob) return "EMPTY_CLOB()";
        
		throw new SQLException("An unkown type of field value is encountered.");
    }
    
    private String getSQLServerValue(Object obj)
    throws SQLException
    {
        if(obj instanceof Date) return getDBTimeValue((Date)obj);
    	
		throw new SQLException("An unkown type of field value is encountered.");
    }
    
    public String getDBDateValue(Date dt)
    {
    	String dbName = getDatabaseName();
    	
    	return getDBDateValue(dbName, dt);
    }
    
    public static String getDBDateValue(String dbName, Date dt)
    {
        if("Oracle".equalsIgnoreCase(dbName))
        {
            // Oracle receives TO_DATE with a yyyy-mm-dd mask, while other dialects get the same
            // text in quotes.
            return "TO_DATE('" + LogicUtility.getDateAsString(dt) + "', 'yyyy-mm-dd')";
        }
        
        return "'" + LogicUtility.getDateAsString(dt) + "'";
    }
    
    public String getDBTimeValue(Date dt)
    {
    	String dbName = getDatabaseName();
    	
    	return getDBTimeValue(dbName, dt);
    }
    
    public static String getDBTimeValue(String dbName, Date dt)
    {
        if("Oracle".equalsIgnoreCase(dbName))
        {
            // Same rule as getDBDateValue, but the Oracle mask also covers hours, minutes and
            // seconds on a 24-hour clock.
            return "TO_DATE('" + LogicUtility.getTimeAsString(dt) +
                   "', 'yyyy-mm-dd hh24:mi:ss')";
        }
        
        return "'" + LogicUtility.getTimeAsString(dt) + "'";
    }
    
    public String formatDateField(String fieldName)
    {
    	String dbName = getDatabaseName();
    	
    	return formatDateField(dbName, fieldName);
    }
    
    public static String formatDateField(String dbName, String fieldName)
    {
        // Defaults to the YYYY_MM_DD style.
        return formatDateField(dbName, fieldName, YYYY_MM_DD);
    }
    
    public static String formatDateField(String dbName, String fieldName, int style)
    {
    	switch(style)
    	{
    	case YYYY_MM://1
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'yyyy-MM')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%Y-%m')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			// SQL Server style 23 yields yyyy-mm-dd, and varchar(7) truncates it to yyyy-mm.
    			return "CONVERT(varchar(7), " + fieldName + ", 23)";
    		}
    		
    		// ACCESS and unknown dialects break out here and get the bare field name.
    		break;
    	case MM_DD://2
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'MM-dd')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%m-%d')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			// Style 110 yields mm-dd-yyyy, and varchar(5) keeps mm-dd.
    			return "CONVERT(varchar(5), " + fieldName + ", 110)";
    		}
    		
    		break;
    	case YYYY_MM_DD://3
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'yyyy-MM-dd')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%Y-%m-%d')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			return "CONVERT(varchar(10), " + fieldName + ", 23)";
    		}
    		
    		break;
    	case HH24_MI://4
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'hh24:mi')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%H:%i')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			// Style 24 yields hh:mi:ss, and varchar(5) keeps hh:mi.
    			return "CONVERT(varchar(5), " + fieldName + ", 24)";
    		}
    		
    		break;
    	case HH24_MI_SS://5
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'hh24:mi:ss')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%H:%i:%s')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			return "CONVERT(varchar(8), " + fieldName + ", 24)";
    		}
    		
    		break;
    	case YYYY_MM_DD_HH24_MI://6
    		if("Oracle".equalsIgnoreCase(dbName))
    		{
    			return "TO_CHAR(" + fieldName + ", 'yyyy-MM-dd hh24:mi')";
    		}
    		else if("MySQL".equalsIgnoreCase(dbName))
    		{
    			return "DATE_FORMAT(" + fieldName + ", '%Y-%m-%d %H:%i')";
    		}
    		else if("Microsoft SQL Server".equalsIgnoreCase(dbName))
    		{
    			// Style 20 yields yyyy-mm-dd hh:mi:ss, and varchar(16) drops the seconds.
    			return "CONVERT(varchar(16), " + fieldName + ", 20)";
    		}
    		
    		break;
    	}
    	
    	// Reached for an unknown style or an unmatched dialect; the field name is returned
    	// unformatted.
    	return fieldName;
    }
}
