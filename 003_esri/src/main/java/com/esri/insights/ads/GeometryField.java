/*
 * Immutable description of a geometry field, bound from JSON by Jackson: its name, catalog id,
 * field id, entity name and key field names. Unknown JSON properties are ignored when it is read.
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
        // A missing keyFields becomes an empty list. The given list is copied, so later changes to
        // the caller's list don't reach this object.
        this.keyFields = keyFields == null ? new ArrayList<>() : new ArrayList<>(keyFields);
        this.fieldId = fieldId;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("catalogId")
    public String getCatalogId() {
        return catalogId;
    }

    @JsonProperty("entityName")
    public String getEntityName() {
        return entityName;
    }

    @JsonProperty("keyFields")
    public List<String> getKeyFields() {
        // Returns a fresh copy on each call, so callers can change the list without touching this
        // field's stored key names.
        return new ArrayList<>(keyFields);
    }


    @JsonProperty("fieldId")
    public String getFieldId() {
        return fieldId;
    }

}
