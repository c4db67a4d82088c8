/*
 * Names the geometry field of a view and where it comes from: a catalog id or field id, an entity
 * name and key fields. Jackson builds it through the annotated constructor from keys of the same
 * names. A missing keyFields list becomes empty, and getKeyFields returns a new list each call, so
 * the stored list cannot be changed from outside.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeometryField {
    private final String name;
    private final String catalogId;
    private final String entityName;
    private final List<String> keyFields;
    private final String fieldId;

    public GeometryField(@JsonProperty("name") String name,
                         @JsonProperty("catalogId") String catalogId,
                         @JsonProperty("entityName") String entityName,
                         @JsonProperty("keyFields") List<String> keyFields,
                         @JsonProperty("fieldId") String fieldId) {
        this.name = name;
        this.catalogId = catalogId;
        this.entityName = entityName;
        this.keyFields = keyFields == null ? new ArrayList<>() : new ArrayList<>(keyFields);
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<String> getKeyFields() {
        return new ArrayList<>(keyFields);
    }

    public String getFieldId() {
        return fieldId;
    }
}
