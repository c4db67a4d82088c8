/*
 * Defines the JDBC catalog column, built through a self-typed builder that Jackson also uses to
 * read it from JSON. The JSON carries a type name, so the geometry subclass can be told apart when
 * it is read back.
 */
package com.esri.insights.connector.jdbc.catalog;

import com.esri.insights.catalog.CatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonTypeName("ColumnJDBC")
@JsonSubTypes({@JsonSubTypes.Type(GeometryColumnJDBC.class)})
@JsonDeserialize(builder = ColumnJDBC.Builder.class)
public class ColumnJDBC extends CatalogColumn {

  public ColumnJDBC(Builder<?> builder) {
    super(builder);
  }

  @JsonPOJOBuilder
  public static class Builder<B extends Builder<B>> extends CatalogColumn.Builder<B> {
    protected Builder() {
    }

    public Builder(CatalogId catalogId) {
      super(catalogId);
    }

    @Override
    protected B self() {
      // This cast is unchecked and holds only while each subclass passes its own type as B, as
      // GeometryColumnJDBC.Builder does.
      return (B) this;
    }

    @Override
    public ColumnJDBC build() {
      return new ColumnJDBC(this);
    }
  }
}
