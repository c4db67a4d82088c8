/*
 * Abstract workspace connection that exposes its underlying JDBC connection through a public
 * field.
 */
package com.esri.insights;

import com.esri.insights.workspace.Connection;

public abstract class AGSConnectionBase implements Connection, AutoCloseable {
    public java.sql.Connection internalConnection;
}
