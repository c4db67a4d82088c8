/*
 * Reads a SourceTable-like object from JSON by parsing the whole object as a tree, decoding the
 * columns array as a list of strings, then decoding the table element in one of several shapes.
 * Both results go to the subclass's buildSourceTable.
 */
package com.esri.insights.jdbc;

import com.esri.insights.catalog.CatalogTable;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;

/**
 * Old version of SourceDatabase format had "table" element encoded differently, so this shared
 * deserialization helper accepts both forms
 */
public abstract class SourceTableDeserializer<T> extends StdDeserializer<T> {

    public SourceTableDeserializer() {
        this(null);
    }

    public SourceTableDeserializer(Class<?> vc) {
        super(vc);
    }

    protected abstract T buildSourceTable(CatalogTable table, List<String> columns);

    @Override
    public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        JsonNode root = jsonParser.readValueAsTree();

        // A fresh parser over a subtree starts before its first token, so nextToken must be called
        // before readValue can consume the array.
        JsonParser columnsParser = root.get("columns").traverse();
        columnsParser.nextToken();
        List<String> columns = deserializationContext
                .readValue(columnsParser, deserializationContext.constructType(new TypeReference<List<String>>() {
                }.getType()));

        final CatalogTable table;
        final JsonNode tableEl = root.get("table");
        // An object with a name field is read as a full CatalogTable. A plain string such as
        // "sales.orders" is split at the dot into CatalogTable("sales", "orders"). A string
        // without a dot goes in the second argument, with null as the first.
        if (tableEl.has("name")) {
            JsonParser tableParser = tableEl.traverse();
            tableParser.nextToken();
            table = deserializationContext.readValue(tableParser, CatalogTable.class);
        } else if (tableEl.asText().contains(".")) {
            // backwards compatibility
            String[] split = tableEl.asText().split("\\.");
            table = new CatalogTable(split[0], split[1]);
        } else {
            table = new CatalogTable(null, tableEl.asText());
        }
        return buildSourceTable(table, columns);
    }

}
