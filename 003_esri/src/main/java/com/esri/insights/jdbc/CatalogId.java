/*
 * Holds a table or column identifier as schema, table and optional column, plus an encoded string
 * built by IdUtil when the object is made. fromBase64 reverses getId: it decodes URL-safe Base64
 * to UTF-8, splits it with IdUtil.decode, and the number of parts picks a table or a column id.
 * Jackson uses this pair to read and write the id.
 */
package com.esri.insights.jdbc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Charsets;

import java.util.Base64;

/**
 * Represents a catalog ID for a schema, table or column
 */
public final class CatalogId {

	private final String schema;

	private final String table;

	private final String column;

	/**
	 * original complex id
	 */
	private final String id;

	private CatalogId(String schema, String table, String column) {
		this.schema = schema;
		this.table = table;
		this.column = column;
		// The id is built once here, so getSimpleId and getId never re-encode.
		this.id = IdUtil.encode(schema, table, column);
	}

	private CatalogId(String schema, String table) {
		this.schema = schema;
		this.table = table;
		// A null column marks a table id, and the id is encoded from two parts only.
		this.column = null;
		this.id = IdUtil.encode(schema, table);
	}

	@JsonCreator
	public static CatalogId fromBase64(String catalogId) {
		String[] decoded = IdUtil.decode(new String(Base64.getUrlDecoder().decode(catalogId), Charsets.UTF_8));

		// Two parts give a table id and three give a column id; any other count throws
		// IllegalArgumentException with no message.
		if (decoded.length == 2) {
			return new CatalogId(decoded[0], decoded[1]);
		} else if (decoded.length == 3) {
			return new CatalogId(decoded[0], decoded[1], decoded[2]);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static CatalogId createTableFromString(String unquotedCatalogId) {
		String[] unescape = IdUtil.decode(unquotedCatalogId);
		if (unescape.length == 2) {
			return new CatalogId(unescape[0], unescape[1]);
		} else if (unescape.length == 3) {
			// With three parts the first is dropped: parts a, b, c give schema b and table c, and
			// the result is always a table id.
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

	public String getSchema() {
		return schema;
	}

	public String getTable() {
		return table;
	}

	public String getColumn() {
		return column;
	}

	public String getSimpleId() {
		return id;
	}

	@JsonValue
	public String getId() {
		// fromBase64 accepts exactly this URL-safe form.
		return Base64.getUrlEncoder().encodeToString(id.getBytes(Charsets.UTF_8));
	}

	@Override
	public String toString() {
		return "CatalogId{" + "schema='" + schema + '\'' + ", table='" + table + '\'' + ", column='" + column + '\''
				+ '}';
	}
}
