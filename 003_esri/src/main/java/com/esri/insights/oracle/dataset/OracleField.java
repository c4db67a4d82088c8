/*
 * Immutable Oracle field that adds an internal name, catalog id, spatial type and SQL expression
 * to AdvancedField. Jackson reads it through the nested builder. The internal name falls back to
 * the field's name when none is set. Builder(OracleField) copies all four extras, and
 * getBuilderClone uses it to derive altered copies. equals and hashCode add the four values to the
 * parent's.
 */
package com.esri.insights.oracle.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonDeserialize(builder = OracleField.Builder.class)
public final class OracleField extends AdvancedField<ExtentSde> implements InternalField {

  private final String internalName;
  private final CatalogId catalogId;
  private final SpatialType spatialType;
  private final String expression;

  private OracleField(Builder builder) {
    super(builder);
    // Name "Sales" with no internal name yields "Sales", while internal name "SALES_1" wins. If
    // both are null, Guava's firstNonNull throws NullPointerException.
    this.internalName = MoreObjects.firstNonNull(builder.internalName, getName());
    this.catalogId = builder.catalogId;
    this.expression = builder.expression;
    this.spatialType = builder.spatialType;
  }

  @Nullable
  @JsonProperty("spatialType")
  public SpatialType getSpatialType() {
    return spatialType;
  }

  @Nullable
  @JsonProperty("expression")
  public String getExpression() {
    return expression;
  }

  @Nullable
  @JsonProperty("catalogId")
  public CatalogId getCatalogId() {
    return catalogId;
  }

  @Override
  @Nullable
  @JsonProperty("internalName")
  public String getInternalName() {
    return internalName;
  }

  @Override
  public Builder getBuilderClone() {
    return new Builder(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the class is final, instanceof matches exactly the same cases as a class comparison.
    if (!(o instanceof OracleField)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    OracleField that = (OracleField) o;
    // The enum spatial type compares by identity, and null on both sides counts as equal.
    return Objects.equals(getInternalName(), that.getInternalName()) &&
           Objects.equals(getCatalogId(), that.getCatalogId()) &&
           getSpatialType() == that.getSpatialType() &&
           Objects.equals(getExpression(), that.getExpression());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), getInternalName(), getCatalogId(), getSpatialType(), getExpression());
  }


  @JsonPOJOBuilder
  public static class Builder extends AdvancedField.Builder<ExtentSde, Builder> {
    /**
     * Left null unless set; the field's constructor then substitutes the name.
     */
    private String internalName;
    private CatalogId catalogId;
    private SpatialType spatialType;
    private String expression;

    public Builder() {
    }

    public Builder(String name, FieldType type) {
      super(name, type);
    }

    /**
     * The copied internal name is the already resolved value, not null. A builder cloned from a
     * field therefore keeps it and no longer falls back to whatever name the builder ends up with.
     */
    public Builder(OracleField field) {
      super(field);
      this.internalName = field.internalName;
      this.catalogId = field.catalogId;
      this.expression = field.expression;
      this.spatialType = field.spatialType;
    }

    @JsonProperty("internalName")
    public Builder withInternalName(String value) {
      this.internalName = value;
      return self();
    }

    @JsonProperty("catalogId")
    public Builder withCatalogId(CatalogId value) {
      this.catalogId = value;
      return self();
    }

    @JsonProperty("spatialType")
    public Builder withSpatialType(SpatialType value) {
      this.spatialType = value;
      return self();
    }

    @JsonProperty("expression")
    public Builder withExpression(String value) {
      this.expression = value;
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public OracleField build() {
      return new OracleField(this);
    }
  }
}
