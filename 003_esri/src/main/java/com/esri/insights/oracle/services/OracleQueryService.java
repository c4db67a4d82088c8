/*
 * Builds Oracle SQL for dataset queries and turns result-set columns into the values the shared
 * query framework reads. The paged query method wraps the dataset's table source in a SELECT of
 * the requested columns. It converts ST_GEOMETRY with SDE.ST_AsBinary, then adds ordering and
 * pagination: OFFSET/FETCH on most releases, or a ROW_NUMBER window when the version reports
 * ORACLE_RELEASE_11. That SQL asks for one row more than the maximum record count. The streaming
 * query method builds a similar statement with an optional limit and hands rows to a consumer,
 * while the extraction hooks read integers, geometries and dates using per-field metadata chosen
 * in mapFieldToQueryFieldMeta.
 */
package com.esri.insights.oracle.services;

import static java.lang.String.format;

import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.Oracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.Version;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.DBRelease;
import com.esri.insights.oracle.db.DBType;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;

@SuppressWarnings("checkstyle:magicnumber")
public class OracleQueryService extends AbstractQueryService<OracleDataset, OracleField, AbstractQueryService.QueryFieldMeta> {
    /**
     * Bounds for extractIntegral: a NUMBER value within these is returned as an Integer, anything
     * outside as a BigInteger.
     */
    private static final BigInteger FOUR_BYTE_INT_MAX = new BigInteger(String.valueOf(Integer.MAX_VALUE));
    private static final BigInteger FOUR_BYTE_INT_MIN = new BigInteger(String.valueOf(Integer.MIN_VALUE));
    /**
     * Alias of the ROW_NUMBER column added on release 11; getRowNumber creates it and
     * getWhereRowNumberExpr filters on it, both enquoting it the same way.
     */
    private static final String ROWNUMBER = "rowNumber";
    private static final Logger LOG = LoggerFactory.getLogger(OracleQueryService.class);

    private final OracleRunner sqlRunner;
    /**
     * Read on every query to choose between OFFSET/FETCH and ROW_NUMBER pagination.
     */
    private final Version version;

    public OracleQueryService(
        Version version,
        OracleRunner sqlRunner,
        ToolFactory toolFactory) {
        super(toolFactory);
        this.version = version;
        this.sqlRunner = sqlRunner;
    }

    @Override
    protected int mapFieldToColumn(ResultSet rs, OracleField field) throws SQLException {
        // Columns are located by internal name rather than position, so the geometry conversions
        // in the SQL alias their results back to the field's own name; findColumn throws
        // SQLException if no such column exists.
        return rs.findColumn(field.getInternalName());
    }

    @Override
    protected QueryFieldMeta mapFieldToQueryFieldMeta(
        ResultSet rs,
        int col,
        OracleField field,
        CancellationService cancellationService) throws SQLException {
        // Only date fields need column metadata; every other field gets a null dateType.
        DBType dbType = DBType.fromFieldType(field.getType(), field.getSpatialType());
        DateType dateType = null;
        if (dbType == DBType.DATE) {
            ResultSetMetaData md = rs.getMetaData();
            String sqlTypeName = md.getColumnTypeName(col);
            int sqlTypeId = md.getColumnType(col);
            int precision = md.getPrecision(col);
            int scale = md.getScale(col);
            // The real column type decides how a date field is read, so a date stored as a number
            // is read as literal epoch milliseconds instead of through getDate.
            FieldType colType =
                Oracle.getEsriFieldTypeForOracle(sqlTypeName, sqlTypeId, precision, scale);
            dateType = getDateType(colType);
        }
        return new QueryFieldMeta(field, dateType);
    }

    /**
     * A null colType is replaced by RASTER so that it falls to the default branch and throws, just
     * like any other type that is not numeric or temporal; for example an INT column yields
     * LITERAL_EPOCH_MILLIS.
     */
    private static DateType getDateType(FieldType colType) {
        DateType dateType;
        switch (colType != null ? colType : FieldType.RASTER) {
            case INT:
            case SMALLINT:
            case DOUBLE:
            case SINGLE:
                dateType = DateType.LITERAL_EPOCH_MILLIS;
                break;
            case DATE:
                dateType = DateType.DATE;
                break;
            case TIME:
                dateType = DateType.TIME;
                break;
            case TIMESTAMP:
                dateType = DateType.TIMESTAMP;
                break;
            default:
                throw new IllegalStateException("date column type is not coercible to date");
        }
        return dateType;
    }

    @Override
    protected Number extractIntegral(ResultSet rs, int col, OracleField field) throws SQLException {
        // The cast assumes the driver returns a numeric object for integral fields.
        Number value = (Number) rs.getObject(col);
        if (value == null) {
            return null;
        }
        // Return an Integer if the NUMBER value fits in an int, otherwise the BigInteger to preserve the value
        if (value instanceof BigDecimal) {
            BigInteger biValue = ((BigDecimal) value).toBigInteger();
            // Example: 3000000000 exceeds 2147483647 and comes back as a BigInteger, while 42.9
            // truncates to 42 and returns the Integer 42.
            return biValue.compareTo(FOUR_BYTE_INT_MAX) <= 0 && biValue.compareTo(FOUR_BYTE_INT_MIN) >= 0 ? value.intValue() : biValue;
        } else {
            return value.intValue();
        }
    }

    @Override
    protected byte[] extractWkbGeometry(ResultSet rs, int col, OracleField field, QueryFieldMeta meta)
        throws SQLException {
        // ST_GEOMETRY columns were already converted to WKB by SDE.ST_AsBinary in the generated
        // SQL, so the raw bytes are returned as they are.
        if (field.getSpatialType() == SpatialType.ST_GEOMETRY) {
            return rs.getBytes(col);
        } else {
            // Other spatial columns arrive as a Struct that is loaded into a JGeometry; when it
            // has more than two dimensions and its type is not 1, it is reduced to 2D while
            // keeping its SRID.
            JGeometry geo = OracleUtils.loadJGeom((Struct) rs.getObject(col));
            if (geo != null && geo.getDimensions() > 2 && geo.getType() != 1) {
                geo = JGeometry.make_2d(geo, false, geo.getSRID());
            }
            // A conversion failure is logged and rethrown as an unchecked IllegalStateException,
            // so it escapes the SQLException-only signature.
            try {
                return new WKB().fromJGeometry(geo);
            } catch (Exception e) {
                LOG.error("WKB().fromJGeometry failed", e);
                throw new IllegalStateException("Corrupt fromJGeometry", e);
            }
        }
    }

    @Override
    protected Number extractDate(ResultSet rs, int col, OracleField field, QueryFieldMeta meta) throws SQLException {
        Long stamp;
        // The dateType set in mapFieldToQueryFieldMeta picks the branch; TIME and any other type
        // produce null.
        switch (meta.dateType) {
            case DATE: {
                // A UTC calendar makes the driver interpret the stored value as UTC, so getTime
                // yields epoch milliseconds without any local offset.
                Date data = rs.getDate(col, Calendar.getInstance(UTC_TZ));
                stamp = data == null ? null : data.getTime();
                break;
            }
            case TIMESTAMP: {
                Date data = rs.getTimestamp(col, Calendar.getInstance(UTC_TZ));
                stamp = data == null ? null : data.getTime();
                break;
            }
            case LITERAL_EPOCH_MILLIS: {
                // getLong returns 0 for SQL NULL, so wasNull is what separates a null date from a
                // real zero timestamp.
                stamp = rs.getLong(col);
                stamp = rs.wasNull() ? null : stamp;
                break;
            }
            default: {
                stamp = null;
            }
        }
        return stamp;
    }

    /**
     * Returns an empty string for a null or empty list, and callers treat that emptiness as
     * meaning no ordering; public field names are resolved through the dataset to enquoted
     * internal names.
     */
    private static String getOrderBy(OracleDataset dataset, List<OrderBy> orderByFields) {
        if (orderByFields == null || orderByFields.isEmpty()) {
            return "";
        }

        return " ORDER BY " +
            orderByFields
                .stream()
                .map(f -> f.getOrderByWithNullsPriority(
                    IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
                .collect(Collectors.joining(","));
    }

    /**
     * Only a positive offset produces a clause; for example 20 gives " OFFSET 20", while null,
     * zero or a negative value give an empty string that callers read as no offset.
     */
    private static String getOffset(Integer resultOffset) {
        if (resultOffset != null && resultOffset > 0) {
            return " " + "OFFSET" + " " + resultOffset;
        } else {
            return "";
        }
    }

    // OrderByFields with no result offset or result record count for ORACLE_RELEASE_11
    // ROW_NUMBER() OVER (ORDER BY encodingtype ASC NULLS FIRST) AS "rowNumber"
    // WHERE "rowNumber" <= 4001
    // OrderByFields with result offset and result record count for ORACLE_RELEASE_11
    // ROW_NUMBER() OVER (ORDER BY encodingtype ASC NULLS FIRST) AS "rowNumber"
    // WHERE "rowNumber" > resultOffset AND "rowNumber" < highOffset + 1
    private static String getWhereRowNumberExpr(String offset, long maxRecordCount, long resultOffset) {
        // Example without an offset: a maxRecordCount of 1000 gives rowNumber <= 1001, which is
        // one extra row.
        String where = " WHERE ";
        // check if offset is empty
        if (offset.isEmpty()) {
            where = where + IdentifierEnquoterOracle.ENQUOTER.enquote(ROWNUMBER) + " <= " + (maxRecordCount + 1);
        } else {
            long highOffset;
            // Example with an offset: low 20 and max 100 give high 121, so the filter is > 20 AND
            // < 122, which keeps rows 21 to 121, that is 101 rows.
            long lowOffset = resultOffset;
            long tempOffset = maxRecordCount;
            long MAX = 4001;
            // Add one extra record check for max
            if (tempOffset == MAX) {
                // When max is exactly 4001, low 20 gives high 4021, so rows 21 to 4021 are kept,
                // which is 4001 rows with no extra one.
                highOffset = lowOffset + tempOffset;
            }
            // else add one extra record check to be within max limit
            else {
                highOffset = tempOffset + lowOffset + 1;
            }
            where =
                where +
                    StringTemplate.format(
                        IdentifierEnquoterOracle.ENQUOTER.enquote(ROWNUMBER) +
                            " > ${lowOffset} AND " +
                            IdentifierEnquoterOracle.ENQUOTER.enquote(ROWNUMBER) +
                            " < ${highOffset} + 1")
                        .put("lowOffset", lowOffset)
                        .put("highOffset", highOffset)
                        .build();
        }
        return where;
    }

    /**
     * The base query's WITH clauses, parameters and ad hoc flag are carried into the new
     * specification; limitOffset is appended straight after the alias q, so it must begin with a
     * space when it is not empty.
     */
    private static QuerySpecification createQueryWithGeometries(List<OracleField> fields, QuerySpecification baseQuery, String baseTableSource, String limitOffset) {
        String fieldsSql =
            fields
                .stream()
                .map(
                    f -> {
                        if (f.getType() == FieldType.GEOMETRY) {
                            return geometryFieldSql(f);
                        } else {
                            return IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName());
                        }
                    })
                .collect(Collectors.joining(","));
        return new QuerySpecification(format("SELECT %s FROM (%s) q%s", fieldsSql, baseTableSource, limitOffset), baseQuery.getWiths(),baseQuery.getParams(), baseQuery.isAdHoc());
    }

    private static String geometryFieldSql(OracleField geometryField) {
        // ST_GEOMETRY is converted to WKB in SQL and aliased to its own name so findColumn still
        // finds it; other spatial columns are selected unchanged and converted in
        // extractWkbGeometry.
        if (geometryField.getSpatialType() == SpatialType.ST_GEOMETRY) {
            return format(
                "SDE.ST_AsBinary(%1$s) AS %1$s ",
                IdentifierEnquoterOracle.ENQUOTER.enquote(geometryField.getInternalName()));
        } else {
            return IdentifierEnquoterOracle.ENQUOTER.enquote(geometryField.getInternalName());
        }
    }

    // Add Row Number only for ORACLE_RELEASE_11
    // if not getting any field or order by fields, no row number is added
    private String getRowNumber(String orderBy, String fields) {
        // ROW_NUMBER needs an ordering, so when there is no ORDER BY the non-geometry field list
        // is used instead; if both are empty no row number is produced, and addPagination then
        // leaves the query unpaged because it checks the same condition.
        if (DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_11
            && (!orderBy.isEmpty() || (fields != null && !fields.isEmpty()))) {
            String fieldNames = !orderBy.isEmpty() ? orderBy : " ORDER BY " + fields;
            return " ROW_NUMBER() OVER (" + fieldNames + ") AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(ROWNUMBER);
        }
        return "";
    }

    private String addPagination(
        String queryTableSource, String orderBy, long maxRecordCount, Integer resultOffset, String fields) {
        String queryExpr = "";
        String offset = getOffset(resultOffset);
        // releases other than ORACLE_RELEASE_11 use OFFSET / FETCH pagination
        if (DBRelease.getRelease(version.getRelease()) != DBRelease.ORACLE_RELEASE_11) {
            // Here the ORDER BY is appended outside the SELECT; on release 11 it is used only
            // inside the ROW_NUMBER window.
            queryExpr = queryTableSource + orderBy;
            if (offset.isEmpty()) {
                queryExpr += format(" FETCH FIRST %s ROWS ONLY", maxRecordCount + 1);
            } else {
                queryExpr += offset;
                // Example: offset 20 and max 100 give " OFFSET 20 ROWS FETCH NEXT 101 ROWS ONLY".
                queryExpr += format(" ROWS FETCH NEXT %s ROWS ONLY", maxRecordCount + 1);
            }
        } else if ((fields != null && !fields.isEmpty()) || !orderBy.isEmpty()) {
            // A null offset counts as zero; getWhereRowNumberExpr only uses it when the offset
            // string is not empty, that is when the offset is positive.
            long offsetNumber = resultOffset != null ? resultOffset : 0;
            String whereExpr = getWhereRowNumberExpr(offset, maxRecordCount, offsetNumber);
            queryExpr =
                StringTemplate.format("SELECT * FROM (${queryTableSource}) ${where}")
                    .put("queryTableSource", queryTableSource)
                    .put("where", whereExpr)
                    .build();
        } else {
            // On release 11 with no fields and no ordering there is no rowNumber column to filter,
            // so no row limit is applied.
            queryExpr = queryTableSource;
        }
        return queryExpr;
    }

    @Override
    public QueryResult query(
        OracleDataset dataset,
        List<String> outFields,
        List<OrderBy> orderByFields,
        Integer resultOffset,
        Integer resultRecordCount,
        QueryService.FeatureSetFormat format,
        CancellationService cancellationService) {
        // An empty outFields list means every field in the dataset.
        List<OracleField> fields =
            outFields.isEmpty()
                ? dataset.getFields()
                : outFields.stream().map(dataset::getField).collect(Collectors.toList());
        EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(fields);
        QuerySpecification query = dataset.getQuerySpec(sourceEntityType, fields);
        // The onlyOne reducer throws MORE_THAN_ONE_GEOMETRY_FIELD if two geometry fields are
        // requested; with none, geometryField is null.
        OracleField geometryField =
            fields
                .stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .reduce(StreamUtils.onlyOne(Errors.MORE_THAN_ONE_GEOMETRY_FIELD::exception))
                .orElse(null);

        // The geometry type is passed so the inherited limit can depend on it; this same value
        // sets the +1 row limit in the SQL and is given to createFeatureSet.
        final int maxRecordCount =
            getMaxRecordCount(resultRecordCount, geometryField != null ? geometryField.getGeometryType() : null);
        // convert fields to comma separated sql fields list
        String fieldsSql =
            fields
                .stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY)
                .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.joining(","));
        String orderBy = getOrderBy(dataset, orderByFields);
        // fieldsSql leaves out the geometry, so a request for only a geometry field with no
        // ordering gets no row number on release 11.
        String rowNumber = getRowNumber(orderBy, fieldsSql);
        String queryTableSource;
        if (geometryField != null) {
            if (geometryField.getSpatialType() == SpatialType.ST_GEOMETRY) {
                // The geometry goes after the other fields, and a comma precedes the row number
                // only when one exists; for example, fields A and shape S with no row number give
                // SELECT A,SDE.ST_AsBinary(S) AS S FROM (...) q.
                queryTableSource =
                    StringTemplate.format(
                        "SELECT ${fields}SDE.ST_AsBinary(${shape}) AS ${shape}${separator}${rowNumber} FROM (${query}) q")
                        .put("fields", fieldsSql.isEmpty() ? "" : fieldsSql + ",")
                        .put("shape", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryField.getInternalName()))
                        .put("separator", rowNumber.isEmpty() ? "" : ",")
                        .put("rowNumber", rowNumber)
                        .put("query", query.getTableSource())
                        .build();
            } else {
                // SDO_GEOMETRY column is selected as is
                queryTableSource =
                    StringTemplate.format(
                        "SELECT ${fields}${shape} AS ${shape}${separator}${rowNumber} FROM (${query}) q")
                        .put("fields", fieldsSql.isEmpty() ? "" : fieldsSql + ",")
                        .put("shape", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryField.getInternalName()))
                        .put("separator", rowNumber.isEmpty() ? "" : ",")
                        .put("rowNumber", rowNumber)
                        .put("query", query.getTableSource())
                        .build();
            }
        } else {
            // SELECT fields as table source "q"
            queryTableSource =
                StringTemplate.format("SELECT ${fields}${separator}${rowNumber} FROM (${query}) q")
                    .put("fields", fieldsSql != null ? fieldsSql : "")
                    .put("separator", rowNumber.isEmpty() ? "" : ",")
                    .put("rowNumber", rowNumber)
                    .put("query", query.getTableSource())
                    .build();
        }
        // add orderBy, pagination
        queryTableSource = addPagination(queryTableSource, orderBy, maxRecordCount, resultOffset, fieldsSql);
        // The final statement is wrapped together with the dataset's query spec, and
        // createFeatureSet builds the result from the same fields, geometry field and record
        // limit.
        return sqlRunner.runQuery(
            QuerySpecification.newInstance(queryTableSource, query),
            resultSet ->
                createFeatureSet(
                    fields,
                    geometryField,
                    resultSet,
                    maxRecordCount,
                    format,
                    cancellationService),
            cancellationService);
    }

    @Override
    public void query(
        OracleDataset dataset,
        List<String> outFields,
        Consumer<Object[]> rowConsumer,
        QueryService.GeometryFormat geometryFormat,
        @Nullable QueryService.Limit limit,
        CancellationService cancellationService) {

        // Unlike the paged query, an empty outFields list is not expanded to all dataset fields
        // here.
        List<OracleField> fields = outFields
            .stream()
            .map(dataset::getField)
            .collect(Collectors.toList());
        EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(fields);
        QuerySpecification baseQuery = dataset.getQuerySpec(sourceEntityType, fields);
        String baseTableSource;
        String limitOffset;
        if (limit != null) {
            if (DBRelease.getRelease(version.getRelease()) != DBRelease.ORACLE_RELEASE_11) {
                baseTableSource = baseQuery.getTableSource();
                if (limit.getOffset() != null) {
                    // Ordering by the entity's key fields gives OFFSET a defined row order; for
                    // example, offset 100 and count 50 fetch 50 rows after the first 100, with no
                    // extra row added.
                    limitOffset = String.format(" ORDER BY %s OFFSET %s ROWS FETCH NEXT %s ROWS ONLY ",
                        sourceEntityType.getKeyFields(dataset.getFields())
                            .stream()
                            .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                            .collect(Collectors.joining(",")),
                        limit.getOffset(),
                        limit.getCount());
                } else {
                    limitOffset = " FETCH FIRST " + limit.getCount() + " ROWS ONLY";
                }
            } else {
                if (limit.getOffset() != null) {
                    // On release 11 the rows are numbered in key order as IN_ROWNUM; offset 100
                    // and count 50 keep IN_ROWNUM 101 to 150.
                    baseTableSource = String
                        .format("SELECT s.*, ROW_NUMBER() OVER(ORDER BY %s) AS IN_ROWNUM FROM (%s) s",
                            sourceEntityType.getKeyFields(dataset.getFields())
                                .stream()
                                .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                                .collect(Collectors.joining(",")),
                            baseQuery.getTableSource());
                    limitOffset = String.format(" WHERE IN_ROWNUM > %s AND IN_ROWNUM <= %s", limit.getOffset(),
                        limit.getOffset() + limit.getCount());
                } else {
                    // Without an offset no stable order is needed, so ORDER BY NULL only numbers
                    // the rows so the first count can be taken.
                    baseTableSource = String
                        .format("SELECT s.*, ROW_NUMBER() OVER(ORDER BY NULL) AS IN_ROWNUM FROM (%s) s",
                            baseQuery.getTableSource());
                    limitOffset = String.format(" WHERE IN_ROWNUM <= %s", limit.getCount());
                }
            }
        } else {
            // With no limit the dataset's table source is selected in full.
            limitOffset = "";
            baseTableSource = baseQuery.getTableSource();
        }
        boolean hasGeometryField = fields.stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY);
        final QuerySpecification querySpec;
        if (hasGeometryField) {
            // Geometry columns need per-spatial-type SQL, so they go through
            // createQueryWithGeometries; the other branch builds the same shape of statement with
            // plain enquoted columns.
            querySpec = createQueryWithGeometries(fields, baseQuery, baseTableSource, limitOffset);
        } else {
            String fieldsSql =
                fields.stream()
                    .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(","));
            querySpec = new QuerySpecification(String.format("SELECT %s FROM (%s) q%s", fieldsSql, baseTableSource, limitOffset), baseQuery.getWiths(), baseQuery.getParams(), baseQuery.isAdHoc());
        }
        // sqlRunner runs the statement with the inherited extractors for these fields and the
        // requested geometry format, passing rows to rowConsumer instead of collecting them.
        sqlRunner.queryStream(
            querySpec,
            super.createExtractorsConstructor(fields, geometryFormat, cancellationService),
            rowConsumer,
            fields,
            cancellationService);
    }
}
