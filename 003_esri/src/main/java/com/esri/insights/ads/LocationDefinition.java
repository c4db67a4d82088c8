/*
 * Links a geometry field to the key and related field names that tie it to the data, bound from
 * JSON by Jackson. Upgrader.buildSql turns each definition into one shape table join, matching on
 * geoField and keyFields. The lists pass through ListUtils.newList both when stored and when
 * returned.
 */
package com.esri.insights.ads;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LocationDefinition {

    private final String geoField;
    private final List<String> keyFields;
    private final List<String> relatedFields;

    public LocationDefinition(@JsonProperty("geoField") String geoField,
                              @JsonProperty("keyFields") List<String> keyFields,
                              @JsonProperty("relatedFields") List<String> relatedFields) {
        this.geoField = geoField;
        this.keyFields = ListUtils.newList(keyFields);
        this.relatedFields = ListUtils.newList(relatedFields);
    }

    @JsonProperty("keyFields")
    public List<String> getKeyFields() {
        return ListUtils.newList(keyFields);
    }

    @JsonProperty("relatedFields")
    public List<String> getRelatedFields() {
        return ListUtils.newList(relatedFields);
    }

    @JsonProperty("geoField")
    public String getGeoField() {
        return geoField;
    }

}
