/*
 * Base column type identified by a CatalogId and a FieldType, built through a self-typed builder
 * that Jackson uses for deserialization. In JSON it writes the id and, for temporal types, a
 * derived format. It reads a type, a format or both, and a format wins over the plain type.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonDeserialize(builder = CatalogColumn.Builder.class)
public abstract class CatalogColumn implements Column {

  protected final CatalogId catalogId;
  protected final FieldType fieldType;

  /**
   * A non-null format overrides any type set on the builder and supplies the field type; without a
   * format, the type is required. A null id or a null resulting type throws NullPointerException
   * with the given message.
   */
  protected CatalogColumn(Builder<?> builder) {
    this.catalogId = Objects.requireNonNull(builder.catalogId, "Column missing id");
    if (builder.format != null) {
      this.fieldType = Objects.requireNonNull(builder.format.getFieldType(), "Column missing fieldType");
    } else {
      this.fieldType = Objects.requireNonNull(builder.fieldType, "Column missing fieldType");
    }
  }

  @Override
  public String getId() {
    return catalogId.getId();
  }

  /**
   * The name is the id's column part, so it is null for an id built without a column.
   */
  @Override
  public String getName() {
    return catalogId.getColumn();
  }

  @Override
  public FieldType getType() {
    return fieldType;
  }

  /**
   * Private but serialized in the REST view: TIMESTAMP, TIME and DATE map to the matching format,
   * and every other type maps to null.
   */
  @JsonView(RestApi.Visible.class)
  @JsonProperty("format")
  private Format getFormat() {
    final Format format;
    if (fieldType == FieldType.TIMESTAMP) {
      format = Format.TIMESTAMP;
    } else if (fieldType == FieldType.TIME) {
      format = Format.TIME;
    } else if (fieldType == FieldType.DATE) {
      format = Format.DATE;
    } else {
      format = null;
    }
    return format;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass()!=o.getClass()) {
      return false;
    }
    CatalogColumn that = (CatalogColumn) o;
    return Objects.equals(catalogId, that.catalogId) &&
        fieldType == that.fieldType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogId, fieldType);
  }

  @JsonProperty("catalogId")
  public CatalogId getCatalogId() {
    return catalogId;
  }

  @JsonPOJOBuilder
  public abstract static class Builder<B extends CatalogColumn.Builder<B>> {

    protected CatalogId catalogId;
    protected FieldType fieldType;
    protected Format format;

    protected Builder() {
      super();
    }

    /**
     * Setting fieldType to null keeps the type required until withType or withFormat supplies one.
     */
    protected Builder(CatalogId catalogId) {
      this.catalogId = catalogId;
      this.fieldType = null;
    }

    @JsonProperty("catalogId")
    public B withCatalogId(CatalogId catalogId) {
      this.catalogId = catalogId;
      return self();
    }

    @JsonProperty("type")
    public B withType(FieldType fieldType) {
      this.fieldType = fieldType;
      return self();
    }

    @JsonProperty("format")
    public B withFormat(Format format) {
      this.format = format;
      return self();
    }

    protected abstract B self();

    public abstract Column build();
  }
}
