/*
 * Immutable Jackson value that binds a portal item's url and itemId from JSON through the
 * constructor and writes both back under the same property names in the visible REST view.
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
    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }


}
