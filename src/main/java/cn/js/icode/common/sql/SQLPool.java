/*
 * Creates and caches one Druid data source per alias, built from every configuration key under the
 * alias's prefix, and hands out connections from it.
 */
package cn.js.icode.common.sql;

import cn.js.icode.common.config.Config;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * 数据库连接池，每个数据源（alias）一个池，由参数 [alias].druid.* 配置。
 */
public final class SQLPool
{
    private static Map<String, DataSource> pools = new HashMap<String, DataSource>();
    
    public static Connection getConnection(String alias)
    throws SQLException
    {
    	return getDataSource(alias).getConnection();
    }
    
    private static synchronized DataSource getDataSource(String alias)
    throws SQLException
    {
    	// The method is synchronized, so concurrent first requests for an alias build only one
    	// pool.
    	DataSource ds = pools.get(alias);
    	if(ds != null) return ds;
    	
    	String prefix = alias + ".druid.";
    	if(Config.getProperty(prefix + "url") == null)
    	{
    		throw new SQLException("Please config {" + prefix + "url} in application.properties");
    	}
    	
    	Properties props = new Properties();
    	Enumeration<String> keys = Config.keys();
    	while(keys.hasMoreElements())
    	{
    		String key = keys.nextElement();
    		if(key.startsWith(prefix))
    		{
    			// The prefix is stripped before a key is passed to Druid, for example
    			// "main.druid.url" becomes "url".
    			props.put(key.substring(prefix.length()), Config.getProperty(key));
    		}
    	}
    	
    	try
    	{
    		ds = DruidDataSourceFactory.createDataSource(props);
    	}
    	catch(Exception ex)
    	{
    		// Factory failures surface as SQLException.
    		throw new SQLException(ex.getMessage(), ex);
    	}
    	// A pool is cached only after it was created, so a failed alias is tried again on the next
    	// call.
    	pools.put(alias, ds);
    	
    	return ds;
    }
}
