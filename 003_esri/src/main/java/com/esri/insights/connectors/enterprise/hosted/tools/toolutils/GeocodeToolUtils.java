/*
 * Static helpers that build and run PostgreSQL queries for geocoding tools. Each helper wraps a
 * caller-supplied source query as a subquery. They count or list the distinct combinations of
 * address fields, test key fields for duplicate or null values, and left-join a shape table back
 * onto the source rows by key equality. Every query runs through the given SQLRunner, and no state
 * is kept between calls.
 */
package com.esri.insights.connectors.enterprise.hosted.tools.toolutils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class GeocodeToolUtils {

    /**
     * A count equal to this limit still passes; only a larger count throws.
     */
    public static final Integer FEATURE_LIMIT = 100_000;

    private GeocodeToolUtils() {
    }

    /**
     * Ensures the dataset has at most 100,000 records and returns the record count
     */
    public static int checkDatasetFeatureLimit(Collection<PostgresField> requiredFieldList, String srcQuery, SQLRunner sqlRunner) {
        // The count is of distinct field combinations, not raw rows, so a source with 150,000 rows
        // and 90,000 distinct addresses passes.
        int featuresCount = getFeatureCount(requiredFieldList, srcQuery, sqlRunner);
        if (featuresCount > FEATURE_LIMIT) {
            throw Errors.LOCATE_GEOCODE_MAX_FEATURES.exception("limit", String.valueOf(FEATURE_LIMIT));
        }
        return featuresCount;
    }

    /**
     * match across the key fields
     *
     * @return row count of the distinct query
     */
    public static Integer getFeatureCount(Collection<PostgresField> requiredFieldList, String srcQuery, SQLRunner sqlRunner) {
        String requiredFields = requiredFieldList.stream().map(AbstractField::getName).map(PGUtils::escapeIdentifier)
                .collect(Collectors.joining(", "));
        // The inner SELECT DISTINCT collapses repeated address tuples, and the outer COUNT(*)
        // counts what remains.
        String countSQL = new StringTemplate("SELECT COUNT(*) FROM (SELECT DISTINCT ${address_fields} FROM (${query}) dist_query) count_query")
                .put("address_fields", requiredFields).put("query", srcQuery).build();
        return sqlRunner.query(countSQL, rs -> {
            // COUNT(*) with no GROUP BY yields exactly one row, so the result of next() is not
            // checked.
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * ROW_NUMBER is ordered by the same fields it is computed over, so the distinct rows get
     * objectid values 1 to n in sorted field order, which is repeatable for the same data.
     */
    public static String getDistinctTableQuery(Collection<PostgresField> requiredFieldList, String fromQuery) {
        String requiredFields = requiredFieldList.stream().map(AbstractField::getName).map(PGUtils::escapeIdentifier)
                .collect(Collectors.joining(", "));
        return new StringTemplate(
                "SELECT ${fields}, ROW_NUMBER() OVER (ORDER BY ${fields}) AS \"objectid\" FROM (SELECT DISTINCT ${fields} FROM (${query}) t) src")
                .put("fields", requiredFields).put("query", fromQuery).build();
    }

    /**
     * Field names are joined unescaped, so callers must pass names already valid in SQL. With
     * fields [a, b] the tail reads GROUP BY a, b HAVING COUNT(*) > 1 OR a IS NULL OR b IS NULL,
     * which flags both repeated keys and keys with a null part.
     */
    static String getUniqueNotNullSQL(String fromTable, Collection<String> fieldList) {
        String fields = fieldList.stream().collect(Collectors.joining(", "));
        String nullFields = fieldList.stream().collect(Collectors.joining(" IS NULL OR ", "OR ", " IS NULL"));
        return new StringTemplate("SELECT ${fields}, COUNT(*) FROM (${table}) t GROUP BY ${fields} HAVING COUNT(*) > 1 ${nullFields}")
                .put("fields", fields).put("table", fromTable).put("nullFields", nullFields).build();
    }

    public static boolean checkUniqueAndNotNull(String srcQuery, List<String> fields, SQLRunner sqlRunner) {
        String uniqueSql = getUniqueNotNullSQL(srcQuery, fields);
        return sqlRunner.query(uniqueSql, rs -> {
            // Any returned group means a duplicate or null key, so the result is true only when
            // the query returns no rows.
            boolean unique = !rs.next();
            rs.close();
            return unique;
        });
    }

    /**
     * LEFT JOIN keeps source rows that have no shape match, giving them a null geometry. The SQL
     * is executed here and its text is also returned so callers can reuse it.
     */
    public static String joinShapeTablesUnique(String srcQuery, String targetTable, List<String> keyFields, String outField, SQLRunner sqlRunner) {
        String joinExpr = createJoinExpression(keyFields, "t", "s");
        String joinSql = new StringTemplate(
                "SELECT  t.*, s.${geometryField} FROM (${srcQuery}) t LEFT JOIN ${shapeTable} s ON ${joinExpression}")
                .put("srcQuery", srcQuery).put("shapeTable", targetTable).put("joinExpression", joinExpr)
                .put("geometryField", PGUtils.escapeIdentifier(outField)).build();
        sqlRunner.execute(joinSql);
        return joinSql;
    }


    /**
     * Builds and runs the same join as joinShapeTablesUnique, here using the address field list as
     * the join keys.
     */
    public static String joinShapeTablesWithKey(String srcQuery, String targetTable, List<String> addressFieldSQL, String outField, SQLRunner sqlRunner) {
        String joinExpr = createJoinExpression(addressFieldSQL, "t", "s");
        String joinSql = new StringTemplate("SELECT  t.*, s.${geometryField} FROM (${srcQuery}) t LEFT JOIN ${shapeTable} s ON ${joinExpression}")
                .put("srcQuery", srcQuery).put("shapeTable", targetTable).put("joinExpression", joinExpr)
                .put("geometryField", PGUtils.escapeIdentifier(outField)).build();
        sqlRunner.execute(joinSql);
        return joinSql;
    }


    /**
     * Example: keys [addr, zip] give t.addr = s.addr AND t.zip = s.zip, with each table alias and
     * field name passed through escapeIdentifier.
     */
    private static String createJoinExpression(List<String> keyFields, String tableA, String tableB) {
        return keyFields
                .stream()
                .map(field -> new StringTemplate("${tableA}.${f} = ${tableB}.${f}").put("tableA", PGUtils.escapeIdentifier(tableA)).put("tableB", PGUtils.escapeIdentifier(tableB)).put("f", PGUtils.escapeIdentifier(field)).build())
                .collect(Collectors.joining(" AND "));
    }

}
