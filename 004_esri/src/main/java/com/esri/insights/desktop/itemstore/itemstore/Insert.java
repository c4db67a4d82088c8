/*
 * Inserts one items row with a freshly drawn 32-digit id and returns that id. The two convenience
 * overloads build a name and type map, plus serialized JSON text in the second, then delegate to
 * the map overload. That overload walks ItemStore.COLUMNS in order. A column present in the map
 * becomes a ? with its value appended to parameters, and an absent column gets a SQL literal from
 * generateDefaultColumnValue. Placeholders and parameters come from the same pass, so their order
 * stays aligned.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Inserts data into ItemStore
 */
public class Insert
{
    /**
     * The length of ids
     */
    private static final int LENGTH = 32;

    protected Insert()
    {
    }

    protected static String execute(final String name, final String type)
    {
        final Map<String, String> input = new HashMap<>();
        input.put("name", name);
        input.put("type", type);
        return execute(input);
    }

    protected static String execute(final String name, final String type, final JsonNode text)
    {
        final Map<String, String> input = new HashMap<>();
        input.put("name", name);
        input.put("type", type);
        // text is stored as the JSON node's serialized string.
        input.put("text", text.toString());
        return execute(input);
    }

    /**
     * Mutates input by adding "id", so input must be a mutable map. Keys outside ItemStore.COLUMNS are
     * ignored. Returns the generated 32-digit id.
     */
    protected static String execute(final Map<String, String> input)
    {
        final List<Object> parameters = new ArrayList<>();

        // Digits only. The id is put into the map so the ID column is bound as a parameter rather
        // than defaulted.
        final String id = RandomStringUtils.random(LENGTH, false, true);
        input.put("id", id);

        final String parameterReferences =
            ItemStore.COLUMNS.stream()
                .map(col ->
                {
                    String columnValue;
                    if (input.containsKey(col))
                    {
                        if (ItemStore.TAGS.equals(col))
                        {
                            // Tags arrive as one comma-separated string and are bound as an array,
                            // so 'a,b' becomes [a, b].
                            parameters.add(input.get(col).split(","));
                        }
                        else
                        {
                            parameters.add(input.get(col));
                        }
                        columnValue = "?";
                    }
                    else
                    {
                        // Defaults are inlined into the SQL text. A null default is joined as the
                        // word null, so a missing description yields ...,null,... and stores SQL
                        // NULL.
                        columnValue = generateDefaultColumnValue(col);
                    }
                    return columnValue;
                })
                .collect(Collectors.joining(","));

        final String sql = new StringTemplate("INSERT INTO ${table} (${columns}) VALUES (${parameters});")
            .put("table", ItemStore.TABLE_NAME)
            .put("columns", String.join(",", ItemStore.COLUMNS))
            .put("parameters", parameterReferences)
            .build();
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, parameters, CancellationService.noop());
        return id;
    }

    /**
     * Returns SQL literal text rather than a value. Key text columns get an empty string, text
     * gets an empty JSON object, numViews gets 1, and both timestamps get NOW().
     */
    private static String generateDefaultColumnValue(final String columnName)
    {
        switch (columnName)
        {
            case ItemStore.ID:
            case ItemStore.TITLE:
            case ItemStore.TYPE:
            case ItemStore.NAME:
                return "''";
            case ItemStore.TEXT:
                return "'{}'";
            case ItemStore.NUM_VIEWS:
                return "1";
            case ItemStore.MODIFIED:
            case ItemStore.CREATED:
                return "NOW()";
            case ItemStore.TAGS:
                return "()";
            case ItemStore.DESCRIPTION:
            case ItemStore.LICENSE_INFO:
            case ItemStore.CONTENT_STATUS:
            case ItemStore.THUMBNAIL:
            case ItemStore.FOLDER:
            default:
                return null;
        }
    }
}
