/*
 * Turns a dataset's SQL into PostgreSQL SELECT statements by wrapping it as subquery q and adding
 * ORDER BY, OFFSET and LIMIT clauses, then runs them through the shared PostgreSQLRunner. The
 * public query builds a feature set from one capped page of rows, while the protected query
 * streams rows to a consumer with optional key-ordered paging. Both paths render geometry columns
 * through the subclass's geometryFieldSql and list every other column by its quoted internal name.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class PostgresQueryServiceBase<M extends AbstractQueryService.QueryFieldMeta> extends
    AbstractQueryService<PostgresDataset, PostgresField, M> {

    /**
     * Both query paths run through this runner, and each call passes the caller's
     * CancellationService.
     */
    protected final PostgreSQLRunner sqlRunner;

    public PostgresQueryServiceBase(PostgreSQLRunner sqlRunner, PostgresConnector connector) {
        super(connector);
        this.sqlRunner = sqlRunner;
    }

    /**
     * Columns are found by internal name, the same name the column lists here select.
     */
    @Override
    protected int mapFieldToColumn(ResultSet rs, PostgresField field) throws SQLException {
        return rs.findColumn(field.getInternalName());
    }

    /**
     * Only the DATE, TIME and TIMESTAMP database types get a DateType; every other type yields
     * null.
     */
    protected AbstractQueryService.QueryFieldMeta mapFieldToQueryFieldMetaBase(PostgresField field) {
        DbType dbType = DbType.fromFieldType(field.getType(), field.getSpatialType());
        DateType dateType;
        switch (dbType) {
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
                dateType = null;
                break;
        }
        return new AbstractQueryService.QueryFieldMeta(field, dateType);
    }

    /**
     * Each OrderBy names a dataset field. That field's internal name is quoted and passed to
     * getOrderByWithNullsPriority, and the resulting parts are joined with commas. A null or empty
     * list adds no clause.
     */
    private static String getOrderBy(PostgresDataset dataset, List<OrderBy> orderByFields) {
        if (orderByFields != null && !orderByFields.isEmpty()) {
            return " ORDER BY " + orderByFields.stream().map(f ->
                f.getOrderByWithNullsPriority(IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
                .collect(Collectors.joining(","));
        } else {
            return "";
        }
    }

    /**
     * A null, zero or negative offset adds nothing.
     */
    private static String getOffset(Integer resultOffset) {
        if (resultOffset != null && resultOffset > 0) {
            return " OFFSET " + resultOffset;
        }
        return "";
    }

    /**
     * The clauses are appended in the order ORDER BY, OFFSET, LIMIT, and the limit is one more
     * than maxRecordCount. For example, a maximum of 1000 ends the SQL with LIMIT 1001.
     */
    private static String addLimitOffset(PostgresDataset dataset, @Nullable List<OrderBy> orderByFields,
        @Nullable Integer resultOffset, int maxRecordCount, String query) {
        query += getOrderBy(dataset, orderByFields);
        query += getOffset(resultOffset);
        query += " LIMIT " + (maxRecordCount + 1);
        return query;
    }

    @Override
    public QueryResult query(PostgresDataset dataset, List<String> outFields,
        @Nullable List<OrderBy> orderByFields, @Nullable Integer resultOffset, @Nullable Integer resultRecordCount,
        FeatureSetFormat format, CancellationService cancellationService) {
        // An empty outFields selects every field of the dataset.
        List<PostgresField> fields = outFields.isEmpty() ? dataset.getFields() :
            outFields.stream().map(dataset::getField).collect(Collectors.toList());
        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(fields);
        // The geometry fields are reduced with StreamUtils.onlyOne, which is given the
        // MORE_THAN_ONE_GEOMETRY_FIELD error.
        PostgresField geometryField = fields.stream().filter(f -> f.getType() == FieldType.GEOMETRY)
            .reduce(StreamUtils.onlyOne(Errors.MORE_THAN_ONE_GEOMETRY_FIELD::exception)).orElse(null);
        int maxRecordCount;
        String query;
        // With a geometry field, the row cap also depends on the geometry type. Ordering and
        // paging are applied inside the wrapped query, so the outer SELECT renders geometry only
        // for the rows that are kept.
        if (geometryField != null) {
            maxRecordCount = AbstractQueryService.getMaxRecordCount(resultRecordCount, geometryField.getGeometryType());
            String baseQuery = dataset.getQuery(sourceEntityType, Collections.emptyList());
            baseQuery = String.format("SELECT * FROM (%s) q", baseQuery);
            baseQuery = addLimitOffset(dataset, orderByFields, resultOffset, maxRecordCount, baseQuery);
            // This path always asks for JAVA_GEOMETRY, whatever the requested format.
            query = createQueryWithGeometries(fields, baseQuery, GeometryFormat.JAVA_GEOMETRY);
        } else {
            maxRecordCount = AbstractQueryService.getMaxRecordCount(resultRecordCount, null);
            // Without a geometry field, the dataset query is built for the chosen fields directly.
            query = dataset.getQuery(sourceEntityType, fields);
            query = String.format("SELECT * FROM (%s) q", query);
            query = addLimitOffset(dataset, orderByFields, resultOffset, maxRecordCount, query);
        }
        // createFeatureSet reads the result with the same fields, geometry field and
        // maxRecordCount that shaped the query.
        return sqlRunner.query(query, resultSet -> createFeatureSet(fields, geometryField, resultSet, maxRecordCount, format, cancellationService), cancellationService);
    }

    @Override
    protected void query(PostgresDataset dataset, List<String> outFields, Consumer<Object[]> rowConsumer,
        GeometryFormat geometryFormat, @Nullable Limit limit, CancellationService cancellationService) {
        // Unlike the public query, an empty outFields is not expanded to all fields here.
        List<PostgresField> fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(fields);
        String baseQuery = dataset.getQuery(sourceEntityType, fields);
        boolean hasGeometryField = fields.stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY);
        String limitOffset = "";
        // With no limit the whole result streams. With only a count, a LIMIT is added without any
        // ordering.
        if (limit != null) {
            //order by is needed to guarantee reliable paging results
            if (limit.getOffset() != null) {
                // Paging orders by the entity type's key fields. For example, key id with offset
                // 200 and count 100 appends ORDER BY quoted id OFFSET 200 LIMIT 100.
                limitOffset += " ORDER BY " + sourceEntityType.getKeyFields(dataset.getFields()).stream()
                    .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(","));
                limitOffset += " OFFSET " + limit.getOffset();
            }
            limitOffset += " LIMIT " + limit.getCount();
        }
        String query;
        if (hasGeometryField) {
            query = createQueryWithGeometries(fields, baseQuery, geometryFormat);
        } else {
            String fieldsSql = fields.stream()
                .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
                .collect(Collectors.joining(","));
            query = String.format("SELECT %s FROM (%s) q", fieldsSql, baseQuery);
        }
        // The paging clause follows the outer SELECT, and the extractors are built for the fields
        // in the same order as the select list.
        sqlRunner.queryStream(query + limitOffset, super.createExtractorsConstructor(fields, geometryFormat, cancellationService), rowConsumer, cancellationService);
    }

    /**
     * Output columns follow the order of fields, and each geometry field is rendered in the
     * requested format.
     */
    private String createQueryWithGeometries(List<PostgresField> fields, String baseQuery, GeometryFormat geometryFormat) {
        String fieldsSql =
            fields.stream()
                .map(f -> {
                    if (f.getType() == FieldType.GEOMETRY) {
                        return geometryFieldSql(f, geometryFormat);
                    } else {
                        return IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName());
                    }
                })
                .collect(Collectors.joining(","));
        return String.format("SELECT %s FROM (%s) q", fieldsSql, baseQuery);
    }

    /**
     * Returns the select-list SQL for one geometry field in the given format;
     * createQueryWithGeometries calls it once per geometry field.
     */
    protected abstract String geometryFieldSql(PostgresField field, GeometryFormat geometryFormat);
}
