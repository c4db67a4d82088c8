/*
 * Runs SQL through a DataSource and wraps the JDBC boilerplate around it. Each public method opens
 * its own connection and statement in try-with-resources and binds parameters through
 * setParameter. It registers statement cancellation with the CancellationService, times and logs
 * the call through a per-call QueryTracer, and converts any SQLException via handleSQLException.
 * Subclasses supply the logger, the fetch sizes, the keep-alive SQL and the database-specific
 * exception mapping. queryStream is the long-running path: it disables the timeout and
 * auto-commit, applies the streaming fetch size, and hands each row to a consumer as an Object[].
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.google.common.base.Stopwatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * A DB helper.
 */
public abstract class SQLRunner {
    /**
     * Every call takes a fresh connection from this source and closes it before returning, so no
     * connection or transaction state survives between calls.
     */
    protected final DataSource datasource;

    public SQLRunner(DataSource dataSource) {
        this.datasource = dataSource;
    }

    /**
     * Opens a connection only to read its current schema; failures go through
     * InsightsException.propagate rather than handleSQLException, so the subclass mapping does not
     * apply here.
     */
    public String getSchema() {
        try (Connection conn = datasource.getConnection()) {
            return (conn.getSchema());
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * A null fetch size leaves the driver default untouched, which lets the subclass getters opt
     * out by returning null.
     */
    private static void setFetchSize(Statement stmt, Integer fetchSize) throws SQLException {
        if (fetchSize != null) {
            stmt.setFetchSize(fetchSize);
        }
    }

    public abstract Logger getLogger();

    /**
     * Binds one 1-based parameter: Strings use setString, Geometry values are serialized to WKB
     * and bound as bytes, and everything else, null included, goes to setObject. Subclasses can
     * override this to change the type mapping for every method that binds parameters.
     */
    protected void setParameter(int i, PreparedStatement statement, Object o) throws SQLException {
        if (o instanceof String) {
            statement.setString(i, (String) o);
        } else if (o instanceof Geometry) {
            byte[] bytes = GeometryWkbUtils.toWkbGeometry((Geometry) o);
            statement.setBytes(i, bytes);
        } else {
            statement.setObject(i, o);
        }
    }

    /**
     * The subclass gets the first chance to map the error; a null result means it has no specific
     * mapping, and the generic QueryException then wraps the original error.
     */
    private InsightsException handleSQLException(SQLException ex) {
        InsightsException insightsException = handleException(ex);
        if (insightsException == null) {
            return new QueryException(ex);
        } else {
            return insightsException;
        }
    }

    /**
     * Implementations return a specific InsightsException for errors they recognise, or null to
     * fall back to QueryException.
     */
    protected abstract InsightsException handleException(SQLException ex);

    /**
     * Only String queries are handled here; subclasses that accept other query objects must
     * override this, or callers get UnsupportedOperationException.
     */
    public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        if (querySpec instanceof String) {
            return query((String) querySpec, resultSetTransformer, cancellationService);
        } else {
            throw new UnsupportedOperationException("Need override this method or invalid query object");
        }
    }

    /**
     * The transformer runs while the connection and result set are still open and must read
     * everything it needs inside get, because both are closed as soon as it returns.
     */
    public <T> T query(String query, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             Statement stmt = connection.createStatement()) {
            setFetchSize(stmt, getFetchSize());

            // Subscribing before execution lets a cancel request interrupt a statement that is
            // still running on the server.
            cancellationService.subscribe(stmt::cancel);

            try (ResultSet resultSet = stmt.executeQuery(query)) {
                cancellationService.subscribe(resultSet::close);
                queryTracer.log(query);
                return resultSetTransformer.get(resultSet);
            }
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(query, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Binds list element 0 to placeholder 1 and so on, so parameters must be non-null and in
     * placeholder order. Unlike the plain-string overload, this form does not register result-set
     * closing with the cancellation service.
     */
    public <T> T query(String query, List<Object> parameters, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {

            setFetchSize(statement, getFetchSize());

            cancellationService.subscribe(statement::cancel);

            for (int i = 0; i < parameters.size(); i++) {
                setParameter(i + 1, statement, parameters.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                queryTracer.log(query, parameters);
                return resultSetTransformer.get(resultSet);
            }
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(query, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Runs a parameterized statement and discards any result; the trace line is written only after
     * execute succeeds.
     */
    public void execute(String query, List<Object> parameters, CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            cancellationService.subscribe(statement::cancel);

            setFetchSize(statement, getFetchSize());

            for (int i = 0; i < parameters.size(); i++) {
                setParameter(i + 1, statement, parameters.get(i));
            }
            statement.execute();
            queryTracer.log(query, parameters);
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(query, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Defaults to logging failures at error level and keeping the statement's default timeout.
     */
    public void execute(String sql, CancellationService cancellationService) {
        execute(sql, cancellationService, true, false);
    }

    public void execute(String sql, CancellationService cancellationService, boolean logFailed) {
        execute(sql, cancellationService, logFailed, false);
    }

    /**
     * With noTimeout the query timeout is set to 0, which JDBC treats as no limit. logFailed false
     * only downgrades the failure log to trace when trace is enabled; otherwise QueryTracer still
     * logs at error level.
     */
    public void execute(String sql, CancellationService cancellationService, boolean logFailed, boolean noTimeout) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             Statement stmt = connection.createStatement()) {
            if (noTimeout) {
                stmt.setQueryTimeout(0);
            }
            cancellationService.subscribe(stmt::cancel);
            setFetchSize(stmt, getFetchSize());
            stmt.execute(sql);
            queryTracer.log(sql);
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(sql, e, logFailed);
            throw handleSQLException(e);
        }
    }

    /**
     * Each element the iterator yields is one row of parameters, added with addBatch and sent
     * together in one executeBatch call. The iterator is consumed fully before anything runs. No
     * fetch size is set here, and the trace line omits the parameters.
     */
    public void executeBatch(String query,
                             Iterator<? extends List<? extends Object>> parametersList,
                             CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            cancellationService.subscribe(statement::cancel);
            while (parametersList.hasNext()) {
                List<? extends Object> parameters = parametersList.next();
                for (int i = 0; i < parameters.size(); i++) {
                    setParameter(i + 1, statement, parameters.get(i));
                }
                statement.addBatch();
            }
            statement.executeBatch();
            queryTracer.log(query);
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(query, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Returns the driver's update count from executeUpdate.
     */
    public int executeUpdate(String sql, CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             Statement stmt = connection.createStatement()) {
            cancellationService.subscribe(stmt::cancel);
            int result = stmt.executeUpdate(sql);
            queryTracer.log(sql);
            return result;
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(sql, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Same as the plain form but binds parameters first, and the parameter list is included in the
     * trace line.
     */
    public int executeUpdate(String sql, List<Object> parameters, CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            cancellationService.subscribe(stmt::cancel);
            for (int i = 0; i < parameters.size(); i++) {
                setParameter(i + 1, stmt, parameters.get(i));
            }
            int result = stmt.executeUpdate();
            queryTracer.log(sql, parameters);
            return result;
        } catch (SQLException e) {
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            queryTracer.failed(sql, e);
            throw handleSQLException(e);
        }
    }

    /**
     * Reads one value from the result set's current row; queryStream calls one extractor per
     * output column on each row.
     */
    @FunctionalInterface
    public interface ResultExtractor {
        Object extract(ResultSet rs) throws SQLException;

        /**
         * Column numbers are 1-based, so createDefault(1) returns the first column through
         * getObject.
         */
        static ResultExtractor createDefault(int col) {
            return rs -> rs.getObject(col);
        }

        /**
         * Returns a one-element array whose extractor reads the column as bytes and passes them,
         * null for SQL NULL, to the transformer, giving rows of width one.
         */
        static <T> ResultExtractor[] bytes(int columnIndex, Function<byte[], T> transformer) {
            return new ResultExtractor[]{rs -> transformer.apply(rs.getBytes(columnIndex))};
        }
    }

    /**
     * Runs once after the query executes and may inspect the result set's metadata; the length of
     * the returned array fixes the width of every row passed to the consumer.
     */
    @FunctionalInterface
    public interface ResultExtractorsConstructor {
        ResultExtractor[] construct(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    public interface ResultSetTransformer<T> {
        T get(ResultSet rs) throws SQLException;
    }

    /**
     * Passes null parameters, which queryStream skips when binding.
     */
    public void queryStream(String query, ResultExtractorsConstructor extractorsCtor, Consumer<Object[]> rowConsumer,
                            CancellationService cancellationService) {
        queryStream(query, null, extractorsCtor, rowConsumer, cancellationService);
    }

    /**
     * Resources close in reverse order: statement first, then the keep-alive helper, then the
     * connection, so the helper stops before its connection closes. A null extractorsCtor means
     * one getObject extractor per result column.
     */
    public void queryStream(String query, List<Object> parameters, ResultExtractorsConstructor extractorsCtor, Consumer<Object[]> action,
                            CancellationService cancellationService) {
        QueryTracer queryTracer = new QueryTracer(getLogger());
        try (Connection connection = datasource.getConnection();
             KeepConnectionAlive keepConnectionAlive = new KeepConnectionAlive(connection, getKeepAliveSQL());
             PreparedStatement stmt = connection.prepareStatement(query)) {

            keepConnectionAlive.start();
            cancellationService.subscribe(stmt::cancel);

            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    setParameter(i + 1, stmt, parameters.get(i));
                }
            }

            // A full streaming read can outlast any normal timeout, so the limit is removed for
            // this statement only.
            stmt.setQueryTimeout(0); // Disable timeout

            // The original auto-commit value is saved here and restored in the finally block after
            // the read; failures to change it are ignored by trySettingAutoCommit.
            boolean autoCommit = connection.getAutoCommit();
            trySettingAutoCommit(connection, false);

            setFetchSize(stmt, getStreamingFetchSize());

            // querySeq stays -1 when trace is off, but the message is then suppressed anyway.
            getLogger().trace("Query [{}] all data: {}", queryTracer.querySeq, query);
            try (ResultSet resultSet = stmt.executeQuery()) {
                cancellationService.subscribe(resultSet::close);
                int columnCount = resultSet.getMetaData().getColumnCount();
                // Example: with three columns and no constructor, the extractors read columns 1, 2
                // and 3 via getObject.
                ResultExtractor[] extractors = extractorsCtor != null ?
                        extractorsCtor.construct(resultSet) : IntStream.range(0, columnCount).mapToObj(i -> ResultExtractor.createDefault(i + 1)).toArray(ResultExtractor[]::new);
                while (resultSet.next()) {
                    // A new array is allocated per row, so the consumer may keep the rows it
                    // receives.
                    Object[] row = new Object[extractors.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = extractors[i].extract(resultSet);
                    }
                    action.accept(row);
                }
                queryTracer.log(query);
            } finally {
                trySettingAutoCommit(connection, autoCommit);
            }
        } catch (SQLException e) {
            // Streaming failures skip QueryTracer.failed, so unlike the other methods nothing is
            // logged here before the exception is converted.
            cancellationService.throwIfCancelled(); // report cancellation rather than the SQL error
            throw handleSQLException(e);
        }
    }

    /**
     * Best effort only: an exception from setAutoCommit is swallowed so it cannot mask the query's
     * own outcome.
     */
    private static void trySettingAutoCommit(Connection connection, boolean autoCommit) {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            // ignore
        }
    }

    /**
     * Fetch size used only by queryStream; null leaves the driver default.
     */
    protected abstract Integer getStreamingFetchSize();

    /**
     * Fetch size used by query and by the String-based execute overloads; null leaves the driver
     * default.
     */
    protected abstract Integer getFetchSize();

    /**
     * SQL handed to KeepConnectionAlive for the duration of a streaming read.
     */
    protected abstract String getKeepAliveSQL();

    /**
     * Created once per call; the stopwatch and sequence number are set only if trace was enabled
     * at construction time.
     */
    private static class QueryTracer {
        private final static AtomicInteger QUERY_COUNTER = new AtomicInteger(0);
        private final static int MAX_QUERY_COUNTER = 999;
        private final Logger log;
        private Stopwatch stopwatch;
        private int querySeq = -1;

        QueryTracer(Logger logger) {
            this.log = logger;
            if (traceAndTimingEnabled()) {
                this.stopwatch = Stopwatch.createStarted();
                this.querySeq = nextQuerySeq();
                log.trace("Query [{}] started", querySeq);
            }
        }

        /**
         * The shared counter wraps around: the call that reaches 999 returns 999 and resets the
         * counter to 0, so the next call returns 1, and sequence numbers cycle from 1 to 999.
         */
        private static int nextQuerySeq() {
            int c = QUERY_COUNTER.incrementAndGet();
            if (c >= MAX_QUERY_COUNTER) {
                QUERY_COUNTER.set(0);
            }
            return c;
        }

        private boolean traceAndTimingEnabled() {
            return log.isTraceEnabled();
        }

        public void log(String sql) {
            log(sql, null);
        }

        /**
         * Geometry parameters are written as WKT and all others through String.valueOf, so a null
         * parameter appears as "null"; a null or empty list produces the message without
         * parameters.
         */
        public void log(String sql, @Nullable List<Object> params) {
            if (traceAndTimingEnabled()) {
                List<String> logParameters = new ArrayList<>();
                if (params != null) {
                    for (int i = 1; i <= params.size(); i++) {
                        Object param = params.get(i - 1);
                        logParameters.add(param instanceof Geometry ?
                                GeometryWktUtils.toWkt((Geometry) param) : String.valueOf(param));
                    }
                }
                if (logParameters.isEmpty()) {
                    log.trace("Query [{}] took {}: {}", querySeq, stopwatch.toString(), sql);
                } else {
                    log.trace("Query [{}] took {}: {} Parameters: {}",
                            querySeq, stopwatch.toString(), sql, logParameters);
                }
            }
        }

        private void failed(String query, SQLException ex) {
            failed(query, ex, true);
        }

        /**
         * With trace on, the failure includes the elapsed time and logFailed chooses between error
         * and trace level. With trace off, the failure is always logged at error level, with
         * sequence -1 and no timing.
         */
        private void failed(String query, SQLException ex, boolean logFailed) {
            if (traceAndTimingEnabled()) {
                if (logFailed) {
                    log.error("Query [{}] failed \"{}\", took {}: {}", querySeq, ex.getMessage(), stopwatch, query);
                } else {
                    log.trace("Query [{}] failed \"{}\", took {}: {}", querySeq, ex.getMessage(), stopwatch, query);
                }
            } else {
                log.error("Query [{}] failed \"{}\": {}", querySeq, ex.getMessage(), query);
            }
        }
    }
}
