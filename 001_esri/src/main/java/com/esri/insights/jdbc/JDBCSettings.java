package com.esri.insights.jdbc;

import java.util.HashMap;
import java.util.Map;

/**
 * JDBC connection parameters.
 */
public final class JDBCSettings
{
	private static final Map<String, String> COMMON_SETTINGS = new HashMap<>();

	static
	{
		// With no initial or minimum idle connections, the pool can shrink to none when unused.
		COMMON_SETTINGS.put("initialSize", "0");
		COMMON_SETTINGS.put("minIdle", "0");
		// check idle connections every 10 seconds
		COMMON_SETTINGS.put("timeBetweenEvictionRunsMillis", "10000");
		// minimum idle time in milliseconds before a connection may be evicted
		COMMON_SETTINGS.put("minEvictableIdleTimeMillis", "" + (2 * 10000));
		// Each connection is validated before it is handed out.
		COMMON_SETTINGS.put("testOnBorrow", "true");
		COMMON_SETTINGS.put("factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");
	}

	private JDBCSettings()
	{
		// no construction
	}

	/**
	 * Returns the shared map itself, so changes made through it are seen by every later caller.
	 */
	public static Map<String, String> commonJDBCSettings()
	{
		return COMMON_SETTINGS;
	}
}
