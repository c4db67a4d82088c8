/*
 * Lists the SQL statement templates a dialect can supply. Each has its configuration phrase, the
 * placeholder names its template may use, and whether dialects must define it. findMissingClauses
 * checks a dialect's clause map against the required entries and returns readable labels for any
 * gaps. When the dialect lacks SPATIAL_SUPPORT, it first drops the extent and geometry-type
 * clauses. Jackson reads and writes clauses by their phrase through fromString and getText.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum SQLClause
{
    /**
     * The final flag marks a required clause. Six constants set it: SELECT_CONSTANT, LIMIT,
     * PAGINATION, the two ORDER BY clauses and SRID.
     */
    SELECT_CONSTANT("select constant", Set.of("columns"), true),
    LIMIT("limit", Set.of("columns", "source", "limit"), true),
    PAGINATION("pagination", Set.of("columns", "source", "limit", "offset", "orderby"), true),
    COLUMN_ASC_IN_ORDER_BY("column asc in order by", Set.of("column"), true),
    COLUMN_DESC_IN_ORDER_BY("column desc in order by", Set.of("column"), true),
    EXTENT("find extent", Set.of("shape", "source", "geometryType"), false),
    GEOMETRY_TYPE("find geometry type", Set.of("shape", "source"), false),
    SRID("get spatial reference", Set.of("shape", "source"), true),
    ALTER_TABLE("alter table", Set.of("name"), false),
    ADD_CONSTRAINT("add constraint", Set.of(), false),
    CREATE_TABLE("create table", Set.of("name", "columns", "primaryKeys"), false),
    CREATE_TABLE_AS("create table as", Set.of("name", "sql"), false),
    DROP_TABLE("drop table", Set.of("name"), false),
    INSERT_INTO("insert into", Set.of("name", "columns", "values"), false),
    CREATE_INDEX("create attribute index", Set.of("index", "table", "columns"), false),
    CREATE_SPATIAL_INDEX("create spatial index", Set.of("index", "table", "shape"), false),
    VALIDATE_WRITE_PERMISSION("validate write permission to schema", Set.of("schema"), false),
    LIST_SCHEMAS("list schemas", Set.of(), false);

    private final String text;
    /**
     * Names the placeholders a dialect's template text for this clause may contain. For example,
     * PAGINATION allows columns, source, limit, offset and orderby.
     */
    private final Set<String> supportedPlaceholders;
    private final boolean isRequired;

    SQLClause(String text, Set<String> supportedPlaceholders, boolean isRequired)
    {
        this.text = text;
        this.supportedPlaceholders = ListUtils.newSet(supportedPlaceholders);
        this.isRequired = isRequired;
    }

    /**
     * Returns one "SQLClause:" label per required clause the dialect leaves undefined, or an empty
     * list when nothing is missing.
     */
    public static List<String> findMissingClauses(final SQLDialect dialect)
    {
        final List<String> missing = new ArrayList<>();
        final Map<SQLClause, String> clauses = dialect.getSqlClauses();

        List<SQLClause> expectedClauses = List.of(SQLClause.values());
        // spatial clauses are only expected from dialects with spatial support
        if (!dialect.supportCapability(Capabilities.SPATIAL_SUPPORT))
        {
            // List.of gives an immutable list, so a mutable copy is needed before removing
            // entries. Here remove takes an enum value, so entries are removed by value, not by
            // index.
            expectedClauses = new ArrayList<>(expectedClauses);
            expectedClauses.remove(SQLClause.EXTENT);
            expectedClauses.remove(SQLClause.GEOMETRY_TYPE);
        }

        for (final SQLClause clause : expectedClauses)
        {
            // A clause is reported only when it is both absent from the map and required. Example:
            // a dialect without spatial support that omits SRID still gets "SQLClause:get spatial
            // reference", because SRID is not among the removed entries.
            if (!clauses.containsKey(clause) && clause.isRequired)
            {
                missing.add("SQLClause:" + clause.getText());
            }
        }
        return missing;
    }

    @JsonValue
    public String getText()
    {
        return text;
    }

    /**
     * Hidden from Jackson. Callers get a set built from the allowed placeholder names.
     */
    @JsonIgnore
    public Set<String> getPlaceholders()
    {
        return ListUtils.newSet(supportedPlaceholders);
    }

    /**
     * Unlike the other dialect enums, this lookup ignores case, so "LIMIT" and "limit" both return
     * LIMIT. Null or unknown text ends in the invalid-config error.
     */
    @JsonCreator
    public static SQLClause fromString(String text)
    {
        for (final SQLClause clause : SQLClause.values())
        {
            if (clause.text.equalsIgnoreCase(text))
            {
                return clause;
            }
        }
        throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid sql clause:" + text);
    }
}
