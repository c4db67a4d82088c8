/*
 * One entry of the multi-layer query's layerDefs JSON: the id of the layer to query, plus the
 * where clause and outFields that replace the request's own values for that layer. Jackson binds
 * it through the annotated constructor.
 */
package com.esri.insights.featureservice;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LayerDefinition {
    private final int layerId;
    private final String where;
    private final String outFields;

    public LayerDefinition(@JsonProperty("layerId") int layerId,
            @JsonProperty("where") String where,
            @JsonProperty("outFields") String outFields) {
        this.layerId = layerId;
        this.where = where;
        this.outFields = outFields;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getWhere() {
        return where;
    }

    public String getOutFields() {
        return outFields;
    }
}
