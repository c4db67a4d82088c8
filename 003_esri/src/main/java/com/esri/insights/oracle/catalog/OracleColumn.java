/*
 * Catalog column for Oracle that adds a spatial type to AdvancedCatalogColumn. Jackson writes and
 * reads it as "spatialType". Deserialization goes through the nested builder, whose
 * withSpatialType value is handed to the constructor. Equality and hashing extend the parent's
 * with that spatial type.
 */
package com.esri.insights.oracle.catalog;

import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.oracle.SpatialType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonDeserialize(builder = OracleColumn.Builder.class)
public class OracleColumn extends AdvancedCatalogColumn {

  /**
   * Null unless withSpatialType was called on the builder.
   */
  private final SpatialType spatialType;

  public OracleColumn(Builder builder) {
    super(builder);
    this.spatialType = builder.spatialTypeOracle;
  }

  @JsonProperty("spatialType")
  public SpatialType getSpatialType() {
    return spatialType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes rather than using instanceof means an instance of a subclass never equals
    // an OracleColumn, even with equal values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    OracleColumn that = (OracleColumn) o;
    // Enum constants compare by identity, and two columns that both lack a spatial type count as
    // equal here.
    return spatialType == that.spatialType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), spatialType);
  }

  @JsonPOJOBuilder
  public static class Builder extends AdvancedCatalogColumn.Builder<Builder> {
    private SpatialType spatialTypeOracle;

    protected Builder() {
    }

    public Builder(CatalogId catalogId) {
      super(catalogId);
      this.spatialTypeOracle = null;
    }

    @JsonProperty("spatialType")
    public Builder withSpatialType(SpatialType spatialTypeOracle) {
      this.spatialTypeOracle = spatialTypeOracle;
      // Returning self() keeps the chained type as this Builder when setters of the generic parent
      // builder are mixed in.
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public OracleColumn build() {
      return new OracleColumn(this);
    }
  }
}
