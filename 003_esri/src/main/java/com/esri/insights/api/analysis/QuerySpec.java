/*
 * Interface for query specs, exposing their table source as the JSON property tableSource.
 */
package com.esri.insights.api.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface QuerySpec {

    @JsonProperty("tableSource") String getTableSource();

}
