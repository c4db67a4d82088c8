/*
 * Test helpers for the PostgreSQL tests. One builds a connector from fixed local settings plus a
 * given port. One wraps a connector in a store that returns it for every id and as the fallback.
 * One copies a result set into lists of rows.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.ConnectorStore;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ServiceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connector that PostgreSQLConnectorFactory makes for the local test database (localhost,
 * database, user and password insights), a connector store that hands it out for every id, and the
 * rows of a query.
 */
public final class LocalPostgreSQL {

    private LocalPostgreSQL() {
    }

    public static Connector<?> connector(String id, String port, ServiceBundle services) {
        Map<String, String> settings = new HashMap<>();
        settings.put(Settings.SERVER_NAME.key(), "localhost");
        settings.put(Settings.PORT_NUMBER.key(), port);
        settings.put(Settings.DATEBASE_NAME.key(), "insights");
        settings.put(Settings.USERNAME.key(), "insights");
        settings.put(Settings.PASSWORD.key(), "insights");
        // The connector is built by the real PostgreSQLConnectorFactory, so tests exercise the
        // same connector the program uses, only pointed at localhost.
        return new PostgreSQLConnectorFactory().create(id, settings, services);
    }

    public static ConnectorStore store(Connector<?> connector) {
        // Both methods ignore their input and return the one captured connector, so any connector
        // id in a tool chain reaches it.
        return new ConnectorStore() {
            @Override
            public Connector create(String id) {
                return connector;
            }

            @Override
            public Connector fallback() {
                return connector;
            }
        };
    }

    /**
     * Consumes the result set up to its end but does not close it; the caller owns closing it.
     */
    public static List<List<Object>> rows(ResultSet rs) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            // JDBC columns are numbered from 1, so each inner list keeps the select's column
            // order, and SQL NULL comes back as null.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.add(rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
