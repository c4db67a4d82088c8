/*
 * Holds one required item's id, bound from the JSON "id" key and returned unchanged by getId.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequiredItem {
    private final String id;

    public RequiredItem(@JsonProperty("id") String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
