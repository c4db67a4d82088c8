/*
 * Builds a catalog column that carries a PostgreSQL spatial type on top of the inherited column
 * data, and can be read from JSON by Jackson through its builder. The builder gathers the spatial
 * type and build() hands the builder to the constructor, which copies the value; equality and
 * hashing add the spatial type to the parent's.
 */
package com.esri.insights.connectors.postgresql.metadata;

import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * Postgres column object
 */
@JsonDeserialize(builder = PostgreSQLColumn.Builder.class)
public class PostgreSQLColumn extends AdvancedCatalogColumn {

  /**
   * Null when the builder never received a spatial type.
   */
  private final SpatialType spatialType;

  public PostgreSQLColumn(Builder builder) {
    super(builder);
    spatialType = builder.spatialTypePostgreSQL;
  }

  @JsonProperty("spatialType")
  public SpatialType getSpatialType() {
    return spatialType;
  }

  @SuppressWarnings("Findbugs")
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass instance is never equal to this one.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    PostgreSQLColumn that = (PostgreSQLColumn) o;
    // Enum identity comparison; two null spatial types count as equal.
    return spatialType == that.spatialType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), spatialType);
  }

  @JsonPOJOBuilder
  public static final class Builder extends AdvancedCatalogColumn.Builder<Builder> {

    private SpatialType spatialTypePostgreSQL;

    protected Builder() {
      // used by Jackson
    }

    public Builder(CatalogId catalogId) {
      super(catalogId);

      spatialTypePostgreSQL = null;
    }

    /**
     * Binds the JSON key "spatialType" to this setter, the same key the getter writes, so the
     * value survives a write and read back.
     */
    @JsonProperty("spatialType")
    public Builder withSpatialType(SpatialType spatialType) {
      this.spatialTypePostgreSQL = spatialType;
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public PostgreSQLColumn build() {
      return new PostgreSQLColumn(this);
    }
  }

}
