/*
 * An entity in the legacy dataset format, bound from JSON: an id, a comma-separated keyField
 * string and a feature layer. Upgrader sorts entities by the size of getKeyFields and matches
 * dataset field names against it. Null properties are left out when it is serialized.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyEntity {

    private final String id;
    private final String keyField;
    private final LegacyFeatureLayer featureLayer;

    public LegacyEntity(@JsonProperty("id") String id,
                        @JsonProperty("keyField") String keyField,
                        @JsonProperty("featureLayer") LegacyFeatureLayer featureLayer) {
        this.id = id;
        this.keyField = keyField;
        this.featureLayer = featureLayer;
    }

    @JsonProperty("keyField")
    public String getKeyField() {
        return this.keyField;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * Kept out of JSON because it is derived from keyField. Splits on commas with no trimming, so
     * "a,b" gives a and b, while "a, b" gives a and " b". A null keyField throws
     * NullPointerException.
     */
    @JsonIgnore
    public List<String> getKeyFields() {
        return Lists.newArrayList(keyField.split(","));
    }

    @JsonProperty("featureLayer")
    public LegacyFeatureLayer getFeatureLayer() {
        return featureLayer;
    }



}
