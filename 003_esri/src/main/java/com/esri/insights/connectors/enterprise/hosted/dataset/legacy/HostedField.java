/*
 * Describes one field of a hosted dataset as bound from JSON: its names, type, role, optional
 * expression, geometry type and extent, child fields, owning table and the ids of the entities it
 * belongs to. Every property except the entity list is fixed at construction, and setEntities
 * replaces that list afterwards. The migration code reads the entity list to place the field. The
 * first id decides which entity owns a non-key field and, for geometry fields, whose service
 * definition supplies the display field and drawing info.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import static com.esri.insights.api.utils.ListUtils.newList;

/**
 * Part of Hosted DTO set of classes. Do not change field names as they are mapped to JSON!
 */
public class HostedField {

  private final String name;
  private final String alias;
  private final String internalName;
  /**
   * GEOMETRY is the one type the migration code treats specially: it gives such fields the SDE
   * spatial type and skips them when inferring relationships.
   */
  private final EsriFieldType type;
  private final Role role;
  private final List<String> childFields;
  private final String table;
  private final String expression;
  private final GeometryType geometryType;
  private final ExtentSde extent;
  /**
   * The only mutable property. It takes part in equals and hashCode, so a field must not be given
   * new entities while it is held in a hash-based set or used as a map key, or lookups will miss
   * it.
   */
  private List<String> entities;

  public HostedField(
    @JsonProperty("name") String name,
    @JsonProperty("alias") String alias,
    @JsonProperty("internalName") String internalName,
    @JsonProperty("type") EsriFieldType type,
    @JsonProperty("role") Role role,
    @JsonProperty("childFields") List<String> childFields,
    @JsonProperty("table") String table,
    @JsonProperty("expression") String expression,
    @JsonProperty("geometryType") GeometryType geometryType,
    @JsonProperty("extent") ExtentSde extent,
    @JsonProperty("entities") List<String> entities) {
    this.name = name;
    this.alias = alias;
    this.internalName = internalName;
    this.type = type;
    this.role = role;
    this.childFields = newList(childFields);
    this.table = table;
    this.expression = expression;
    this.geometryType = geometryType;
    this.extent = extent;
    this.entities = newList(entities);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("alias")
  public String getAlias() {
    return alias;
  }

  @JsonProperty("internalName")
  public String getInternalName() {
    return internalName;
  }

  @JsonProperty("type")
  public EsriFieldType getType() {
    return type;
  }

  @JsonProperty("role")
  public Role getRole() {
    return role;
  }

  @JsonProperty("childFields")
  public List<String> getChildFields() {
    return newList(childFields);
  }

  @JsonProperty("table")
  public String getTable() {
    return table;
  }

  @JsonProperty("expression")
  public String getExpression() {
    return expression;
  }

  @JsonProperty("geometryType")
  public GeometryType getGeometryType() {
    return geometryType;
  }

  @JsonProperty("extent")
  public ExtentSde getExtent() {
    return extent;
  }

  @JsonProperty("entities")
  public List<String> getEntities() {
    return newList(entities);
  }

  /**
   * Replaces the whole entity list; order matters, because the first entry is read as the owning
   * entity.
   */
  public void setEntities(List<String> entities) {
    this.entities = newList(entities);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HostedField that = (HostedField) o;
    // Type, role and geometryType are compared by reference with ==, and every other property with
    // Objects.equals.
    return Objects.equals(getName(), that.getName()) &&
      Objects.equals(getAlias(), that.getAlias()) &&
      Objects.equals(getInternalName(), that.getInternalName()) &&
      getType() == that.getType() &&
      getRole() == that.getRole() &&
      Objects.equals(getChildFields(), that.getChildFields()) &&
      Objects.equals(getTable(), that.getTable()) &&
      Objects.equals(getExpression(), that.getExpression()) &&
      getGeometryType() == that.getGeometryType() &&
      Objects.equals(getExtent(), that.getExtent()) &&
      Objects.equals(getEntities(), that.getEntities());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), getAlias(), getInternalName(), getType(), getRole(), getChildFields(), getTable(), getExpression(), getGeometryType(), getExtent(), getEntities());
  }
}
