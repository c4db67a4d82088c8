/*
 * Holds a portal item's url, id, type, owner and title as an immutable value that Jackson can both
 * read and write.
 */
package com.esri.insights.portal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out of serialized JSON, so an item made with the two-argument constructor
 * writes only url and itemId.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceItem {
    private final String url;
    private final String itemId;
    private final String type;
    private final String owner;
    private final String title;

    /**
     * Used after service creation, when only the URL and item id are known, so type, owner and
     * title stay null.
     */
    public ServiceItem(String url, String itemId) {
        this(url, itemId, null, null, null);
    }

    @JsonCreator
    public ServiceItem(@JsonProperty("url") String url, @JsonProperty("itemId") String itemId,
                       @JsonProperty("type") String type,
                       @JsonProperty("owner") String owner, @JsonProperty("title") String title) {
        this.url = url;
        this.itemId = itemId;
        this.type = type;
        this.owner = owner;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public String getOwner() {
        return owner;
    }

    public String getTitle() {
        return title;
    }
}
