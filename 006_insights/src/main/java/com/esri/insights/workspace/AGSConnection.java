/*
 * Wraps a JDBC connection to PostgreSQL, kept in the inherited internalConnection field, and
 * delegates every call to it. Statements made through prepareStatement and createStatement get the
 * configured query timeout. The class also adds PostgreSQL-specific helpers for COPY, text arrays
 * and where-clause checks through the Esri Postgres dialect.
 */
package com.esri.insights.workspace;

import com.esri.insights.AGSConnectionBase;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.sds.postgres.stgeom.EsriPostgresDialect;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class AGSConnection extends AGSConnectionBase {
    /**
     * Read once when the class loads and unboxed from the settings value. JDBC treats it as
     * seconds, with zero meaning no limit.
     */
    private static final int QUERY_TIMEOUT  = (Integer) ConfigManager.getSetting(Settings.DATABASE_TIMEOUT);

    public AGSConnection(java.sql.Connection connection) {
        internalConnection = connection;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Setting the timeout here spares callers from doing it. A statement made directly on
        // getInternalConnection does not get it.
        PreparedStatement ps = internalConnection.prepareStatement(sql);
        ps.setQueryTimeout(QUERY_TIMEOUT);
        return ps;
    }

    @Override
    public Statement createStatement() throws SQLException {
        Statement s = internalConnection.createStatement();
        s.setQueryTimeout(QUERY_TIMEOUT);
        return s;
    }


    public CopyManager createCopyManager() throws SQLException {
        // unwrap throws SQLException when the wrapped connection neither is nor wraps a PostgreSQL
        // driver connection.
        return new CopyManager(internalConnection.unwrap(BaseConnection.class));
    }

    public String validateSqlWhereClause(String where) throws SQLException {
        EsriPostgresDialect esriPostgresDialect = new EsriPostgresDialect();
        return esriPostgresDialect.validateSqlWhereClause(internalConnection, where);
    }

    @Override
    public void close() {
        try {
            internalConnection.close();
        } catch (SQLException e){
            // close() is declared without checked exceptions, so the SQLException is rethrown
            // unchecked.
            throw Throwables.propagate(e);
        }
    }

    public void setAutocommit( boolean flag) throws SQLException {
        internalConnection.setAutoCommit(flag);
    }

    public Array createStringArrayOf(List<String> values) throws SQLException {
        // Builds a SQL array of PostgreSQL type text from the list, in list order.
        return internalConnection.createArrayOf("text", Iterables.toArray(values, String.class));
    }
    public java.sql.Connection getInternalConnection() {
        return internalConnection;
    }
}
