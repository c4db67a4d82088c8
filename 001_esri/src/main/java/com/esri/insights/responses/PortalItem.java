/*
 * Immutable holder for an item's url and id: Jackson builds it through the annotated constructor,
 * and both getters are tagged with the RestApi.Visible view for serialization.
 */
package com.esri.insights.responses;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class PortalItem {
    private final String url;
    private final String itemId;

    public PortalItem(@JsonProperty("url") String url, @JsonProperty("itemId") String itemId) {
        this.url = url;
        this.itemId = itemId;
    }

    @JsonView(RestApi.Visible.class)
    public String getUrl() {
        return url;
    }

    @JsonView(RestApi.Visible.class)
    public String getItemId() {
        return itemId;
    }
}
