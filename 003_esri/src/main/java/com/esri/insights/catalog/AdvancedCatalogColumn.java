/*
 * Extends a catalog column with a geometry type, a spatial reference and a coded-value domain,
 * each copied from a self-typed builder that Jackson can fill through the annotated with-methods.
 * Equality needs the same runtime class, the base column's id and type, and equal extra fields.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.catalog.AdvancedColumn;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

public abstract class AdvancedCatalogColumn extends CatalogColumn implements AdvancedColumn {

  private final GeometryType geometryType;
  private final SpatialReferenceSde spatialReference;
  private final CodedValueDomainDataset codedValueDomainDataset;

  /**
   * The base constructor runs first, so a missing id or field type fails before the extra fields
   * are read. The extra fields themselves may stay null.
   */
  protected AdvancedCatalogColumn(AdvancedCatalogColumn.Builder<?> builder) {
    super(builder);
    this.geometryType = builder.geometryType;
    this.spatialReference = builder.spatialReference;
    this.codedValueDomainDataset = builder.codedValueDomainDataset;
  }

  @Override
  public CodedValueDomainDataset getGdbDomain() {
    return codedValueDomainDataset;
  }

  @Override
  public GeometryType getGeometryType() {
    return geometryType;
  }

  @Override
  public SpatialReferenceSde getSpatialReference() {
    return spatialReference;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass()!=o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    AdvancedCatalogColumn that = (AdvancedCatalogColumn) o;
    return geometryType == that.geometryType &&
        Objects.equals(spatialReference, that.spatialReference) &&
        Objects.equals(codedValueDomainDataset, that.codedValueDomainDataset);
  }

  @Override
  public int hashCode() {
    // Folds in the base hash, so columns that are equal under equals get the same hash.
    return Objects.hash(super.hashCode(), geometryType, spatialReference, codedValueDomainDataset);
  }

  /**
   * The type parameter B lets each with-method return the concrete builder through self(), so
   * chained calls keep the subclass methods available.
   */
  @JsonPOJOBuilder
  public abstract static class Builder<B extends Builder<B>> extends CatalogColumn.Builder<B> {

    protected SpatialReferenceSde spatialReference;
    protected GeometryType geometryType;
    protected CodedValueDomainDataset codedValueDomainDataset;

    protected Builder() {
      super();
    }

    protected Builder(CatalogId catalogId) {
      super(catalogId);
    }

    @JsonProperty("geometryType")
    public B withGeometryType(GeometryType geometryType) {
      this.geometryType = geometryType;
      return self();
    }

    @JsonProperty("spatialReference")
    public B withSpatialReference(SpatialReferenceSde spatialReference) {
      this.spatialReference = spatialReference;
      return self();
    }

    /**
     * The JSON property is named domain, while the field holds a coded-value domain dataset.
     */
    @JsonProperty("domain")
    public B withDomain(CodedValueDomainDataset domain) {
      this.codedValueDomainDataset = domain;
      return self();
    }

    /**
     * Gives the builder's current spatial reference so it can be read before build.
     */
    public SpatialReferenceSde getSpatialReference() {
      return spatialReference;
    }

    @Override
    protected abstract B self();

    @Override
    public abstract AdvancedColumn build();

  }

}
