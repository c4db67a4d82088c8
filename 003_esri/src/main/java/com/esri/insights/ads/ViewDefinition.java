/*
 * Pairs a view id with its AdsView definition. Jackson reads it with unknown properties ignored
 * and writes it back under the same names.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewDefinition {

    private final String id;
    private final AdsView definition;

    public ViewDefinition(@JsonProperty("id") String id,
                          @JsonProperty("definition") AdsView definition) {
        this.id = id;
        this.definition = definition;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("definition")
    public AdsView getDefinition() {
        return definition;
    }

}
