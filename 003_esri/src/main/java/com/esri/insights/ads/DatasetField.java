/*
 * Describes one entry of an AdsDataset's "fields" array: its name, the entities it belongs to, an
 * Esri field type, an alias, a role, child field names, a geometry type and an extent. Jackson
 * builds it only through the annotated constructor. It has no setters, and unknown JSON keys are
 * ignored. Its type is an EsriFieldType, a different type from the FieldType used by AdsField.
 */
package com.esri.insights.ads;

import com.esri.insights.api.EsriFieldType;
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
    /**
     * Entity names written under "entities". getEntities returns a new ArrayList on each call, so
     * callers cannot change this collection through it.
     */
    private final Collection<String> entities;
    private final EsriFieldType type;
    private final String alias;
    private final Role role;
    /**
     * Names of child fields, read from "childFields" and passed through ListUtils.newList when the
     * field is constructed.
     */
    private final List<String> childFields;
    private final GeometryType geometryType;
    private final Extent extent;

    /**
     * The collection parameters go through ListUtils.newList, so the stored entities and child
     * fields are held as lists whatever collection type was passed in.
     */
    public DatasetField(@JsonProperty("name") String name,
                        @JsonProperty("entities") Collection<String> entities,
                        @JsonProperty("type") EsriFieldType type,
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

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("entities")
    public Collection<String> getEntities() {
        return new ArrayList<>(entities);
    }

    @JsonProperty("type")
    public EsriFieldType getType() {
        return type;
    }

    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    @JsonProperty("role")
    public Role getRole() {
        return role;
    }

    @JsonProperty("childFields")
    public List<String> getChildFields() {
        return childFields;
    }

    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @JsonProperty("extent")
    public Extent getExtent() {
        return extent;
    }

}
