/*
 * Catalog column for SQL Server that adds the server's type name and nullability to
 * AdvancedCatalogColumn and narrows the spatial reference to SpatialReferenceSqlServer. Instances
 * are created only through the Builder. Jackson also uses the Builder for deserialization, reading
 * the JSON names sqlServerType, nullable and spatialReference.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonDeserialize(builder = SqlServerColumn.Builder.class)
public class SqlServerColumn extends AdvancedCatalogColumn {

  private final String sqlServerType;
  private final Boolean isNullable;

  SqlServerColumn(Builder builder) {
    super(builder);
    // Construction fails with a NullPointerException unless withSqlServerType supplied a non-null
    // type; nullability may stay null.
    this.sqlServerType = Objects.requireNonNull(builder.sqlServerType);
    this.isNullable = builder.isNullable;
  }


  /**
   * Get SQL Server type of this column
   * <p>
   * * @return the type name
   */
  @JsonProperty("sqlServerType")
  public String getSqlServerType() {
    return sqlServerType;
  }

  @JsonProperty("nullable")
  public Boolean getNullable() {
    return isNullable;
  }

  @Override
  public SpatialReferenceSqlServer getSpatialReference() {
    // The cast holds for references set through this builder's withSpatialReference, which accepts
    // only SpatialReferenceSqlServer.
    return (SpatialReferenceSqlServer) super.getSpatialReference();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Two columns are equal when the inherited state, type name and nullability all match.
    // hashCode combines the same values, so equal columns hash alike.
    if (!super.equals(o)) return false;
    SqlServerColumn that = (SqlServerColumn) o;
    return Objects.equals(sqlServerType, that.sqlServerType) &&
        Objects.equals(isNullable, that.isNullable);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), sqlServerType, isNullable);
  }

  @JsonPOJOBuilder
  public final static class Builder extends AdvancedCatalogColumn.Builder<Builder> {

    private String sqlServerType;
    private Boolean isNullable;

    /**
     * The no-argument constructor is used by Jackson, which then fills the fields through the
     * annotated with-methods.
     */
    protected Builder() {
    }

    public Builder(CatalogId catalogId) {
      super(catalogId);
      this.sqlServerType = null;
      this.isNullable = null;
      // Every builder made from a catalog id starts with no type, nullability or spatial
      // reference, so each must be set explicitly.
      this.spatialReference = null;
    }

    @JsonProperty("sqlServerType")
    public Builder withSqlServerType(String sqlServerType) {
      this.sqlServerType = sqlServerType;
      return self();
    }

    @JsonProperty("nullable")
    public Builder withNullable(Boolean isNullable) {
      this.isNullable = isNullable;
      return self();
    }

    @JsonProperty("spatialReference")
    public Builder withSpatialReference(SpatialReferenceSqlServer spatialReference) {
      this.spatialReference = spatialReference;
      return self();
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public SqlServerColumn build() {
      return new SqlServerColumn(this);
    }
  }
}
