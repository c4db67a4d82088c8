/*
 * Describes one column: its name, alias, type, optional role and length, and, for geometry
 * columns, a geometry type and an optional extent. Instances are created only by
 * TableFieldBuilder.build(), which passes the builder to the private constructor. The constructor
 * checks the required values, fills in the alias, and discards geometry data for non-geometry
 * columns.
 */
package com.esri.insights.api.fileoperations;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.featurelayer.Extent;

import java.util.Objects;

public final class TableField {

  private final String fieldName;
  private final String fieldAlias;

  private final FieldType fieldType;
  private final GeometryType geometryType;
  private final Extent extent;

  private final Role role;

  private final Integer length;

  private TableField(TableFieldBuilder tableFieldBuilder) {
    // Name and type are required, so build() throws NullPointerException with these messages if
    // either is null.
    fieldName = Objects.requireNonNull(tableFieldBuilder.fieldName, "field name missing");
    fieldType = Objects.requireNonNull(tableFieldBuilder.fieldType, "field type missing");
    // With no withAlias call, the alias falls back to the name, e.g. a builder for "pop" gives
    // alias "pop".
    fieldAlias = tableFieldBuilder.fieldAlias == null ? tableFieldBuilder.fieldName : tableFieldBuilder.fieldAlias;
    role = tableFieldBuilder.role;
    length = tableFieldBuilder.length;

    // Only GEOMETRY columns must carry a geometry type. For any other type, a geometry type or
    // extent set on the builder is dropped, and the getters return null.
    if (fieldType == FieldType.GEOMETRY) {
      geometryType = Objects.requireNonNull(tableFieldBuilder.geometryType, "geometric type missing");
      extent = tableFieldBuilder.extent; // nullable
    } else {
      geometryType = null;
      extent = null;
    }
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldAlias() {
    return fieldAlias;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  public boolean isGeometricField() {
    return fieldType == FieldType.GEOMETRY;
  }

  public GeometryType getGeometryType() {
    return geometryType;
  }

  public Extent getExtent() {
    return extent;
  }

  public Role getRole() {
    return role;
  }

  public Integer getLength() {
    return length;
  }

  @Override
  public String toString() {
    return "TableField{" +
        "fieldName='" + fieldName + '\'' +
        ", fieldAlias='" + fieldAlias + '\'' +
        ", fieldType=" + fieldType +
        ", geometryType=" + geometryType +
        ", extent=" + extent +
        ", role=" + role +
        ", length=" + length +
        '}';
  }

  public static class TableFieldBuilder {

    private Role role;
    private String fieldName;
    private String fieldAlias;
    private FieldType fieldType;
    private GeometryType geometryType;
    private Extent extent;
    private Integer length;

    /**
     * Sets the two required values. fieldAlias is left null so the constructor can substitute the
     * name, and the other optional values start as null.
     */
    public TableFieldBuilder(String fieldName, FieldType fieldType) {
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.geometryType = null;
      this.extent = null;
      this.role = null;
      this.length = null;
    }

    public TableFieldBuilder withRole(Role role) {
      this.role = role;
      return this;
    }

    public TableFieldBuilder withAlias(String fieldAlias) {
      this.fieldAlias = fieldAlias;
      return this;
    }

    public TableFieldBuilder withGeometryType(GeometryType geometryType) {
      this.geometryType = geometryType;
      return this;
    }

    public TableFieldBuilder withExtent(Extent extent) {
      this.extent = extent;
      return this;
    }

    public TableField build() {
      return new TableField(this);
    }

    /**
     * The int is boxed into the Integer field, so once it is set there is no builder call that
     * clears length back to null.
     */
    public TableFieldBuilder withLength(int maxLength) {
      this.length = maxLength;
      return this;
    }

  }

}
