/*
 * Jackson-bound feature set from the Enrich response, holding the response field descriptions and
 * the enriched features. Unknown JSON properties are ignored. Both lists pass through
 * ListUtils.newList when the object is built and again on each getter call.
 */
package com.esri.insights.geoenrichment;

import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrichedFeatureSet {

    private final List<Feature> features;
    private final List<EnrichField> fields;

    public EnrichedFeatureSet(@JsonProperty("fields") List<EnrichField> fields,
                              @JsonProperty("features") List<Feature> features) {
        this.features = ListUtils.newList(features);
        this.fields = ListUtils.newList(fields);
    }

    public List<Feature> getFeatures() {
        return ListUtils.newList(features);
    }

    public List<EnrichField> getFields() {
        return ListUtils.newList(fields);
    }
}
