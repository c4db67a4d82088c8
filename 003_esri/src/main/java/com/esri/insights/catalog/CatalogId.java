/*
 * Immutable identifier for a table or a column, held as schema, table and optional column plus a
 * combined string built by IdUtil.encode. The public id is that string's UTF-8 bytes in URL-safe
 * Base64. fromBase64 reverses this and picks a constructor by how many parts IdUtil.decode
 * returns. Jackson writes and reads ids in the Base64 form.
 */
package com.esri.insights.catalog;

import com.esri.insights.jdbc.IdUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

public final class CatalogId {

  private final String schema;
  private final String table;
  private final String column;

  private final String id;

  private CatalogId(String schema, String table, String column) {
    this.schema = schema;
    this.table = table;
    this.column = column;
    this.id = IdUtil.encode(schema, table, column);
  }

  private CatalogId(String schema, String table) {
    this.schema = schema;
    this.table = table;
    this.column = null;
    this.id = IdUtil.encode(schema, table);

  }

  private CatalogId(String table) {
    this.schema = null;
    this.table = table;
    this.column = null;
    this.id = IdUtil.encode(table);
  }

  @JsonCreator
  public static CatalogId fromBase64(String base64EncodedCatalogId) {
    // One part gives a table with no schema, two give schema and table, and three give a column;
    // any other count throws. A malformed Base64 string fails inside the decoder with
    // IllegalArgumentException before this check.
    String[] decoded = IdUtil.decode(new String(Base64.getUrlDecoder().decode(base64EncodedCatalogId), StandardCharsets.UTF_8));
    if (decoded.length == 1) {
      return new CatalogId(decoded[0]);
    } else if (decoded.length == 2) {
      return new CatalogId(decoded[0], decoded[1]);
    } else if (decoded.length == 3) {
      return new CatalogId(decoded[0], decoded[1], decoded[2]);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Takes the combined form without Base64. With three parts the first is dropped and the next two
   * become schema and table, so both branches build a table id.
   */
  public static CatalogId createTableFromString(String unquotedCatalogId) {
    String[] unescape = IdUtil.decode(unquotedCatalogId);
    if (unescape.length == 2) {
      return new CatalogId(unescape[0], unescape[1]);
    } else if (unescape.length == 3){
      return new CatalogId(unescape[1], unescape[2]);
    } else {
      throw new IllegalArgumentException();
    }

  }

  public static CatalogId createTable(String table) {
    return new CatalogId(table);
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

  /**
   * The combined string before Base64, used in messages such as the missing-table error.
   */
  public String getSimpleId() {
    return id;
  }

  @JsonValue
  public String getId() {
    return Base64.getUrlEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
  }


  @Override
  public String toString() {
    return "CatalogId{" +
        "schema='" + schema + '\'' +
        ", table='" + table + '\'' +
        ", column='" + column + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CatalogId catalogId = (CatalogId) o;
    return Objects.equals(getSchema(), catalogId.getSchema()) &&
        Objects.equals(getTable(), catalogId.getTable()) &&
        Objects.equals(getColumn(), catalogId.getColumn()) &&
        getId().equals(catalogId.getId());
  }

  @Override
  public int hashCode() {
    // Hashes the same four values that equals compares, and recomputes the Base64 form on each
    // call.
    return Objects.hash(getSchema(), getTable(), getColumn(), getId());
  }
}
