/*
 * Builds a query that reprojects one geometry column to a target SRID. It selects the key columns,
 * the transformed geometry under its original quoted name and any extra fields, all from the
 * source query used as derived table "s".
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;

import java.util.List;
import java.util.stream.Collectors;

public class ProjectionServiceJDBC {
    private ProjectionServiceJDBC() {
        // Utility class
    }

    public static QuerySpecification project(
            SQLDialect dialect,
            List<FieldJDBC> keys,
            GeometryFieldJDBC geometryFieldToProject,
            String fieldsExpression,
            int toSrid,
            QuerySpecification sourceQuery) {

        // fieldsExpression is inserted right after the geometry alias with only a space before it.
        // A non-empty value must therefore start with its own comma, and an empty string adds no
        // columns.
        String projectionSql = new StringTemplate("SELECT ${keys}, ${transformed} as ${name} ${fields} FROM (${s}) s")
                .put("keys", keys.stream()
                        .map(FieldJDBC::getInternalName)
                        .map(dialect::enquote)
                        .collect(Collectors.joining(",")))
                .put("transformed", dialect.createSql(SQLFunctionName.ST_TRANSFORM,
                        dialect.enquote(geometryFieldToProject.getInternalName()),
                        toSrid))
                .put("fields", fieldsExpression)
                .put("name", dialect.enquote(geometryFieldToProject.getInternalName()))
                .put("s", sourceQuery.getTableSource())
                .build();

        // The new specification is chained to sourceQuery rather than replacing it.
        return QuerySpecification.newInstance(projectionSql, sourceQuery);
    }
}
