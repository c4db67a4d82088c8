/*
 * Adds a geometry type, a spatial reference and a geography flag to a JDBC column. A builder
 * collects these values, sets the field type to GEOMETRY and hands itself to the constructor,
 * which fills in a default spatial reference when none was set. The getters drive JSON output, and
 * equals and hashCode use all three values together with the inherited ones.
 */
package com.esri.insights.connector.jdbc.catalog;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.catalog.WithGeometry;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonTypeName("GeometryColumnJDBC")
@JsonDeserialize(builder = GeometryColumnJDBC.Builder.class)
public class GeometryColumnJDBC extends ColumnJDBC implements WithGeometry {

  private final GeometryType geometryType;
  private final SpatialReferenceSde spatialReference;
  private final boolean isGeography;

  public GeometryColumnJDBC(Builder builder) {
    super(builder);
    this.geometryType = builder.geometryType;
    // Without a spatial reference, a SpatialReferenceSde built with 4326 as its first and last
    // arguments is used. As a result getSpatialReference never returns null, and equals can call
    // it without a null check.
    this.spatialReference = builder.spatialReference != null ? builder.spatialReference : new SpatialReferenceSde(Integer.valueOf(4326), null, null, Integer.valueOf(4326));
    this.isGeography = builder.isGeography;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("geometryType")
  public GeometryType getGeometryType() {
    return geometryType;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("spatialReference")
  public SpatialReferenceSde getSpatialReference() {
    return spatialReference;
  }

  @JsonProperty("isGeography")
  public boolean isGeography() {
    return isGeography;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GeometryColumnJDBC)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    GeometryColumnJDBC that = (GeometryColumnJDBC) o;
    // The spatial reference comparison cannot hit null, because the constructor always sets one.
    return getGeometryType() == that.getGeometryType() && getSpatialReference().equals(that.getSpatialReference())
      && isGeography() == that.isGeography();
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), getGeometryType(), getSpatialReference(), isGeography());
  }

  @JsonPOJOBuilder
  public static class Builder extends ColumnJDBC.Builder<Builder> {
    private GeometryType geometryType;
    private SpatialReferenceSde spatialReference;
    private boolean isGeography;

    /**
     * Both constructors set fieldType to GEOMETRY, so any column built here is marked as geometry
     * without the caller setting it.
     */
    public Builder() {
      fieldType = FieldType.GEOMETRY;
    }

    public Builder(CatalogId catalogId) {
      super(catalogId);
      fieldType = FieldType.GEOMETRY;
    }

    @JsonProperty("geometryType")
    public Builder withGeometryType(GeometryType geometryType) {
      this.geometryType = geometryType;
      return self();
    }

    @JsonProperty("spatialReference")
    public Builder withSpatialReference(SpatialReferenceSde spatialReference) {
      this.spatialReference = spatialReference;
      return self();
    }

    /**
     * isGeography stays false when neither this method nor the JSON sets it.
     */
    @JsonProperty("isGeography")
    public Builder withGeography(boolean value) {
      isGeography = value;
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public GeometryColumnJDBC build() {
      return new GeometryColumnJDBC(this);
    }
  }
}
