/*
 * Turns dataset query requests into T-SQL text and runs it through the SQLServerSQLRunner held by
 * the service. Both query overloads follow the same steps. They resolve field names to
 * SqlServerField objects, ask the dataset for an entity type and a base QuerySpecification, wrap
 * that base query as a derived table aliased q, and append paging clauses and FOOTER. Geometry
 * columns go through STAsBinary, so they come back as well-known binary under their own column
 * name. The streaming overload hands rows to a consumer, and the public overload returns a
 * QueryResult bounded by a maximum record count.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class SqlServerQueryService extends AbstractQueryService<SqlServerDataset, SqlServerField, AbstractQueryService.QueryFieldMeta> {
    /**
     * Appended to each generated statement. MAXRECURSION 0 lifts SQL Server's recursion cap on
     * recursive common table expressions, and an OPTION clause must end the statement, so it is
     * always concatenated last.
     */
    private final static String FOOTER = " option (maxrecursion 0)";

    private final SQLServerSQLRunner sqlRunner;

    /* package */ SqlServerQueryService(ToolFactory toolFactory, SQLServerSQLRunner sqlRunner) {
        super(toolFactory);
        this.sqlRunner = sqlRunner;
    }

    @Override
    protected int mapFieldToColumn(ResultSet rs, SqlServerField field) throws SQLException {
        // Columns are found by the field's internal name, so every SELECT built here must keep
        // that name as the column label. That is why geometry columns are re-aliased after
        // STAsBinary. findColumn throws SQLException when the label is absent.
        return rs.findColumn(field.getInternalName());
    }

    @Override
    protected QueryFieldMeta mapFieldToQueryFieldMeta(ResultSet rs, int columnIndex, SqlServerField field, CancellationService cancellationService) {
        // Only the DATE, TIME and TIMESTAMP database types get a DateType; any other type leaves
        // dateType null in the QueryFieldMeta.
        DbType dbType = DbType.fromFieldType(field.getType(), false);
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
        }
        return new QueryFieldMeta(field, dateType);
    }

    /**
     * Each sort field is resolved through the dataset to its quoted internal name and rendered by
     * OrderBy.getOrderBy. With no sort fields and no offset the result is empty, and getOffset and
     * getFetch then also return empty, so the statement carries no row limit at all.
     */
    private static String getOrderBy(SqlServerDataset dataset, List<OrderBy> orderByFields, Integer resultOffset) {
        if (orderByFields != null && !orderByFields.isEmpty()) {
            return " ORDER BY " + orderByFields.stream()
                    .map(f -> f.getOrderBy(IdentifierEnquoterMSSQL.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
                    .collect(Collectors.joining(","));
        }
        else if (resultOffset != null) {
            // we must specify an order by when we specify an offset
            return " ORDER BY (SELECT 1)";
        }
        else {
            return "";
        }
    }

    /**
     * OFFSET is emitted only after an ORDER BY, which T-SQL requires. A null, zero or negative
     * offset becomes OFFSET 0, so any ordered query still gets a clause for getFetch to follow.
     */
    private static String getOffset(String orderBy, Integer resultOffset) {
        if (orderBy != null && !orderBy.isEmpty()) {
            // some sensible default
            if (resultOffset != null && resultOffset > 0) {
                return " OFFSET " + resultOffset + " ROWS ";
            }
            else {
                return " OFFSET 0 ROWS ";
            }
        }
        else {
            return "";
        }
    }

    private static String getFetch(String offset, int maxRecordCount) {
        if (offset != null && !offset.isEmpty()) {
            // One row beyond maxRecordCount is requested: a cap of 1000 yields FETCH NEXT 1001
            // ROWS ONLY. FETCH is legal only after OFFSET, hence the check on offset.
            return " FETCH NEXT " + (maxRecordCount + 1) + " ROWS ONLY";
        }
        else {
            return "";
        }
    }

    /**
     * Keeps the order of the field list and sends geometry fields through geometryFieldSql. The
     * paging text goes between the alias q and FOOTER. The declarations and WITH clauses of the
     * base query are passed along unchanged.
     */
    private static QuerySpecification createQueryWithGeometries(List<SqlServerField> fields, QuerySpecification baseQuery, String offsetLimit) {
        String fieldsSql = fields.stream()
                .map(f -> {
                    if (f.getType() == FieldType.GEOMETRY) {
                        return geometryFieldSql(f);
                    }
                    else {
                        return IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName());
                    }
                })
                .collect(Collectors.joining(","));
        return new QuerySpecification(String.format("SELECT %s FROM (%s) q%s%s", fieldsSql, baseQuery.getTableSource(), offsetLimit, FOOTER),
                baseQuery.getDeclares(),
                baseQuery.getWiths());
    }

    private static String geometryFieldSql(SqlServerField geometryField) {
        // For a quoted column x this yields x.STAsBinary() AS x. The spatial value is converted to
        // well-known binary while keeping the label that findColumn looks up.
        return String.format(
                "%1$s.STAsBinary() AS %1$s",
                IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()));
    }

    /**
     * With an offset, rows are ordered by the entity type's key fields so that paging follows a
     * fixed order. For example, offset 20 and count 10 give ORDER BY <keys> OFFSET 20 ROWS FETCH
     * NEXT 10 ROWS ONLY. Without an offset, ORDER BY (SELECT NULL) meets the OFFSET syntax without
     * sorting, and only the first count rows are taken. A null limit gives a single space.
     */
    private static String constructLimitOffset(SqlServerDataset dataset,
                                               @Nullable Limit limit,
                                               EntityType<SqlServerField> sourceEntityType) {
        String limitOffset;
        if (limit != null) {
            if (limit.getOffset() != null) {
                limitOffset = String.format(" ORDER BY %s OFFSET %s ROWS FETCH NEXT %s ROWS ONLY",
                        sourceEntityType.getKeyFields(dataset.getFields()).stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")),
                        limit.getOffset(),
                        limit.getCount());
            }
            else {
                limitOffset = String.format(" ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH FIRST %s ROWS ONLY",
                        limit.getCount());
            }
        }
        else {
            limitOffset = " ";
        }
        return limitOffset;
    }

    @Override
    protected void query(SqlServerDataset dataset,
                         List<String> outFields,
                         Consumer<Object[]> rowConsumer,
                         GeometryFormat geometryFormat,
                         @Nullable Limit limit,
                         CancellationService cancellationService) {

        // Unlike the public overload, an empty outFields list is not expanded to all dataset
        // fields here.
        List<SqlServerField> fields = outFields.stream().map(dataset::getField).collect(Collectors.toList());
        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(fields);

        QuerySpecification baseQuery = dataset.getQuerySpec(sourceEntityType, fields);

        boolean hasGeometryField = fields.stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY);

        String limitOffset = constructLimitOffset(dataset, limit, sourceEntityType);

        QuerySpecification querySpec;
        if (hasGeometryField) {
            querySpec = createQueryWithGeometries(fields,
                    baseQuery,
                    limitOffset
            );
        }
        else {
            String fieldsSql = fields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
            querySpec = new QuerySpecification(String.format("SELECT %s FROM (%s) q%s%s", fieldsSql, baseQuery.getTableSource(), limitOffset, FOOTER),
                    baseQuery.getDeclares(),
                    baseQuery.getWiths());
        }

        sqlRunner.queryStream(querySpec,
                super.createExtractorsConstructor(fields, geometryFormat, cancellationService),
                rowConsumer,
                cancellationService);
    }

    @Override
    public QueryResult query(SqlServerDataset dataset,
                             List<String> outFields,
                             List<OrderBy> orderByFields,
                             Integer resultOffset,
                             Integer resultRecordCount,
                             FeatureSetFormat format,
                             CancellationService cancellationService) {

        // An empty outFields list means every dataset field.
        List<SqlServerField> fields = outFields.isEmpty() ?
                dataset.getFields() :
                outFields.stream().map(dataset::getField).collect(Collectors.toList());

        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(fields);

        QuerySpecification query = dataset.getQuerySpec(sourceEntityType, fields);

        // StreamUtils.onlyOne is handed the MORE_THAN_ONE_GEOMETRY_FIELD error for the case of two
        // or more geometry fields; with none, geometryField is null.
        SqlServerField geometryField = fields
                .stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .reduce(StreamUtils.onlyOne(Errors.MORE_THAN_ONE_GEOMETRY_FIELD::exception))
                .orElse(null);

        String queryTableSource;

        if (geometryField != null) {
            String fieldsSql = fields.stream()
                    .filter(f -> f.getType() != FieldType.GEOMETRY)
                    .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(","));

            // Plain columns come first and the geometry column last. The comma after the plain
            // columns is added only when some exist, so a geometry-only request yields SELECT
            // x.STAsBinary() AS x.
            queryTableSource = StringTemplate.format("SELECT ${fields}${shape}.STAsBinary() AS ${shape} FROM (${query}) q ")
                    .put("fields", fieldsSql.isEmpty() ? "" : fieldsSql + ",")
                    .put("shape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()))
                    .put("query", query.getTableSource())
                    .build();
        }
        else {
            // SELECT * returns every column the base query produces, not only the requested
            // fields.
            queryTableSource = String.format("SELECT * FROM (%s) q ", query.getTableSource());
        }

        int maxRecordCount = getMaxRecordCount(
                resultRecordCount,
                geometryField != null ? geometryField.getGeometryType() : null
        );

        String orderBy = getOrderBy(dataset, orderByFields, resultOffset);
        String offset = getOffset(orderBy, resultOffset);
        String fetch = getFetch(offset, maxRecordCount);

        // The clauses have to stay in this order, ORDER BY then OFFSET then FETCH then the OPTION
        // footer, to match T-SQL grammar.
        queryTableSource += orderBy + offset + fetch + FOOTER;

        return sqlRunner.query(QuerySpecification.newInstance(queryTableSource, query),
                resultSet -> createFeatureSet(fields, geometryField, resultSet, maxRecordCount, format, cancellationService),
                cancellationService);
    }
}
