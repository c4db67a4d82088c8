/*
 * Runs SQL against Oracle on top of the shared SQLRunner. It translates Oracle error codes into
 * application exceptions, binds parameters (including geometries and the typed-null sentinels that
 * DataLoaderOracle produces), and builds query text from a QuerySpecification's WITH clauses and
 * table source. Streamed results are read column by column: each driver value is turned into a
 * plain Java value, and each row is handed to a consumer as an Object array.
 */
package com.esri.insights.oracle.db;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.utils.OracleUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;

public class OracleRunner extends SQLRunner
{
    /**
     * Compared by identity in setParameter, so each distinct instance tells which SQL null type to
     * bind; a plain null could not carry that choice.
     */
    public static final Object NULL_SDO_GEOMETRY = new Object();
    public static final Object NULL_ST_GEOMETRY = new Object();
    private static final Logger LOG = LoggerFactory.getLogger(OracleRunner.class);
    /**
     * Returned by getStreamingFetchSize.
     */
    private static final int STREAMING_FETCH_SIZE = 10_000;
    /**
     * Returned by getFetchSize.
     */
    private static final int FETCH_SIZE = 1000;
    private static final int INVALID_HOST_ERROR_CODE = 17002;
    private static final int INSTANCE_CONNECTION_ERROR_CODE = 12514;
    private static final int INVALID_INSTANCE_NAME_ERROR_CODE = 12154;
    private static final int INVALID_CREDENTIALS_ERROR_CODE = 1017;
    private static final int USER_REQUESTED_CANCEL = 1013;
    private static final int MISSING_DATASOURCE = 942;
    private static final int FAILED_TO_LOAD_LIBRARY = 6520;

    public OracleRunner(DataSource dataSource)
    {
        super(dataSource);
    }

    /**
     * Exposes the data source held by the base class.
     */
    public DataSource getDatasource() { return this.datasource; }

    /**
     * Maps the driver's vendor error code to a specific application error, keeping the driver
     * message where it is passed along. For example, 1017 gives INVALID_CREDENTIALS with the
     * driver text, and 12514 and 12154 share one error with fixed text. The listed date-format
     * codes all become ERROR_TO_TIMESTAMP, and any unlisted code becomes a QueryException wrapping
     * the original.
     */
    public static InsightsException toInsightsException(SQLException e)
    {
        InsightsException c;
        switch (e.getErrorCode()) {
            case INVALID_HOST_ERROR_CODE:
                c = Errors.INVALID_DATABASE_HOST.exception(e.getLocalizedMessage());
                break;
            case INSTANCE_CONNECTION_ERROR_CODE:
            case INVALID_INSTANCE_NAME_ERROR_CODE:
                c = Errors.INVALID_INSTANCE_NAME.exception("Invalid Instance Name or Instance Connection Issue");
                break;
            case INVALID_CREDENTIALS_ERROR_CODE:
                c = Errors.INVALID_CREDENTIALS.exception(e.getLocalizedMessage());
                break;
            case USER_REQUESTED_CANCEL:
                c = Errors.SQL_TIMEOUT.exception();
                break;
            case 1861: // Literal does not match format string
            case 1839: // Date not valid for month specified
            case 1847: // Day of month must be between 1 and last day of month
            case 1830: // Invalid format picture ending
            case 1820: // Format code appears twice
            case 1846: // Not a valid day of the week
            case 1858: // A non-numeric character was found where a numeric was expected
            case 1818: // Invalid format text
            case 1821: // Year may only be specified once
            case 1843: // Not a valid month
            case 1810: // Format code is not allowed
                c = Errors.ERROR_TO_TIMESTAMP.exception("detail", e.getLocalizedMessage());
                break;
            case MISSING_DATASOURCE:
                c = Errors.MISSING_DATASOURCE.exception("detail", e.getLocalizedMessage());
                break;
            case FAILED_TO_LOAD_LIBRARY:
                c = Errors.ERROR_LOADING_STGEOMETRY_LIBRARY.exception(e.getLocalizedMessage());
                break;
            default:
                c = new QueryException(e);
                break;
        }
        return c;
    }

    /**
     * Maps the SQL error, using TNS-specific errors for instance and host failures when a TNS alias is used.
     */
    public static InsightsException toInsightsException(SQLException e, boolean useTNSAlias){
        if(useTNSAlias)
            return toTNSException(e);

        return toInsightsException(e);
    }

    /**
     * Gives instance and host failures TNS-specific errors and sends every other code to the
     * general mapping. For host code 17002, the message text decides between an unresolved-alias
     * error and an invalid-host error.
     */
    private static InsightsException toTNSException(SQLException e) {
        InsightsException c = null;
        String message = e.getMessage();
        switch(e.getErrorCode()){
            case INSTANCE_CONNECTION_ERROR_CODE:
            case INVALID_INSTANCE_NAME_ERROR_CODE:
                c = Errors.ORACLE_TNS_INVALID_INSTANCE_NAME.exception("Invalid Instance Name or Instance Connection Issue");
                break;
            case INVALID_HOST_ERROR_CODE:
                if(message.contains("could not resolve the connect identifier")){
                    c = Errors.ORACLE_UNABLE_TO_RESOLVE_TNS_ALIAS.exception(message);
                }else{
                    c = Errors.ORACLE_TNS_INVALID_HOST.exception(message);
                }
                break;
                default:
                    c = toInsightsException(e);
                    break;
        }
        return c;
    }

    /**
     * Decodes an SDO geometry Struct into a JGeometry and re-encodes it as WKB; a failure is
     * logged and rethrown as an IllegalStateException.
     */
    private static byte[] getWKB(Struct object)
    {
        try {
            JGeometry jeom = OracleUtils.loadJGeom(object);
            WKB wkb = new WKB();
            return wkb.fromJGeometry(jeom);
        } catch (Exception e) {
            LOG.error("WKB().fromJGeometry failed", e);
            throw new IllegalStateException("Corrupt fromJGeometry", e);
        }
    }

    /**
     * Checks run in order. Timestamps become java.sql.Timestamp, and geometry Datums become WKB
     * bytes. BigDecimals on integer fields are narrowed: 42 becomes Integer 42, while 3000000000
     * exceeds the int range and stays a Long. Anything else is returned unchanged.
     */
    private static Object convertValue(Object value, OracleField field) throws SQLException
    {
        if (value instanceof TIMESTAMP) {
            return ((TIMESTAMP)value).timestampValue();
        } else if ((value instanceof Datum) && field.getType().equals(FieldType.GEOMETRY)) {
            return convertGeometry(value, field);
        } else if (field.getType().isInteger() && value instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal)value;
            long lv = bd.longValue();
            if (lv <= Integer.MAX_VALUE && lv >= Integer.MIN_VALUE)
                return bd.intValue();
            return lv;
        }
        return value;
    }

    private static byte[] convertGeometry(Object value, OracleField field) throws SQLException
    {

        // ST geometry is read as a Blob and copied whole from position 1, since Blob offsets start
        // at 1. Every other spatial type is treated as an SDO Struct.
        if (SpatialType.ST_GEOMETRY.equals(field.getSpatialType())) {
            Blob blob = ((Blob)value);
            return blob.getBytes(1, (int) blob.length());
        } else {
            return getWKB((Struct) value);
        }
    }

    @Override
    protected InsightsException handleException(SQLException ex)
    {
        // Always uses the general mapping, never the TNS variant.
        return toInsightsException(ex);
    }

    @Override
    protected Integer getFetchSize()
    {
        return FETCH_SIZE;
    }

    @Override
    protected Integer getStreamingFetchSize()
    {
        return STREAMING_FETCH_SIZE;
    }

    /**
     * Branches are tried in order. The null sentinels are matched by identity before the JGeometry
     * and Geometry cases, and strings are bound with setString.
     */
    @Override
    protected void setParameter(int i, PreparedStatement statement, Object o) throws SQLException
    {
        if (o instanceof String) {
            statement.setString(i, (String) o);
        } else if (o == NULL_SDO_GEOMETRY) {
            // A null of an object type needs the SQL type name, so the bound null is typed as
            // MDSYS.SDO_GEOMETRY.
            statement.setNull(i, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        } else if (o == NULL_ST_GEOMETRY) {
            statement.setNull(i, Types.BINARY);
        }
        else if (o instanceof JGeometry) {
            JGeometry jgeom = (JGeometry)o;
            Connection connection = statement.getConnection();
            // The Struct has to be built by an OracleConnection, so the pooled or wrapped
            // connection is unwrapped first.
            if (connection.isWrapperFor(OracleConnection.class)) {
                OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
                Struct geomBytes = JGeometry.storeJS(jgeom, oracleConnection);
                statement.setObject(i, geomBytes);
            }
        }
        else if (o instanceof Geometry) {
            // Other geometries are sent as WKB inside a Blob created on the same connection. This
            // matches the ST_GeomFromWKB(?) placeholder that DataLoaderOracle generates.
            Blob blob = statement.getConnection().createBlob();
            byte[] bytes = GeometryWkbUtils.toWkbGeometry((Geometry)o);
            blob.setBytes(1, bytes);
            statement.setBlob(i, blob);
        } else {
            statement.setObject(i, o);
        }
    }

    /**
     * Joins the WITH clauses with commas and puts the table source after a space. For example,
     * withs [a AS (x), b AS (y)] and source SELECT * FROM a give WITH a AS (x),b AS (y) SELECT *
     * FROM a. The specification's parameters are bound.
     */
    public <T> T runQuery(QuerySpecification querySpec, ResultSetTransformer<T> resultSetTransformer,
                          CancellationService cancellationService)
    {
        List<String> parts = new ArrayList<>();
        if (ListUtils.isNotEmpty(querySpec.getWiths())) {
            parts.add("WITH " + String.join(",", querySpec.getWiths()));
        }

        parts.add(querySpec.getTableSource());

        String sql = String.join(" ", parts);

        return super.query(sql, querySpec.getParams(), resultSetTransformer, cancellationService);
    }

    /**
     * Builds the SQL the same way as runQuery but binds an empty parameter list.
     */
    public void execute(QuerySpecification query, CancellationService cancellationService)
    {
        // Accumulate all parts of SQL query
        List<String> parts = new ArrayList<>(3);
        List<Object> params = Collections.emptyList();

        if (ListUtils.isNotEmpty(query.getWiths())) {
            parts.add("WITH " + String.join(",", query.getWiths()));
        }

        parts.add(query.getTableSource());

        String sql = String.join(" ", parts);

        execute(sql, params, cancellationService);
    }

    /**
     * A supplied constructor takes precedence. Otherwise column i+1 (JDBC columns start at 1) is
     * paired with fields.get(i), so fields must follow the select column order and have at least
     * columnCount entries.
     */
    private static ResultExtractor[] constructExtractors(ResultExtractorsConstructor ctor, ResultSet resultSet, int columnCount, List<OracleField> fields) throws
            SQLException
    {
        return ctor != null ?
                ctor.construct(resultSet) :
                IntStream.range(0, columnCount)
                        .mapToObj(i -> {
                            int col = i + 1;
                            OracleField field = fields.get(i);
                            return (ResultExtractor) rs -> convertValue(rs.getObject(col), field);
                        })
                        .toArray(ResultExtractor[]::new);
    }

    /**
     * Every row gets a new array, so the consumer may keep it. The transformer returns the result
     * set only because one value must be returned, and runQuery's result is discarded.
     */
    public void queryStream(QuerySpecification querySpec, ResultExtractorsConstructor extractorsCtor, Consumer<Object[]> rowConsumer, List<OracleField> fields,
                            CancellationService cancellationService)
    {
        runQuery(querySpec, resultSet -> {
            int columnCount = resultSet.getMetaData().getColumnCount();
            ResultExtractor[] extractors = constructExtractors(extractorsCtor, resultSet, columnCount, fields);
            while (resultSet.next()) {
                Object[] row = new Object[extractors.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = extractors[i].extract(resultSet);
                }
                rowConsumer.accept(row);
            }
            return resultSet;
        }, cancellationService);
    }

    @Override
    public Logger getLogger()
    {
        return LOG;
    }

    /**
     * Only QuerySpecification is accepted; any other query object is rejected with
     * UnsupportedOperationException.
     */
    @Override
    public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer,
                       CancellationService cancellationService)
    {
        if (querySpec instanceof QuerySpecification) {
            return runQuery((QuerySpecification)querySpec, resultSetTransformer, cancellationService);
        }

        throw new UnsupportedOperationException("Requires Query Specification");
    }

    @Override
    protected String getKeepAliveSQL()
    {
        // A minimal statement against Oracle's one-row dual table, used by the base class's
        // keep-alive.
        return "SELECT 1 FROM dual";
    }
}
