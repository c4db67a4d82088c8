/*
 * A SQLRunner for PostgreSQL sources. It unwraps PostgresQuerySpec objects to their table source
 * before querying, and translates PostgreSQL SQLSTATE codes into typed Insights errors. It also
 * supplies hook values: no regular fetch size, a 10,000-row streaming fetch size and a SELECT 1
 * keep-alive query.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Executes queries against any postgres data source.
 */
public class PostgreSQLRunner extends SQLRunner {

    private static final Logger LOG = LoggerFactory.getLogger(PostgreSQLRunner.class);

    /**
     * Used as the fetch size when results are streamed.
     */
    private static final int STREAMING_FETCH_SIZE = 10_000;

    public PostgreSQLRunner(DataSource dataSource) {
        super(dataSource);
    }

    public static InsightsException toInsightsException(SQLException e) {
        // String.valueOf turns a null SQLState into "null", which falls to the default case
        // instead of throwing inside the switch.
        switch (String.valueOf(e.getSQLState())) {
            // These are standard PostgreSQL SQLSTATE codes: 08001 cannot connect, 28P01 bad
            // password, 3D000 unknown database, 57014 canceled statement and 58P01 missing file.
            case "08001":
                return Errors.INVALID_DATABASE_HOST.exception(e.getLocalizedMessage());
            case "28P01":
                return Errors.INVALID_CREDENTIALS.exception(e.getLocalizedMessage());
            case "3D000":
                return Errors.INVALID_DATABASE_NAME.exception(e.getLocalizedMessage());
            case "57014":
                // Statement timeout
                return Errors.SQL_TIMEOUT.exception();
            case "58P01":
                // could not load library
                return Errors.ERROR_LOADING_STGEOMETRY_LIBRARY.exception(e.getLocalizedMessage());
            default:
                // Any other state, or none, becomes a generic QueryException that wraps the
                // original.
                return new QueryException(e);
        }
    }

    /**
     * A PostgresQuerySpec runs as its SQL; other query objects are handled by SQLRunner.
     */
    @Override
    public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        // The spec is unwrapped to its table source and dispatched again, so the unwrapped value
        // reaches SQLRunner's handling.
        if (querySpec instanceof PostgresQuerySpec) {
            return query(((PostgresQuerySpec) querySpec).getTableSource(), resultSetTransformer, cancellationService);
        }
        return super.query(querySpec, resultSetTransformer, cancellationService);
    }

    /**
     * Returns null, so no regular fetch size is supplied.
     */
    protected Integer getFetchSize() {
        return null;
    }

    protected String getKeepAliveSQL() {
        return "SELECT 1";
    }

    protected Integer getStreamingFetchSize() {
        return STREAMING_FETCH_SIZE;
    }

    /**
     * Driver errors go through the SQLSTATE mapping above.
     */
    protected InsightsException handleException(SQLException e) {
        return toInsightsException(e);
    }

    public Logger getLogger() {
        return LOG;
    }
}
