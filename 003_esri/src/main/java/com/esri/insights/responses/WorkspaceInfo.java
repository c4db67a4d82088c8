/*
 * Immutable JSON response that lists dataset names together with a fixed format version. The names
 * are copied into a new list on construction and again on each read, so no caller can change the
 * stored list.
 */
package com.esri.insights.responses;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkspaceInfo {
    /**
     * Written as the version property for every instance, whatever the dataset list holds.
     */
    public static final int VERSION = 1;
    private final List<String> datasets;

    public WorkspaceInfo(Collection<String> datasets) {
        this.datasets = new ArrayList<>(datasets);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("version")
    public int getVersion() {
        return VERSION;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("datasets")
    public List<String> getDatasets() {
        return new ArrayList<>(datasets);
    }
}
