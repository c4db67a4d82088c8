/*
 * Describes one field of a stored dataset as read from JSON: its name, the entities it belongs to,
 * field type, alias, analysis role, child field names, geometry type and extent. Jackson builds it
 * through the annotated constructor and ignores unknown keys; no value changes after construction.
 * The entity and child field lists pass through ListUtils in the constructor.
 */
package com.esri.insights.ads;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetField {
    private final String name;
    private final Collection<String> entities;
    private final FieldType type;
    private final String alias;
    private final Role role;
    private final List<String> childFields;
    private final GeometryType geometryType;
    private final Extent extent;

    /**
     * Each parameter maps to the JSON key of the same name; a missing key arrives as null.
     */
    public DatasetField(@JsonProperty("name") String name,
                        @JsonProperty("entities") Collection<String> entities,
                        @JsonProperty("type") FieldType type,
                        @JsonProperty("alias") String alias,
                        @JsonProperty("role") Role role,
                        @JsonProperty("childFields") List<String> childFields,
                        @JsonProperty("geometryType") GeometryType geometryType,
                        @JsonProperty("extent") Extent extent) {
        this.name = name;
        this.entities = ListUtils.newList(entities);
        this.type = type;
        this.alias = alias;
        this.role = role;
        this.childFields = ListUtils.newList(childFields);
        this.extent = extent;
        this.geometryType = geometryType;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a new ArrayList each call, so callers cannot alter the stored entities.
     */
    public Collection<String> getEntities() {
        return new ArrayList<>(entities);
    }

    public FieldType getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getChildFields() {
        return childFields;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public Extent getExtent() {
        return extent;
    }
}
