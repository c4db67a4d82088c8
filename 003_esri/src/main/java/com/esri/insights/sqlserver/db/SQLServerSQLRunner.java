/*
 * Adapts the generic JDBC SQLRunner to SQL Server. It renders a QuerySpecification into one SQL
 * string, made of declarations, WITH clauses and the table source, together with bound parameters.
 * It binds typed nulls and geometries, maps SQL Server error codes and states to Insights errors,
 * and streams rows either as arrays or as Feature objects. Callers pass the NULL_* sentinels as
 * parameter values when a null needs a specific SQL type, and setParameter recognizes them by
 * identity. Errors raised in the base class go through handleException, which uses the same
 * mapping as the public toInsightsException.
 */
package com.esri.insights.sqlserver.db;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * SQLRunner with SqlServer specific operations
 */
public class SQLServerSQLRunner extends com.esri.insights.jdbc.SQLRunner {
    /**
     * These sentinels are compared with ==, so only these exact instances bind typed nulls; a
     * plain null is passed on to the base class.
     */
    public static final Object NULL_DATE = new Object();
    public static final Object NULL_GEOMETRY = new Object();
    public static final Object NULL_TIME = new Object();
    public static final Object NULL_TIMESTAMP = new Object();
    private static final Logger LOG = LoggerFactory.getLogger(SQLServerSQLRunner.class);
    /**
     * This SQLSTATE marks a cancelled operation and is reported as a timeout.
     */
    private static final String OPERATION_CANCELLED = "HY008";
    private static final int STREAMING_FETCH_SIZE = 10000;
    // Odbc error codes
    private static final int JDBC_ERRORCODE_0 = 0;
    /**
     * The vendor error codes are switched on in toInsightsException; code 0 instead falls back to
     * the SQLSTATE.
     */
    private static final int JDBC_ERRORCODE_INVALID_DB_NAME = 4060;
    private static final int JDBC_ERRORCODE_INVALID_DB_CREDENTIAL = 18456;
    private static final int JDBC_ERRORCODE_PERMISSION_ERROR = 229;
    private static final int MISSING_DATASOURCE = 208;
    // Generic sql state reported when host is bad but server name is specified
    private static final String ODBC_STATE_INVALID_HOST = "08S01";

    public SQLServerSQLRunner(javax.sql.DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Each call takes a new connection from the DataSource, and the caller must close it.
     */
    public Connection getConnection() throws SQLException {
        return datasource.getConnection();
    }

    public static InsightsException toInsightsException(SQLException e) {
        return toInsightsException(e, null);
    }

    public static InsightsException toInsightsException(SQLException e, String sql) {
        final InsightsException exception;
        // The column-limit check runs before the error-code switch and also looks at a
        // SQLException cause, so a limit reported only in the wrapped cause is still mapped,
        // whatever the error code is.
        if (e.getMessage().contains("exceeds the maximum of 1024 columns") ||
                (e.getCause() instanceof SQLException && e.getCause().getMessage().contains("exceeds the maximum of 1024 columns"))) {
            exception = Errors.UPLOAD_TABLE_MAX_COLUMNS.exception();
        } else {
            // Any error code not listed here becomes a generic QueryException that wraps the
            // original.
            switch (e.getErrorCode()) {
                case JDBC_ERRORCODE_0:
                    exception = getInsightsExceptionFromSqlState(e);
                    break;
                case JDBC_ERRORCODE_INVALID_DB_CREDENTIAL:
                    exception = Errors.INVALID_CREDENTIALS.exception(e.getLocalizedMessage());
                    break;
                case JDBC_ERRORCODE_INVALID_DB_NAME:
                    exception = Errors.INVALID_DATABASE_NAME.exception(e.getLocalizedMessage());
                    break;
                case JDBC_ERRORCODE_PERMISSION_ERROR:
                    exception = Errors.DATABASE_MISSING_PERMISSION.exception(e.getLocalizedMessage());
                    break;
                case MISSING_DATASOURCE:
                    exception = Errors.MISSING_DATASOURCE.exception(e.getLocalizedMessage());
                    break;
                default:
                    exception = new QueryException(e);
                    break;
            }
        }
        // The SQL text is logged only when it is supplied, so the one-argument overload used by
        // handleException never logs it.
        if (sql != null) {
            LOG.error("Query failed: {}", sql);
        }
        return exception;
    }

    private static InsightsException getInsightsExceptionFromSqlState(SQLException e) {
        final InsightsException exception;
        // With error code 0, a missing SQLSTATE and HY008 both map to a timeout.
        if (e.getSQLState() == null) {
            exception = Errors.SQL_TIMEOUT.exception();
        } else if (ODBC_STATE_INVALID_HOST.equals(e.getSQLState())) {
            // State 08S01 is split by message text: a mention of "named instance" gives an
            // instance-name error, and anything else gives a bad-host error.
            if (e.getMessage().contains("named instance")) {
                exception = Errors.INVALID_INSTANCE_NAME.exception(e.getLocalizedMessage());
            } else {
                exception = Errors.INVALID_DATABASE_HOST.exception(e.getLocalizedMessage());
            }
        } else if (OPERATION_CANCELLED.equals(e.getSQLState())) {
            exception = Errors.SQL_TIMEOUT.exception();
        } else {
            exception = new QueryException(e);
        }
        return exception;
    }

    @Override
    protected Integer getFetchSize() {
        // This returns null instead of a number; only streaming queries get an explicit fetch
        // size, 10000 rows.
        return null;
    }

    @Override
    protected String getKeepAliveSQL() {
        return "SELECT 1";
    }

    @Override
    protected Integer getStreamingFetchSize() {
        return STREAMING_FETCH_SIZE;
    }

    @Override
    protected void setParameter(int index, PreparedStatement p, Object value) throws SQLException {
        // The sentinel identity checks come before the Geometry check, and each binds a null with
        // its own JDBC type; the geometry null uses the vendor number of JDBCType.OTHER.
        if (value == NULL_GEOMETRY) {
            p.setNull(index, JDBCType.OTHER.getVendorTypeNumber());
        } else if (value == NULL_DATE) {
            p.setNull(index, Types.DATE);
        } else if (value == NULL_TIME) {
            p.setNull(index, Types.TIME);
        } else if (value == NULL_TIMESTAMP) {
            p.setNull(index, Types.TIMESTAMP);
        } else if (value instanceof Geometry) {
            // A geometry is sent as WKB bytes in a Blob created on the statement's own connection,
            // and Blob offsets start at 1.
            final Blob blob = p.getConnection().createBlob();
            final byte[] bytes = GeometryWkbUtils.toWkbGeometry((Geometry) value);
            blob.setBytes(1, bytes);
            p.setBlob(index, blob);
        } else {
            super.setParameter(index, p, value);
        }
    }

    @Override
    protected InsightsException handleException(SQLException ex) {
        return toInsightsException(ex);
    }

    public void execute(QuerySpecification query,
                        CancellationService cancellationService) {
        List<String> parts = new ArrayList<>(3);
        List<Object> params = Collections.emptyList();
        if (!ListUtils.isEmpty(query.getDeclares())) {
            parts.add(query.getDeclares().stream()
                    .map(QuerySpecification.Declare::getSql)
                    .collect(Collectors.joining(";")) + ";");
            // Declarations whose value is null are dropped, so the parameter list holds, in order,
            // only the values of declarations that have one.
            params = query.getDeclares()
                    .stream()
                    .map(QuerySpecification.Declare::getValue)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        if (ListUtils.isNotEmpty(query.getWiths())) {
            parts.add("WITH " + String.join(",", query.getWiths()));
        }
        parts.add(query.getTableSource());
        String sql = String.join(" ", parts);
        this.execute(sql, params, cancellationService);
    }

    @Override
    public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        // Only a QuerySpecification is accepted; any other spec object throws
        // UnsupportedOperationException.
        if (querySpec instanceof QuerySpecification) {
            return query(((QuerySpecification) querySpec), resultSetTransformer, cancellationService);
        }
        throw new UnsupportedOperationException("Requires Query Specification");
    }

    public <T> T query(QuerySpecification querySpec, ResultSetTransformer<T> mapper, CancellationService
            cancellationService) {
        // SqlQuery renders the spec into SQL text and parameters, the same way execute does.
        SqlQuery sqlQuery = new SqlQuery(querySpec);
        return this.query(sqlQuery.getSql(), sqlQuery.getParams(), mapper, cancellationService);
    }

    public void queryStream(QuerySpecification querySpec, ResultExtractorsConstructor extractorsCtor, Consumer<Object[]> rowConsumer,
                            CancellationService
                                    cancellationService) {
        SqlQuery sqlQuery = new SqlQuery(querySpec);
        this.queryStream(sqlQuery.getSql(), sqlQuery.getParams(), extractorsCtor, rowConsumer,
                cancellationService);
    }

    public void queryFeatureStream(QuerySpecification querySpec, Iterable<SqlServerField> fields, Consumer<Feature> featureConsumer,
                                   CancellationService cancellationService) {
        // The whole result is read inside the transformer, and one Feature per row goes to the
        // consumer; the returned ResultSet is discarded by this method.
        this.query(querySpec, rs -> {
            while (rs.next()) {
                Map<String, Object> attributes = new HashMap<>();
                Geometry geometry = null;
                // Columns are read by internal name but stored under the public name. With several
                // geometry fields, the last one read sets the Feature geometry, and a SQL NULL in
                // it resets the geometry to null.
                for (SqlServerField field : fields) {
                    if (field.getType() == FieldType.GEOMETRY) {
                        byte[] bytes = rs.getBytes(field.getInternalName());
                        // wasNull must be called straight after getBytes, since JDBC defines it
                        // only for the last column read.
                        if (rs.wasNull()) {
                            geometry = null;
                        } else {
                            geometry = GeometryWkbUtils.fromWkbGeometry(bytes,
                                    GeometryType.toEsri(field.getGeometryType()));
                        }
                    } else {
                        attributes.put(field.getName(), rs.getObject(field.getInternalName()));
                    }
                }
                featureConsumer.accept(new Feature(attributes, geometry));
            }
            return rs;
        }, cancellationService);
    }

    public CatalogTable generateTargetTable(String tableName) {
        return new CatalogTable(getSchema(), tableName);

    }

    public String generateTargetTableName(String name) {
        // A connection is opened and closed only to read its current catalog and schema, giving a
        // three-part name such as "db.schema.sales"; a SQLException is rethrown through
        // InsightsException.propagate.
        try (Connection connection = this.datasource.getConnection()) {
            return String.format("%s.%s.%s", connection.getCatalog(), connection.getSchema(), name);
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    /**
     * Holds the SQL text and parameter list rendered from a QuerySpecification, both computed once
     * in the constructor.
     */
    private static class SqlQuery {
        private final List<Object> params;
        private final String sql;

        SqlQuery(QuerySpecification querySpec) {
            List<String> parts = new ArrayList<>(3);
            params = new ArrayList<>();
            if (!ListUtils.isEmpty(querySpec.getDeclares())) {
                parts.add(querySpec.getDeclares().stream()
                        .map(QuerySpecification.Declare::getSql)
                        .collect(Collectors.joining(";")) + ";");
                // Filtering nulls before mapping gives the same list as execute, which maps first
                // and then filters.
                this.params.addAll(querySpec.getDeclares()
                        .stream()
                        .filter(d -> d.getValue() != null)
                        .map(QuerySpecification.Declare::getValue)
                        .collect(Collectors.toList()));
            }
            if (ListUtils.isNotEmpty(querySpec.getWiths())) {
                parts.add("WITH " + String.join(",", querySpec.getWiths()));
            }
            parts.add(querySpec.getTableSource());
            sql = String.join(" ", parts);
        }

        public List<Object> getParams() {
            return ListUtils.newList(this.params);
        }

        public String getSql() {
            return this.sql;
        }
    }
}
