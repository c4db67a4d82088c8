/*
 * Table reference backed by a CatalogId, built either from an existing id or from JSON schema and
 * name properties.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.catalog.Table;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogTable implements Table {

  private final CatalogId catalogId;

  public CatalogTable(CatalogId catalogId) {
    this.catalogId = catalogId;
  }

  public CatalogTable(@Nullable @JsonProperty("schema") String schema, @JsonProperty("name") String name) {
    // A null or empty schema gives a one-part table id whose schema is null, not an empty string.
    this(Strings.isNullOrEmpty(schema) ? CatalogId.createTable(name) : CatalogId.createTable(schema, name));
  }

  @Override
  public String getId() {
    return catalogId.getId();
  }

  @Override
  public String getSchema() {
    return catalogId.getSchema();
  }

  @Override
  public String getName() {
    return catalogId.getTable();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Equality looks only at schema and table name, and a null schema matches another null schema.
    if (!(o instanceof CatalogTable)) {
      return false;
    }
    CatalogTable that = (CatalogTable) o;
    return Objects.equals(getSchema(), that.getSchema()) &&
        getName().equals(that.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogId);
  }
}
