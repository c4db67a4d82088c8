/*
 * Immutable pair of gateway URLs, mapped from the JSON fields baseUrl and wsUrl and shown in the
 * RestApi.Visible view. The gateway classes prefix REST paths with the base URL, e.g. base plus
 * "/api/kernels".
 */
package com.esri.insights.jupyter.pojos;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class Gateway {
    private final String baseUrl;
    private final String wsUrl;

    public Gateway(@JsonProperty("baseUrl") String baseUrl,
                   @JsonProperty("wsUrl") String wsUrl){
        this.baseUrl = baseUrl;
        this.wsUrl = wsUrl;
    }

    @JsonView(RestApi.Visible.class)
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonView(RestApi.Visible.class)
    public String getWsUrl() {
        return wsUrl;
    }
}
