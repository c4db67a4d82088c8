/*
 * Builds the SQL expressions that compare a left field with a right field, and creates PostgreSQL
 * indexes on the columns used in those comparisons. The comparison methods and the index methods
 * choose between the same three forms: lower(trim(...)) of the text when casing and whitespace are
 * ignored, a ::TEXT cast when the types differ and the field is not a string, and otherwise the
 * bare quoted column. Each named index gets a name hashed from its table and expression, and its
 * creation goes through createIndexCached from the base class. The statement then runs as the
 * Insights user or through the SDS data source, depending on the table's schema, and
 * PGUtils.analyzeTable runs after it.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.AbstractIndexService;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class PostgresIndexService extends AbstractIndexService<PostgresField, PostgresDataset> {
    /**
     * Used for tables in the Insights connection's own schema, and in every case by
     * createIndexSimple and the dataset spatial index.
     */
    private final DataSource insightsManagedDataSource;
    /**
     * Used by createIndex for tables in any schema other than the Insights connection's schema.
     */
    private final DataSource sdsManagedDataSource;
    /**
     * When true, the comparison paths wrap every field in lower(trim(...)), whatever its type. The
     * public single-field createExpressionIndex does this only for STRING fields.
     */
    private final boolean isIgnoreCasingAndWhitespace;

    public PostgresIndexService(String indexCacheKeyPrefix, DataSource insightsManagedDataSource, DataSource sdsManagedDataSource, boolean isIgnoreCasingAndWhitespace) {
        super(indexCacheKeyPrefix);
        this.insightsManagedDataSource = insightsManagedDataSource;
        this.sdsManagedDataSource = sdsManagedDataSource;
        this.isIgnoreCasingAndWhitespace = isIgnoreCasingAndWhitespace;
    }

    /**
     * The name is deterministic, so the same table and expression always give the same name. It is
     * "insights_" plus 32 hex digits of MD5, 41 characters in all, which stays under PostgreSQL's
     * 63-byte identifier limit however long the inputs are.
     */
    private static String getIndexName(String table, String expression) {
        return String.format("insights_%s", DigestUtils.md5Hex(table + expression));
    }

    /**
     * castAsTime is checked first and wins if both flags are set. With prefix "a." the result is
     * a. plus the quoted column plus ::TEXT, or the same column inside CAST(... AS TIME) or
     * CAST(... AS DATE) before the ::TEXT.
     */
    private static String castToString(PostgresField field, String usePrefix, boolean castAsTime, boolean castAsDate) {
        if (castAsTime) {
            return "CAST(" + usePrefix +
                    IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()) +
                    " AS TIME)::TEXT";
        } else if (castAsDate) {
            return "CAST(" + usePrefix +
                    IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()) +
                    " AS DATE)::TEXT";
        } else {
            return usePrefix + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName())
                    + "::TEXT";
        }
    }

    /**
     * Uses the same text as castToString, trimmed and lowercased, so 'Abc ' and 'abc' compare
     * equal.
     */
    private static String trimAndLowercase(PostgresField field, String usePrefix, boolean castAsTime, boolean castAsDate) {
        return String.format("lower(trim(%s))", castToString(field, usePrefix, castAsTime, castAsDate));
    }

    /**
     * When a left TIMESTAMP is compared with a right TIME it is cut to its time part, and when
     * compared with a right DATE it is cut to its date part, so both sides render as the same kind
     * of text.
     */
    public String getLeftFieldEscapedExpresssion(Field left, Field right, String usePrefix) {
        return getFieldExpression((PostgresField) left, left.getType() == right.getType(), usePrefix,
                left.getType() == FieldType.TIMESTAMP && right.getType() == FieldType.TIME,
                left.getType() == FieldType.TIMESTAMP && right.getType() == FieldType.DATE);
    }

    /**
     * Mirrors the left case: the flags test for a right TIMESTAMP set against a left TIME or DATE.
     */
    public String getRightFieldEscapedExpresssion(Field left, Field right, String usePrefix) {
        return getFieldExpression((PostgresField) right, left.getType() == right.getType(), usePrefix,
                left.getType() == FieldType.TIME && right.getType() == FieldType.TIMESTAMP,
                left.getType() == FieldType.DATE && right.getType() == FieldType.TIMESTAMP);
    }

    /**
     * Passes the same flags as getLeftFieldEscapedExpresssion so the index is built on the left
     * side of the comparison. Index expressions use no table prefix.
     */
    public void createIndexIfMissingLeft(Field left, Field right, CancellationService cancellationService) {
        createExpressionIndex((PostgresField) left, left.getType() == right.getType(),
                left.getType() == FieldType.TIMESTAMP && right.getType() == FieldType.TIME,
                left.getType() == FieldType.TIMESTAMP && right.getType() == FieldType.DATE, cancellationService);
    }

    /**
     * Passes the same flags as getRightFieldEscapedExpresssion so the index is built on the right
     * side of the comparison.
     */
    public void createIndexIfMissingRight(Field left, Field right, CancellationService cancellationService) {
        createExpressionIndex((PostgresField) right, left.getType() == right.getType(),
                left.getType() == FieldType.TIME && right.getType() == FieldType.TIMESTAMP,
                left.getType() == FieldType.DATE && right.getType() == FieldType.TIMESTAMP, cancellationService);
    }

    /**
     * Example: a left INTEGER against a right STRING, with casing not ignored, gives the integer
     * side as prefix plus the quoted column plus ::TEXT, while the string side stays the bare
     * quoted column.
     */
    private String getFieldExpression(PostgresField field, boolean sameType, String usePrefix, boolean castAsTime, boolean castAsDate) {
        if (isIgnoreCasingAndWhitespace) {
            return trimAndLowercase(field, usePrefix, castAsTime, castAsDate);
        } else if (!sameType && field.getType() != FieldType.STRING) {
            return castToString(field, usePrefix, castAsTime, castAsDate);
        } else {
            return usePrefix + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName());
        }
    }

    /**
     * Indexes a single field outside the comparison path. A field whose expression equals its
     * internal name is a plain column. A computed expression is passed on as written, without
     * extra parentheses, so its text has to form a valid index element by itself.
     */
    public void createExpressionIndex(PostgresField field, CancellationService cancellationService) {
        if (field.getExpression().equals(field.getInternalName())) {
            // Only string columns get the lower(trim()) index here; other types keep a plain
            // column index even when casing is ignored.
            if (field.getType() == FieldType.STRING && isIgnoreCasingAndWhitespace) {
                // The extra parentheses are required because PostgreSQL accepts an expression
                // index element only when it is wrapped in its own pair.
                createIndexWrapInParentheses(field.getTable(), trimAndLowercase(field, "", false, false), cancellationService);
            } else {
                createIndexNoWrap(field.getTable(), IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()), cancellationService);
            }
        } else {
            createIndexNoWrap(field.getTable(), field.getExpression(), cancellationService);
        }
    }

    /**
     * Follows the branch order of getFieldExpression, except that dates get a range index instead
     * of an index on their text form.
     */
    private void createExpressionIndex(PostgresField field, boolean sameType, boolean castAsTime, boolean castAsDate, CancellationService cancellationService) {
        if (isIgnoreCasingAndWhitespace) {
            createIndexWrapInParentheses(field.getTable(), trimAndLowercase(field, "", castAsTime, castAsDate), cancellationService);
        } else if (!sameType && field.getType() != FieldType.STRING) {
            // DATE fields, and TIMESTAMP fields compared with a DATE (cast to DATE first), get an
            // SP-GiST index over daterange(d, d, '[]'), which is the inclusive range covering that
            // single day.
            if (field.getType() == FieldType.DATE || castAsDate) {
                // index the column as a single-day date range
                String dateColumn = String.format(castAsDate ? "CAST(%s AS DATE)" : "%s", IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()));
                // createIndexForDate adds no parentheses, because this expression begins with the
                // USING clause.
                createIndexForDate(field.getTable(), String.format("USING spgist(daterange(%1$s, %1$s, '[]'))", dateColumn), cancellationService);
            } else {
                // Other mismatched non-string fields, including a TIMESTAMP cut to TIME, get an
                // index on their ::TEXT form.
                createIndexWrapInParentheses(field.getTable(), castToString(field, "", castAsTime, castAsDate), cancellationService);
            }
        } else {
            // Same-type or string comparisons index the bare column.
            createIndexNoWrap(field.getTable(), IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()), cancellationService);
        }
    }

    /**
     * Unlike createIndex, this method hashes the name from tableName exactly as passed and never
     * splits off a schema. It always runs on the Insights data source. The expression goes inside
     * a single pair of parentheses.
     */
    public void createIndexSimple(String tableName, String expression, CancellationService cancellationService) {
        String idxName = getIndexName(tableName, expression);
        createIndexCached(idxName, () -> {
            StringTemplate createStmt =
                    new StringTemplate("CREATE INDEX ${indexName} ON ${tableName} (${expression})")
                            .put("indexName", IdentifierEnquoterPostgres.ENQUOTER.enquote(idxName))
                            .put("tableName", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName))
                            .put("expression", expression);
            SQLRunner sqlRunner = new PostgreSQLRunner(insightsManagedDataSource);
            sqlRunner.execute(createStmt.build(), cancellationService, false);
            PGUtils.analyzeTable(tableName, sqlRunner, cancellationService);
        });
    }

    /**
     * The dataset spatial index always runs as the Insights user.
     */
    @Override
    public void newSpatialIndex(String table, PostgresField geometryField, CancellationService cancellationService) {
        newSpatialIndex(table, geometryField.getInternalName(), new PostgreSQLRunner(insightsManagedDataSource), cancellationService);
    }

    /**
     * PostgreSQL picks the index name here, and this path does not go through createIndexCached.
     */
    public void newSpatialIndex(String tableName, String shapeFieldName, SQLRunner sqlRunner, CancellationService cancellationService) {
        StringTemplate createStmt =
                new StringTemplate("CREATE INDEX ON ${tableName} "
                        + "USING GIST(${shapeFieldName})")
                        .put("tableName", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName))
                        .put("shapeFieldName", IdentifierEnquoterPostgres.ENQUOTER.enquote(shapeFieldName));
        sqlRunner.execute(createStmt.build(), cancellationService);
        PGUtils.analyzeTable(tableName, sqlRunner, cancellationService);
    }

    /**
     * The outer parentheses are the column list; the inner pair marks an expression index element.
     */
    private void createIndexWrapInParentheses(String qualifiedTableName, String expression, CancellationService cancellationService) {
        createIndex(qualifiedTableName, expression, "CREATE INDEX {0} ON {1} (({2}))", cancellationService);
    }

    private void createIndexNoWrap(String qualifiedTableName, String expression, CancellationService cancellationService) {
        createIndex(qualifiedTableName, expression, "CREATE INDEX {0} ON {1} ({2})", cancellationService);
    }

    private void createIndexForDate(String qualifiedTableName, String expression, CancellationService cancellationService) {
        createIndex(qualifiedTableName, expression, "CREATE INDEX {0} ON {1} {2}", cancellationService);
    }

    /**
     * Builds one multi-column index per table from all of that table's fields, skipping fields
     * with no table. For example, column a and expression x+1 on table t give ON t (quoted
     * a,(x+1)).
     */
    @Override
    public void newIndex(List<PostgresField> fields, PostgresDataset dataset, CancellationService cancellationService) {
        //default implementation Postgres

        Map<String, List<PostgresField>> fieldsPerTable = fields.stream()
                .filter(f -> f.getTable() != null).collect(Collectors.groupingBy(PostgresField::getTable));

        fieldsPerTable.forEach((table, tableFields) -> {
            if (!tableFields.isEmpty()) {
                createIndex(table, tableFields.stream().map(f -> {
                    if (f.getInternalName().equals(f.getExpression())) {
                        return IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName());
                    } else {
                        return String.format("(%s)", f.getExpression());
                    }
                }).collect(Collectors.joining(",")), "CREATE INDEX {0} ON {1} ({2})", cancellationService);
            }
        });
    }

    /**
     * The pattern placeholders are {0} index name, {1} quoted schema and table, {2} expression.
     * The expression is passed as a MessageFormat argument rather than as part of the pattern, so
     * single quotes inside it, such as '[]', pass through unchanged.
     */
    private void createIndex(String qualifiedTableName, String expression, String createIndexExpression, CancellationService cancellationService) {
        String[] parts = getTableNameParts(qualifiedTableName);
        // A null or empty table name creates nothing and returns quietly.
        if (parts == null) {
            return;
        }
        String table = parts[1];
        // The hash is built from the table without its schema, plus the expression.
        String idxName = getIndexName(table, expression);
        createIndexCached(idxName, () -> {
            String schema = parts[0];
            String insightsSchema;
            // The connection is opened only to read its current schema, and try-with-resources
            // closes it right after.
            try (Connection insightsConnection = insightsManagedDataSource.getConnection()) {
                insightsSchema = insightsConnection.getSchema();
            }
            if (schema == null) {
                //unqualified table name: use the schema of the Insights connection
                schema = insightsSchema;
            }
            CatalogTable catalogTable = new CatalogTable(schema, table);
            String sqlCreate = MessageFormat.format(createIndexExpression,
                    IdentifierEnquoterPostgres.ENQUOTER.enquote(idxName), IdentifierEnquoterPostgres.ENQUOTER.enquote(catalogTable), expression);

            // Schemas are compared case-insensitively: a table in the Insights schema is indexed
            // as that user, and a table in any other schema goes through the SDS data source.
            boolean useInsightsUser = insightsSchema.equalsIgnoreCase(schema);
            SQLRunner runner = useInsightsUser ? new PostgreSQLRunner(insightsManagedDataSource) : new PostgreSQLRunner(sdsManagedDataSource);
            runner.execute(sqlCreate, cancellationService, false);

            // The analyze step gets the resolved schema.table, so an unqualified name still refers
            // to the Insights schema.
            PGUtils.analyzeTable(schema + "." + table, runner, cancellationService);
        });
    }

    /**
     * Splits on every dot. "t" gives {null, t}, "s.t" gives {s, t}, and "db.s.t" drops the leading
     * part to give {s, t}. Null or empty input gives null.
     */
    private String[] getTableNameParts(String fullTableName) {
        if (StringUtils.isEmpty(fullTableName)) {
            return null;
        }
        String[] parts = fullTableName.split("\\.");
        String[] result = new String[0];
        if (parts.length == 1) {
            result = new String[] {null, parts[0]};
        }
        if (parts.length == 2) {
            result = parts;
        }
        if (parts.length == 3) {
            result = Arrays.copyOfRange(parts, 1, 3);
        }
        return result;
    }
}
