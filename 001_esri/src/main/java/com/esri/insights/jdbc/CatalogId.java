/*
 * Identifies either a table (schema and table) or a column (schema, table and column) and stores a
 * string id built from those parts with IdUtil.encode. Jackson writes the object as the URL-safe
 * Base64 form of that id through getId. It builds one from such a string through fromBase64, which
 * decodes the Base64 as UTF-8 and passes the text to IdUtil.decode.
 */
package com.esri.insights.jdbc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Charsets;

import java.util.Base64;

public final class CatalogId {

    @JsonCreator
    public static CatalogId fromBase64(String catalogId) {
        String[] decoded = IdUtil.decode(new String(Base64.getUrlDecoder().decode(catalogId), Charsets.UTF_8));
        if (decoded.length == 2) {
            return new CatalogId(decoded[0], decoded[1]);
        } else if (decoded.length == 3) {
            return new CatalogId(decoded[0], decoded[1], decoded[2]);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Takes text that is not Base64-encoded. With three parts the first is dropped and the other
     * two become schema and table, so the result never has a column.
     */
    public static CatalogId createTableFromString(String unquotedCatalogId) {
        String[] unescape = IdUtil.decode(unquotedCatalogId);
        if (unescape.length == 2) {
            return new CatalogId(unescape[0], unescape[1]);
        } else if (unescape.length == 3) {
            return new CatalogId(unescape[1], unescape[2]);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static CatalogId createTable(String schema, String table) {
        return new CatalogId(schema, table);
    }

    public static CatalogId createColumn(String schema, String table, String column) {
        return new CatalogId(schema, table, column);
    }

    private final String schema;

    private final String table;

    private final String column;

    private final String id;

    /**
     * The id is computed once here from the final fields, so getSimpleId and getId match the parts
     * given at construction.
     */
    private CatalogId(String schema, String table, String column) {
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.id = IdUtil.encode(schema, table, column);
    }

    private CatalogId(String schema, String table) {
        this.schema = schema;
        this.table = table;
        // Table ids have a null column and are encoded from two parts only.
        this.column = null;
        this.id = IdUtil.encode(schema, table);
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }

    public String getColumn() {
        return this.column;
    }

    public String getSimpleId() {
        return this.id;
    }

    @JsonValue
    public String getId() {
        // Encodes the UTF-8 bytes of the simple id with the same URL-safe Base64 alphabet that
        // fromBase64 decodes.
        return Base64.getUrlEncoder().encodeToString(this.id.getBytes(Charsets.UTF_8));
    }

    @Override
    public String toString() {
        return "CatalogId{" +
                "schema='" + schema + '\'' +
                ", table='" + table + '\'' +
                ", column='" + column + '\'' +
                '}';
    }
}
