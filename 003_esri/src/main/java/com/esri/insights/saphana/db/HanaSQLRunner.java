/*
 * Runs SQL against a HANA DataSource through the shared SQLRunner code and adds the HANA
 * specifics. It renders a HanaQuery as SQL text by putting any WITH clauses in front of the table
 * source. It maps HANA driver error codes to Insights errors through handleException, supplies a
 * keep-alive query against the dummy table and sets a fixed streaming fetch size. The generic
 * query entry point accepts only a HanaQuery, which is rendered and run with no bind parameters.
 */
package com.esri.insights.saphana.db;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.saphana.dataset.HanaQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.sql.DataSource;

public class HanaSQLRunner extends SQLRunner {

    private static final Logger LOG = LoggerFactory.getLogger(HanaSQLRunner.class);

    /**
     * Rows per fetch when results are streamed; for ordinary queries getFetchSize returns null
     * instead.
     */
    private static final int STREAMING_FETCH_SIZE = 10000;

    /**
     * HANA driver error codes that toInsightsException checks; any other code becomes a generic
     * QueryException.
     */
    private static final int CONNECTION_REFUSED_ERROR_CODE = -813;

    private static final int INVALID_HOST_ERROR_CODE = -709;

    private static final int INVALID_DATABASE_NAME_ERROR_CODE = -708;

    private static final int INVALID_CREDENTIALS_ERROR_CODE = 10;

    private static final int INVALID_DATETIME_VALUE_CODE = 303;

    private static final int MISSING_DATASOURCE = 259;

    private static final String WITH_KEYWORD = "WITH ";

    public HanaSQLRunner(DataSource dataSource) {
        super(dataSource);
    }

    public DataSource getDatasource() {
        return datasource;
    }

    /**
     * Converts SQL exceptions thrown by HANA driver into known insights exception where possible
     *
     * @param e the SQL Exception to convert.
     * @return an Insights Exception.
     */
    public static InsightsException toInsightsException(SQLException e) {
        InsightsException c;
        // The switch looks only at the vendor error code, not the SQLState. For example, code 10
        // yields INVALID_CREDENTIALS carrying the driver's localized message.
        switch (e.getErrorCode()) {
            case CONNECTION_REFUSED_ERROR_CODE:
            case INVALID_HOST_ERROR_CODE:
                // A refused connection or invalid host whose cause's cause is an
                // SSLHandshakeException is reported as an SSL handshake failure instead. Checking
                // the first cause for null avoids a NullPointerException when the driver supplies
                // no cause.
                if (e.getCause() != null && e.getCause().getCause() instanceof SSLHandshakeException) {
                    c = Errors.SSL_HANDSHAKE_FAILED.exception();
                } else {
                    c = Errors.INVALID_DATABASE_HOST.exception(e.getLocalizedMessage());
                }
                break;
            case INVALID_DATABASE_NAME_ERROR_CODE:
                c = Errors.INVALID_DATABASE_NAME.exception(e.getLocalizedMessage());
                break;
            case INVALID_CREDENTIALS_ERROR_CODE:
                c = Errors.INVALID_CREDENTIALS.exception(e.getLocalizedMessage());
                break;
            case INVALID_DATETIME_VALUE_CODE:
                // Datetime and missing-datasource errors pass the message as a named "detail"
                // argument, unlike the host, name and credential errors.
                c = Errors.ERROR_TO_TIMESTAMP.exception("detail",e.getLocalizedMessage());
                break;
            case MISSING_DATASOURCE:
                c = Errors.MISSING_DATASOURCE.exception("detail",e.getLocalizedMessage());
                break;
            default:
                // For codes not listed above, the original SQLException is wrapped in a
                // QueryException.
                c = new QueryException(e);
        }
        return c;
    }

    @Override
    protected InsightsException handleException(SQLException e) {
        return toInsightsException(e);
    }

    @Override
    protected Integer getFetchSize() {
        return null;
    }

    @Override
    protected Integer getStreamingFetchSize() {
        return STREAMING_FETCH_SIZE;
    }

    public <T> T runQuery(HanaQuery querySpec, ResultSetTransformer<T> mapper, CancellationService cancellationService) {
        // A HanaQuery carries no bind parameters, so the query runs with an empty immutable list.
        List<Object> params = Collections.emptyList();
        String sql = converToString(querySpec);
        return query(sql, params, mapper, cancellationService);
    }

    public void execute(HanaQuery query, CancellationService cancellationService) {
        String sql = converToString(query);
        // Renders the query to text, then hands it to the inherited string overload of execute.
        execute(sql,cancellationService);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        // Any other spec type, and null as well, falls through to the
        // UnsupportedOperationException.
        if (querySpec instanceof HanaQuery) {
            HanaQuery q = (HanaQuery) querySpec;
            return runQuery(q, resultSetTransformer, cancellationService);
        }
        throw new UnsupportedOperationException("Requires Query Specification");
    }

    @Override
    protected String getKeepAliveSQL() {
        // DUMMY is HANA's one-row system table, so this is a minimal round trip to the server.
        return "SELECT 1 FROM dummy";
    }

    private static String converToString(HanaQuery querySpec){
        List<String> parts = new ArrayList<>(3);
        // For example, the withs ["a AS (...)", "b AS (...)"] with the table source "SELECT * FROM
        // a" give "WITH a AS (...),b AS (...) SELECT * FROM a". With no withs, only the table
        // source is returned.
        if (ListUtils.isNotEmpty(querySpec.getWiths())) {
            parts.add(WITH_KEYWORD + String.join(",",querySpec.getWiths()));
        }
        parts.add(querySpec.getTableSource());
        return String.join(" ",parts);
    }

}
