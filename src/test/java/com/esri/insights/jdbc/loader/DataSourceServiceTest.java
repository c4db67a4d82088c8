/*
 * Tests DataSourceService.createDataSource against a local PostgreSQL. Each test builds its own
 * pool from a new driver instance, login properties and a last argument of 1, which the timeout
 * test treats as seconds. The three tests cover a statement cancelled by the timeout, a failed
 * login at pool creation, and a pool that refuses connections once closed.
 */
package com.esri.insights.jdbc.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * A pool made by DataSourceService from a driver instance, as a registered database type gets it:
 * its statements carry the query timeout, a refused login reaches the caller as the driver's
 * SQLException, and closing it (as an expired or unregistered type's pool is) closes the pool.
 */
public class DataSourceServiceTest {

    private static final String URL = "jdbc:postgresql://localhost:" + System.getProperty("insights.pg.port", "5432") + "/insights";

    /**
     * Builds login properties: the user is always insights and only the password varies, so a
     * wrong password can be tested.
     */
    private static Properties login(String password) {
        Properties properties = new Properties();
        properties.put("user", "insights");
        properties.put("password", password);
        return properties;
    }

    @Test
    public void statementsStopAtTheQueryTimeout() throws Exception {
        try (HikariDataSource dataSource = DataSourceService.createDataSource(new org.postgresql.Driver(), URL, login("insights"), 1);
             Connection connection = dataSource.getConnection()) {
            // This first round trip, 41 + 1 = 42, shows the pooled connection works before the
            // timeout case runs.
            try (PreparedStatement statement = connection.prepareStatement("SELECT ?::int + 1")) {
                statement.setInt(1, 41);
                try (ResultSet rs = statement.executeQuery()) {
                    rs.next();
                    assertEquals(42, rs.getInt(1));
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("SELECT pg_sleep(5)")) {
                statement.executeQuery();
                fail("the query should have been cancelled after 1 second");
            } catch (SQLException e) {
                // 57014 is PostgreSQL's query_canceled state. A 5-second sleep against a 1-second
                // timeout must end with it.
                assertEquals("57014", e.getSQLState());
            }
        }
    }

    @Test
    public void refusedLoginIsTheDriversSQLException() {
        try {
            // The failure is expected from createDataSource itself, so the pool must connect while
            // it is being built.
            DataSourceService.createDataSource(new org.postgresql.Driver(), URL, login("wrong-password"), 1);
            fail("a refused login must fail");
        } catch (SQLException e) {
            // 28P01 is PostgreSQL's invalid_password state, and it must reach the caller
            // unchanged.
            assertEquals("28P01", e.getSQLState());
        }
    }

    @Test
    public void closingThePoolEndsItsConnections() throws Exception {
        HikariDataSource dataSource = DataSourceService.createDataSource(new org.postgresql.Driver(), URL, login("insights"), 1);
        dataSource.close();
        // Getting a connection from the closed pool must throw SQLException. The
        // try-with-resources only closes a connection if the pool wrongly hands one out.
        try (Connection connection = dataSource.getConnection()) {
            fail("a closed pool must hand out no connection");
        } catch (SQLException expected) {
            // the pool is closed
        }
    }
}
