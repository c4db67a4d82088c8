/*
 * Builds the final SELECT for reading a dataset. It resolves the requested fields, gets the
 * dataset's inner query and wraps it with a column list in which geometry columns are returned
 * through ST_ASBINARY under their own names. Rows are ordered by the requested fields or by the
 * key fields. Without a count the query is a plain ORDER BY; with a count the dialect's PAGINATION
 * clause adds limit and offset.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.IdentifierEnquoterJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

public final class QueryGenerator {
    private final SQLDialect sqlDialect;
    private final IdentifierEnquoterJDBC enquoter;

    /**
     * The enquoter is taken from the dialect once and reused for every identifier.
     */
    public QueryGenerator(SQLDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
    }

    public QuerySpecification createQuery(DatasetJDBC dataset, List<String> outFields,
                                          List<OrderBy> orderByFields,
                                          @Nullable Integer offset, @Nullable Integer count,
                                          boolean requireExceedTransferLimitFlag) {
        // An empty outFields means all dataset fields; otherwise the names are looked up in the
        // order given.
        List<FieldJDBC> fields = outFields.isEmpty() ? dataset.getFields()
                                                     : outFields.stream().map(dataset::getField).collect(Collectors.toList());

        EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(fields);

        QuerySpecification query = dataset.getQuerySpecification(sourceEntityType, fields, sqlDialect);
        // Only geometry columns are converted, to well-known binary by the dialect's ST_ASBINARY
        // function, and they keep their internal name as alias.
        String fieldsSql = fields.stream().map(f -> {
            if (f.getType() == FieldType.GEOMETRY) {
                return sqlDialect.getFunction(SQLFunctionName.ST_ASBINARY).translate(enquoter.enquote(f.getInternalName())) + "AS " + enquoter.enquote(f.getInternalName());
            } else {
                return enquoter.enquote(f.getInternalName());
            }
        }).collect(Collectors.joining(","));
        String orderBy = getOrderBy(dataset, sourceEntityType, orderByFields);

        String resultSql;
        // Without a count no limit applies and any offset is ignored.
        if (count == null) {
            resultSql = new StringTemplate("SELECT ${cols} FROM (${inner}) t ORDER BY ${orderby}")
                .put("cols", fieldsSql)
                .put("inner", query.getTableSource())
                .put("orderby", orderBy)
                .build();
        } else {
            // The inner pagination select lists plain quoted columns, and binary conversion
            // happens only in the outer select. When the caller needs the exceeded-limit flag, one
            // extra row is fetched: a count of 100 asks for 101 rows, so the caller can tell that
            // more exist. A null offset becomes 0.
            String paginationSql = sqlDialect.createSql(SQLClause.PAGINATION, Map.of(
                "columns", fields.stream().map(f -> enquoter.enquote(f.getInternalName())).collect(Collectors.joining(",")),
                "source", query.getTableSource(),
                "orderby", orderBy,
                "limit", requireExceedTransferLimitFlag ? (count + 1) : count,
                "offset", offset == null ? 0 : offset
            ));
            resultSql = new StringTemplate("SELECT ${cols} FROM (${s}) s")
                .put("cols", fieldsSql)
                .put("s", paginationSql)
                .build();
        }
        return QuerySpecification.newInstance(resultSql, query);
    }

    /**
     * A null or empty orderByFields falls back to the entity type's key fields joined by commas,
     * so paged results still have a fixed order. Otherwise each entry uses the dialect's ASC or
     * DESC template with the field's quoted internal name, and any direction other than ASC is
     * treated as DESC.
     */
    private String getOrderBy(DatasetJDBC dataset, EntityType<FieldJDBC> entityType, List<OrderBy> orderByFields) {
        if (CollectionUtils.isEmpty(orderByFields)) {
            return entityType.getKeyFields(dataset.getFields())
                .stream()
                .map(f -> enquoter.enquote(f.getInternalName()))
                .collect(Collectors.joining(","));
        } else {
            return orderByFields.stream()
                .map(f -> sqlDialect.createSql(
                    f.getDirection() == OrderBy.Direction.ASC ? SQLClause.COLUMN_ASC_IN_ORDER_BY : SQLClause.COLUMN_DESC_IN_ORDER_BY,
                    Map.of("column", enquoter.enquote(dataset.getField(f.getField()).getInternalName()))))
                .collect(Collectors.joining(","));
        }
    }
}
