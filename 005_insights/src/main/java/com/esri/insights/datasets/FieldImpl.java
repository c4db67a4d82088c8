/*
 * A single mutable field class that serves simple and multi-entity fields, plain and geometry
 * alike. Name, internal name and expression form a fallback chain: expression falls back to the
 * internal name, which falls back to name. JSON writes internalName only when it differs from
 * name. Entity links live in one collection whose ids are also written, sorted and comma-joined,
 * as the "entity" property, and associateWithEntity refuses to link a geometry field that already
 * has an entity.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * "entity" is written from getEntity but ignored when reading, because entity links arrive through
 * the "entities" property.
 */
@JsonIgnoreProperties(value = {"entity"}, allowGetters = true)
class FieldImpl implements Dataset.GeometryField.Simple, Dataset.GeometryField.Multi {

    String name;
    String alias;
    esriFieldType type;
    esriGeometryType geometryType;
    FeatureLayer.Extent extent;
    fieldRole role;
    // Mutated in place by associateWithEntity and disAssociateWithEntity, so it must be
    // modifiable; disAssociateAllEntities replaces it with a new ArrayList.
    Collection<String> entities;
    List<String> childFields;

    // falls back to name when not set
    String internalName;

    String table;

    // falls back to the internal name when not set
    String expression;

    // Jackson constructor; unlike the one below it also takes table and expression.
    @JsonCreator
    FieldImpl(@JsonProperty("name") String name,
              @JsonProperty("internalName") String internalName,
              @JsonProperty("alias") String alias,
              @JsonProperty("type") esriFieldType type,
              @JsonProperty("role") fieldRole role,
              @JsonProperty("geometryType") esriGeometryType geometryType,
              @JsonProperty("extent") FeatureLayer.Extent extent,
              @JsonProperty("entities") Collection<String> entities,
              @JsonProperty("childFields") ArrayList<String> childFields,
              @JsonProperty("table") String table,
              @JsonProperty("expression") String expression) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.role = role;
        this.geometryType = geometryType;
        this.extent = extent;
        this.entities = entities;
        this.childFields = childFields;
        this.internalName = internalName;
        this.table = table;
        this.expression = expression;
    }

    // Programmatic constructor; table and expression stay null, so getExpression falls back to the
    // internal name, then to the name.
    FieldImpl(String name,
              String internalName,
              String alias,
              esriFieldType type,
              fieldRole role,
              esriGeometryType geometryType,
              FeatureLayer.Extent extent,
              Collection<String> entities,
              ArrayList<String> childFields) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.role = role;
        this.geometryType = geometryType;
        this.extent = extent;
        this.entities = entities;
        this.childFields = childFields;
        this.internalName = internalName;
    }

    @JsonProperty("entity")
    private String getEntity() {
        // Sorting makes the output independent of collection order: {"b","a"} gives "a,b". An
        // empty collection gives an empty string, and null gives null.
        return entities == null ? null : entities.stream().sorted().collect(Collectors.joining(","));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getInternalName() {
        return internalName != null ? internalName : name;
    }

    @Override
    public void setInternalName(String name) {
        this.internalName = name;
    }

    @JsonProperty("internalName")
    public String getInternalNameForJson() {
        // Returns null when the internal name is unset or equal to name. For example, name "pop"
        // with internal name "pop" writes nothing, reading it back leaves internalName null, and
        // getInternalName still yields "pop".
        return (internalName != null && !internalName.equals(name)) ? internalName : null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public esriFieldType getType() {
        return type;
    }

    @Override
    public void setType(esriFieldType type) {
        this.type = type;
    }

    @Override
    public esriGeometryType getGeometryType() {
        return geometryType;
    }

    @Override
    public FeatureLayer.Extent getExtent() {
        return extent;
    }

    @Override
    public void setExtent(FeatureLayer.Extent extent) {
        this.extent = extent;
    }

    @Override
    public FeatureClass.SpatialReference getSpatialReference() {
        return extent != null ? extent.getSpatialReference() : null;
    }

    @Override
    public Field clone() {
        try {
            FieldImpl res = (FieldImpl) super.clone();
            if (extent != null) {
                res.extent = extent;
            }
            return res;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public fieldRole getRole() {
        return role;
    }

    @Override
    public void setRole(fieldRole role) {
        this.role = role;
    }

    @Override
    public List<String> getChildFields() {
        // A null list yields a new empty list on each call, so adding to that result stores
        // nothing on the field.
        return childFields == null ? new ArrayList<>() : childFields;
    }

    @Override
    public void setChildFields(List<String> childFields) {
        this.childFields = childFields;
    }

    @Override
    public Collection<String> getEntities() {
        return entities;
    }

    @Override
    public boolean isAssociatedWithEntity(String entityId) {
        // entities must be non-null here; the constructors accept null, and a null collection
        // throws NullPointerException.
        return entities.contains(entityId);
    }

    @Override
    public void associateWithEntity(String entityId) {
        if (!isAssociatedWithEntity(entityId)) {
            if (getType() == esriFieldType.esriFieldTypeGeometry && !entities.isEmpty()) {
                throw new RuntimeException("geometry fields cannot be associated with more than 1 entity");
            }
            entities.add(entityId);
        }
    }

    @Override
    public void disAssociateWithEntity(String entityId) {
        // Removing an id that is not linked leaves the collection unchanged.
        entities.remove(entityId);
    }

    @Override
    public void disAssociateAllEntities() {
        entities = new ArrayList<>();
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public String getExpression() {
        // With no expression, internal name "t_pop" and name "pop", this returns "t_pop"; with
        // neither expression nor internal name set, it returns "pop".
        return expression != null ? expression : getInternalName();
    }

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
    }
}
