/*
 * Runs SQL against connections borrowed from a DataSource and turns failures into
 * InsightsExceptions. Each query and execute method opens a connection and a statement with
 * try-with-resources, binds positional parameters through setParameter, runs the statement and
 * closes everything before returning. A QueryTracer is created before each call, so trace logging
 * can report a sequence number and elapsed time. Any SQLException is logged with its SQL and
 * mapped by the subclass's handleException, with QueryException as the fallback. Subclasses also
 * supply the logger and the fetch sizes for normal and streaming reads.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.google.common.base.Stopwatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/*
 Runs specific query on SQL database and returns result. Also captures common exceptions and translates to the specific
 own exception class.
 */
public abstract class SQLRunner {
    /**
     * Every call takes a fresh connection from here and closes it before returning, so no
     * connection is held between calls.
     */
    protected final DataSource datasource;

    public SQLRunner(DataSource datasource) {
        this.datasource = datasource;
    }

    /**
     * A null fetch size leaves the driver default in place; executeUpdate and executeBatch never
     * call this.
     */
    private static void setFetchSize(Statement preparedStatement, Integer fetchSize) throws SQLException {
        if (fetchSize != null) {
            preparedStatement.setFetchSize(fetchSize);
        }
    }

    /**
     * Only a String query is accepted here; any other object, null included, throws
     * UnsupportedOperationException unless a subclass overrides this.
     */
    public String getQueryAsString(Object query) {
        if (query instanceof String) {
            return query.toString();
        } else {
            throw new UnsupportedOperationException("Need override this method or invalid query object");
        }
    }

    public abstract Logger getLogger();

    /**
     * ind is the 1-based JDBC position, which is why callers pass list index plus one. A Geometry
     * is bound as its WKB bytes; anything else, null included, goes to setObject unchanged.
     */
    protected void setParameter(int ind, PreparedStatement preparedStatement, Object param) throws SQLException {
        if (param instanceof String) {
            preparedStatement.setString(ind, (String) param);
        } else if (param instanceof Geometry) {
            byte[] bytes = GeometryWkbUtils.toWkbGeometry((Geometry) param);
            preparedStatement.setObject(ind, bytes);
        } else {
            preparedStatement.setObject(ind, param);
        }
    }

    /**
     * The SQL is logged with the exception before mapping. A null from the subclass mapping means
     * there is no specific translation, so the SQLException is wrapped in QueryException. The
     * exception is returned rather than thrown so callers can write throw handleException(...).
     */
    private InsightsException handleException(SQLException exception, String sql) {
        getLogger().error("Query failed: {}", sql, exception);
        InsightsException insightsException = handleException(exception);
        if (insightsException == null) {
            return new QueryException(exception);
        } else {
            return insightsException;
        }
    }

    protected abstract InsightsException handleException(SQLException exception);

    /**
     * The transformer runs while the result set and connection are still open, so it must read
     * everything it needs before returning. The trace is logged before the transformer runs, so
     * the reported time covers execution but not reading rows.
     */
    public <T> T query(String sql, ResultSetTransformer<T> transformer) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 Statement stmt = connection.createStatement()) {
                setFetchSize(stmt, getFetchSize());
                try (ResultSet resultSet = stmt.executeQuery(sql)) {
                    queryTrace.log(sql);
                    return transformer.get(resultSet);
                }
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    /**
     * This overload calls size() on statementParameters directly, so a list is required; an empty
     * list runs the SQL with no bindings.
     */
    public <T> T query(String sql, List<Object> statementParameters, ResultSetTransformer<T> transformer) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                setFetchSize(preparedStatement, getFetchSize());
                // set parameters:
                for (int ind = 0; ind < statementParameters.size(); ind++) {
                    setParameter(ind + 1, preparedStatement, statementParameters.get(ind));
                }
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    queryTrace.log(sql, statementParameters);
                    return transformer.get(resultSet);
                }
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    public boolean execute(String sql, List<Object> statementParameters) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                setFetchSize(preparedStatement, getFetchSize());
                // set parameters:
                for (int ind = 0; ind < statementParameters.size(); ind++) {
                    setParameter(ind + 1, preparedStatement, statementParameters.get(ind));
                }
                // True means the first result is a ResultSet, false an update count or no result;
                // that result is dropped when the statement closes.
                boolean execute = preparedStatement.execute();
                queryTrace.log(sql, statementParameters);
                return execute;
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    public boolean execute(String sql) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 Statement stmt = connection.createStatement()) {
                setFetchSize(stmt, getFetchSize());
                boolean execute = stmt.execute(sql);
                queryTrace.log(sql);
                return execute;
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    /**
     * Each inner list fills one batch row, and all rows are sent in a single executeBatch on one
     * prepared statement. The per-row update counts are discarded, and the trace logs the SQL
     * without parameters. An empty iterable runs executeBatch with nothing added.
     */
    public void executeBatch(String sql, Iterable<? extends List<? extends Object>> statementParameters) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                for (List<? extends Object> statementParam : statementParameters) {
                    // set parameters:
                    for (int ind = 0; ind < statementParam.size(); ind++) {
                        setParameter(ind + 1, preparedStatement, statementParam.get(ind));
                    }
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                queryTrace.log(sql);
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    public int executeUpdate(String sql) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 Statement stmt = connection.createStatement()) {
                // The returned count is the number of rows the driver reports as affected.
                int execute = stmt.executeUpdate(sql);
                queryTrace.log(sql);
                return execute;
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    public void queryStream(String sql, Consumer<Object[]> rowConsumer) {
        // Passing null parameters is accepted here because queryStream skips binding when the list
        // is null.
        queryStream(sql, null, rowConsumer);
    }

    /**
     * Rows reach the consumer one at a time instead of being collected. KeepConnectionAlive is
     * declared between the connection and the statement, so resources close in reverse order:
     * statement, then keep-alive, then connection.
     */
    public void queryStream(String sql, List<Object> statementParameters, Consumer<Object[]> rowConsumer) {
        QueryTracer queryTrace = new QueryTracer(getLogger());
        try {
            try (Connection connection = datasource.getConnection();
                 KeepConnectionAlive keepAlive = new KeepConnectionAlive(connection);
                 PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                keepAlive.start();
                // set parameters:
                if (statementParameters != null) {
                    for (int ind = 0; ind < statementParameters.size(); ind++) {
                        setParameter(ind + 1, preparedStatement, statementParameters.get(ind));
                    }
                }
                // A timeout of 0 means no limit in JDBC, because reading a whole table can run
                // long.
                preparedStatement.setQueryTimeout(0);
                // The original auto-commit value is saved so the finally block restores it, even
                // when reading or the consumer throws, before the connection goes back to the
                // datasource.
                boolean autoCommit = connection.getAutoCommit();
                setFetchSize(preparedStatement, getStreamingFetchSize());
                getLogger().trace("Query [{}] all data: {}", queryTrace.querySeq, sql);
                try {
                    // Auto-commit is switched off so the read runs inside one transaction, which
                    // lets a driver fetch rows in chunks of the streaming fetch size instead of
                    // loading them all at once.
                    connection.setAutoCommit(false);
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        ResultSetMetaData metaData = resultSet.getMetaData();
                        int columnCount = metaData.getColumnCount();
                        while (resultSet.next()) {
                            // copy the current row
                            Object[] object = new Object[columnCount];
                            for (int i = 0; i < columnCount; i++) {
                                object[i] = resultSet.getObject(i + 1);
                            }
                            rowConsumer.accept(object);
                        }
                        // Logged after the last row, so the reported time includes the consumer's
                        // work for every row.
                        queryTrace.log(sql);
                    }
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            }
        } catch (SQLException e) {
            throw handleException(e, sql);
        }
    }

    /**
     * Null keeps the driver default; see setFetchSize.
     */
    protected abstract Integer getStreamingFetchSize();

    protected abstract Integer getFetchSize();

    // Tracks the sequential number of the current query and logs how much time each query took
    private static class QueryTracer {
        /**
         * Shared by every tracer across threads, so sequence numbers are global rather than per
         * runner.
         */
        private static final AtomicInteger QUERY_COUNTER = new AtomicInteger(0);
        private static final int MAX_QUERY_COUNTER = 999;
        private final Logger log;
        private Stopwatch stopwatch;
        /**
         * Stays -1, with the stopwatch left null, when trace logging is off at construction.
         */
        private int querySeq = -1;

        /**
         * The stopwatch starts and a number is taken only if trace is enabled, so a disabled
         * logger costs nothing more.
         */
        QueryTracer(Logger log) {
            this.log = log;
            if (logEnabled()) {
                stopwatch = Stopwatch.createStarted();
                querySeq = nextQuerySeq();
                log.trace("Query [{}] started", querySeq);
            }
        }

        /**
         * Numbers run from 1 upward. When the increment reaches 999, the counter is reset to 0 but
         * 999 is still returned, so the next query gets 1 again.
         */
        private static int nextQuerySeq() {
            int seq = QUERY_COUNTER.incrementAndGet();
            if (seq >= MAX_QUERY_COUNTER) {
                QUERY_COUNTER.set(0);
            }
            return seq;
        }

        private boolean logEnabled() {
            return log.isTraceEnabled();
        }

        public void log(String sql) {
            log(sql, null);
        }

        /**
         * Geometries are rendered as WKT and other values with String.valueOf, so a null parameter
         * prints as "null". A null or empty list gives the shorter message without a Parameters
         * part.
         */
        public void log(String sql, @Nullable List<Object> statementParameters) {
            if (logEnabled()) {
                List<String> stringParams = new ArrayList<>();
                if (statementParameters != null) {
                    // i follows the 1-based JDBC positions, so the list is read at i - 1.
                    for (int i = 1; i <= statementParameters.size(); i++) {
                        Object p = statementParameters.get(i - 1);
                        stringParams.add(p instanceof Geometry ? GeometryWktUtils.toWkt((Geometry) p) : String.valueOf(p));
                    }
                }

                if (stringParams.isEmpty()) {
                    log.trace("Query [{}] took {}: {}", querySeq, stopwatch.toString(), sql);
                } else {
                    log.trace("Query [{}] took {}: {} Parameters: {}", querySeq, stopwatch.toString(), sql, stringParams);
                }
            }
        }
    }

    @FunctionalInterface
    public interface ResultSetTransformer<T> {
        /**
         * Declaring SQLException lets a read failure inside the transformer reach the runner's
         * catch block and handleException.
         */
        T get(ResultSet resultSet) throws SQLException;
    }
}
