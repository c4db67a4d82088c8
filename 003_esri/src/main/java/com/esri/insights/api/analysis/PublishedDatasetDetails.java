/*
 * Result of type published-dataset that records the item id and URL of a published dataset; both
 * are exposed in the RestApi.Visible JSON view.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

@ResultType(name = "published-dataset")
public class PublishedDatasetDetails implements Result {
    private final String itemId;
    private final String url;

    public PublishedDatasetDetails(
            @JsonProperty("itemId") String itemId,
            @JsonProperty("url") String url
    ) {
        this.itemId = itemId;
        this.url = url;
    }

    @Override
    public String getConnectorId() {
        // Returns null for the connector id.
        return null;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("itemId") public String getItemId() {
        return itemId;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("url")
    public String getUrl() {
        return url;
    }
}
