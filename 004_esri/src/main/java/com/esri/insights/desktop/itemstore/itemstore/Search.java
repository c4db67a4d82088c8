/*
 * Builds and runs SELECT queries against the items table through the shared ItemStoreDataSource
 * runner and turns each row into Json. Every entry point builds its column list from
 * ItemStore.COLUMNS minus the caller's excluded columns, and extractResult skips the same columns,
 * so the select list and the columns read stay in step. Free-text searches get their WHERE clause
 * from SearchQueryCompiler and map the stored type with the compiled query's
 * guessSpecificItemType. Lookups by id, type, name or group use bound parameters and keep the
 * stored type unchanged.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Search {

    protected Search() {

    }

    /**
     * Builds "SELECT col1,col2,... FROM items " in ItemStore.COLUMNS order; the trailing space
     * lets callers append a WHERE clause directly.
     */
    private static String selectFromItems(Set<String> excludedColumns) {
        return new StringTemplate("SELECT ${fields} FROM ${table} ")
            .put("table", "items")
            .put("fields",
                ItemStore.COLUMNS.stream()
                           .filter(c -> !excludedColumns.contains(c))
                           .collect(Collectors.joining(","))
            )
            .build();
    }

    /**
     * Paged search: the parameter list holds only limit then offset, matching LIMIT ? OFFSET ? at
     * the end of the statement, so limit 20 and offset 40 return rows 41 to 60 of the sorted
     * result.
     */
    static List<Json> execute(String sortField, String sortOrder,  int limit, int offset, String query, Set<String> excludeColumns) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(limit);
        parameters.add(offset);
        SearchQueryCompiler.CompiledSearchQuery compiledQuery = SearchQueryCompiler.compile(query);

        // A blank compiled filter yields no WHERE clause at all, so every item matches.
        String where = StringUtils.isBlank(compiledQuery.getSqlFilter()) ? "" : String.format("WHERE %s", compiledQuery.getSqlFilter());
        String sql = new StringTemplate("${select} ${where} ${orderBy} LIMIT ? OFFSET ?;")
                             .put("select", selectFromItems(excludeColumns))
                             .put("where", where)
                             .put("orderBy", orderBy(sortField, sortOrder))
                             .toString();
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql,
            parameters,
            rs -> Search.getResults(rs, compiledQuery::guessSpecificItemType, excludeColumns),
            CancellationService.noop()
        );
    }


    /**
     * Same search without paging: there is no LIMIT/OFFSET and no bound parameter, so the whole
     * matching result is loaded.
     */
    static List<Json> execute(String sortField, String sortOrder, String query, Set<String> excludeColumns) {
        SearchQueryCompiler.CompiledSearchQuery compiledQuery = SearchQueryCompiler.compile(query);

        String where = StringUtils.isBlank(compiledQuery.getSqlFilter()) ? "" : String.format("WHERE %s", compiledQuery.getSqlFilter());
        String sql = new StringTemplate("${select} ${where} ${orderBy}")
                             .put("select", selectFromItems(excludeColumns))
                             .put("where", where)
                             .put("orderBy", orderBy(sortField, sortOrder)).toString();
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql, rs -> Search.getResults(rs, compiledQuery::guessSpecificItemType, excludeColumns),
            CancellationService.noop()
        );
    }

    /**
     * Looks up one item by id, optionally restricted to a folder; id is bound first and folder
     * second, matching the placeholder order, and null is returned when nothing matches.
     */
    @Nullable
    static Json execute(String itemId, @Nullable String folder, Set<String> excludeColumns) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(itemId);
        if (folder != null) {
            parameters.add(folder);
        }
        String sql = new StringTemplate("${select} WHERE id = ? ${folderFilter};")
                             .put("select", selectFromItems(excludeColumns))
                             .put("folderFilter", folder != null ? "AND ownerFolder = ?" : "")
                             .build();

        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql,
            parameters,
            rs -> {
                List<Json> results = Search.getResults(rs, excludeColumns);
                if (results.isEmpty()) {
                    return null;
                } else {
                    return results.get(0);
                }
            },
            CancellationService.noop()
        );
    }

    /**
     * Returns one item of the given stored type, also matching the name when name is not null;
     * with no ORDER BY, when several rows match, the one returned is whichever the database yields
     * first.
     */
    @Nullable
    static Json execute(@Nullable String name, ItemType type, Set<String> excludeColumns) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(type.itemStoreType());

        String sql;
        // Type is always the first parameter; name is added only in the branch whose SQL has the
        // second placeholder.
        if (name == null) {
            sql = selectFromItems(excludeColumns) + "WHERE type = ?;";
        } else {
            sql = selectFromItems(excludeColumns) + "WHERE type = ? AND name = ?;";
            parameters.add(name);
        }

        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql,
            parameters,
            rs -> {
                List<Json> results = Search.getResults(rs, excludeColumns);
                if (results.isEmpty()) {
                    return null;
                } else {
                    return results.get(0);
                }
            },
            CancellationService.noop()
        );
    }

    /**
     * Builds the ORDER BY clause only for fields found in ItemStore.COLUMNS, so unknown names
     * leave results unsorted rather than reaching the SQL. For " Title " and "ASC" it gives "ORDER
     * BY  lower(trim(title))  asc" when title is a text column. A null order adds no direction,
     * and any order other than asc sorts descending.
     */
    private static String orderBy(String sortField, String sortOrder) {
        String orderBy = "";
        if (sortField != null) {
            String field = sortField.toLowerCase(Locale.ENGLISH).trim();
            int index = ItemStore.COLUMNS.indexOf(field);
            if (index > -1) {
                orderBy = orderBy + "ORDER BY " + getColumnForOrderBy(index);
                if (sortOrder != null) {
                    String direction = sortOrder.toLowerCase(Locale.ENGLISH).trim();
                    orderBy += "asc".equals(direction) ? " asc" : " desc";
                }
            }
        }
        return orderBy;
    }

    /**
     * Text-like SQL types sort case-insensitively and ignore surrounding spaces; other types sort
     * on the raw column. COLUMN_TYPES must hold an entry for the chosen column.
     */
    private static String getColumnForOrderBy(int index) {
        String column = ItemStore.COLUMNS.get(index);
        int sqlType = ItemStore.COLUMN_TYPES.get(column);
        switch (sqlType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                return " lower(trim(" + column + ")) ";
            default:
                return column;
        }
    }

    /**
     * All items of one stored type, in database order.
     */
    static List<Json> findItemsForType(ItemType type, Set<String> excludeColumns) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(type.itemStoreType());
        String sql = selectFromItems(excludeColumns) + "WHERE type = ?;";
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql,
            parameters,
            rs -> getResults(rs, excludeColumns),
            CancellationService.noop()
        );
    }

    /**
     * Items that belong to a group, found through the itemId column of the itemgroup rows whose
     * groupId equals the bound value.
     */
    static List<Json> findItemsForGroup(String groupId, Set<String> excludeColumns) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(groupId);
        String sql = new StringTemplate("${select} WHERE id in (SELECT ${itemId} FROM ${groups} WHERE ${groupId} = ?);")
                             .put("select", selectFromItems(excludeColumns))
                             .put("itemId", "itemId")
                             .put("groups", "itemgroup")
                             .put("groupId", "groupId")
                             .toString();

        return ItemStoreDataSource.INSTANCE.sqlRunner().query(
            sql,
            parameters,
            rs -> getResults(rs, excludeColumns),
            CancellationService.noop()
        );
    }

    private static List<Json> getResults(ResultSet resultSet, Set<String> excludeColumns) {
        return getResults(resultSet, UnaryOperator.identity(), excludeColumns);
    }

    /**
     * Reads every remaining row into a list, so an empty result gives an empty list; SQL or JSON
     * parse errors become InsightsException. The operator maps each stored type string before it
     * is written, and the two-argument form keeps it unchanged.
     */
    private static List<Json> getResults(ResultSet resultSet, UnaryOperator<String> itemTypeToQueryType, Set<String> excludeColumns) {
        try {
            List<Json> results = new ArrayList<>();

            while (resultSet.next()) {
                Json result = extractResult(resultSet, itemTypeToQueryType, excludeColumns);
                results.add(result);
            }
            return results;

        } catch (SQLException | IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Json that drops the configured excluded columns; its setters return this, so extractResult
     * can chain one call per column.
     */
    private static class FilteredJson extends Json {
        private final Set<String> exclude;

        FilteredJson(Set<String> exclude) {
            this.exclude = exclude;
        }

        /**
         * An excluded column is skipped before the supplier runs, so its ResultSet value is never
         * read. A null value becomes an explicit JSON null only when includeNull is set; otherwise
         * the key is left out. Only String and Integer values are accepted, and anything else
         * throws IllegalArgumentException.
         */
        FilteredJson putIfIncluded(String column, boolean includeNull, SqlSupplier<Object> value) throws SQLException {
            if (!exclude.contains(column)) {
                Object v = value.get();
                if (v == null) {
                    if (includeNull) {
                        putWithNull(column, (String) null);
                    } else {
                        return this;
                    }
                }  else if (v instanceof String) {
                    put(column, (String) v);
                } else  if (v instanceof Integer) {
                    put(column, (Integer) v);
                } else  {
                    throw new IllegalArgumentException(String.format("value supplier produced value of unexpected type: %s", v.getClass().getSimpleName()));
                }
            }
            return this;
        }

        FilteredJson putIfIncluded(String column, SqlSupplier<Object> value) throws SQLException {
            return putIfIncluded(column, false, value);
        }

        FilteredJson putIfIncludedWithNull(String column, SqlSupplier<Object> value) throws SQLException {
            return putIfIncluded(column, true, value);
        }

        /**
         * Supplier whose get may throw SQLException, so ResultSet getters can be passed as
         * lambdas.
         */
        interface SqlSupplier<T> {
            T get() throws SQLException;
        }

    }

    private static Json extractResult(ResultSet resultSet, UnaryOperator<String> itemTypeToQueryType, Set<String> excludeColumns)
        throws SQLException, IOException {
        // numViews comes from getInt, which by JDBC returns 0 for SQL NULL, so it is always
        // present unless excluded. Description, licenseInfo, thumbnail and ownerFolder appear as
        // null when missing, while a missing id, title, name, contentStatus or type is omitted.
        FilteredJson r = new FilteredJson(excludeColumns)
                             .putIfIncluded("id", () -> resultSet.getString("id"))
                             .putIfIncluded("title", () -> resultSet.getString("title"))
                             .putIfIncluded("numViews", () -> resultSet.getInt("numViews"))
                             .putIfIncluded("name", () -> resultSet.getString("name"))
                             .putIfIncludedWithNull("description", () -> resultSet.getString("description"))
                             .putIfIncludedWithNull("licenseInfo", () -> resultSet.getString("licenseInfo"))
                             .putIfIncluded("contentStatus", () -> resultSet.getString("contentStatus"))
                             .putIfIncludedWithNull("thumbnail", () -> resultSet.getString("thumbnail"))
                             .putIfIncluded("type", () -> itemTypeToQueryType.apply(resultSet.getString("type")))
                             .putIfIncludedWithNull("ownerFolder", () -> resultSet.getString("ownerFolder"));

        // A SQL array of tags becomes a list of strings; a NULL array still yields an empty list,
        // so the key is present unless excluded.
        if (!excludeColumns.contains("tags")) {
            final Array tagsArray = resultSet.getArray("tags");
            if (tagsArray != null) {
                r.putStrings("tags",
                    Arrays.stream((Object[]) tagsArray.getArray())
                        .map(s -> (String) s)
                        .collect(Collectors.toList())
                );
            } else {
                r.putStrings("tags", Collections.emptyList());
            }
        }
        // Timestamps are emitted as milliseconds since the epoch, stored as doubles; a NULL
        // timestamp omits the key.
        if (!excludeColumns.contains("created")) {
            final Timestamp created = resultSet.getTimestamp("created");
            if (created != null) {
                r.put("created", (double) created.getTime());
            }
        }
        if (!excludeColumns.contains("modified")) {
            final Timestamp modified = resultSet.getTimestamp("modified");
            if (modified != null) {
                r.put("modified", (double) modified.getTime());
            }
        }

        // The text column must hold a JSON object, and non-numeric literals such as NaN are
        // accepted. Null or empty text gives an explicit null, and malformed text raises
        // IOException, which getResults turns into InsightsException. A new mapper is built for
        // each row.
        if (!excludeColumns.contains("text")) {
            final String data = resultSet.getString("text");
            ObjectMapper objectMapper = JsonUtils.newObjectMapper();
            objectMapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
            r.put("text", !StringUtils.isEmpty(data) ? (JsonNode) objectMapper.readValue(data, ObjectNode.class) : null);
        }
        return r;
    }
}
