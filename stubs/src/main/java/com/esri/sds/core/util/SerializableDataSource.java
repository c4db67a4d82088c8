// Stand-in for the application-server host's SerializableDataSource, written for this project: a
// tomcat-jdbc connection pool built from a JDBC connection description ({"url", "driverClassName",
// "username", "password"}; the driver is PostgreSQL's when none is named).
package com.esri.sds.core.util;

import java.io.Serializable;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class SerializableDataSource extends DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    public SerializableDataSource(org.json.JSONObject connection) {
        super(toPoolProperties(connection));
    }

    private static PoolProperties toPoolProperties(org.json.JSONObject connection) {
        PoolProperties properties = new PoolProperties();
        properties.setUrl(connection.getString("url"));
        properties.setDriverClassName(connection.optString("driverClassName", "org.postgresql.Driver"));
        properties.setUsername(connection.optString("username", null));
        properties.setPassword(connection.optString("password", null));
        return properties;
    }
}
