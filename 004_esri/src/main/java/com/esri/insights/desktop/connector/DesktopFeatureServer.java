/*
 * Holds the JSON data of a desktop feature service item. DesktopDatasetFactory reads its workspace
 * id and its dataset id list, which gives one id per layer or a single shared id. Jackson builds
 * it through the annotated constructor and writes it back through the annotated getters.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DesktopFeatureServer {

    private final String name;
    private final String itemId;
    private final String workspaceId;
    private final String workspaceName;
    private final List<String> datasetIds;
    private final boolean limitSingleLayer;

    /**
     * A property missing from the JSON leaves its reference field null and leaves limitSingleLayer
     * false.
     */
    public DesktopFeatureServer(
            @JsonProperty("name") String name,
            @JsonProperty("itemId") String itemId,
            @JsonProperty("workspaceId") String workspaceId,
            @JsonProperty("workspaceName") String workspaceName,
            @JsonProperty("datasetIds") List<String> datasetIds,
            @JsonProperty("limitSingleLayer") boolean limitSingleLayer
    ) {
        this.name = name;
        this.itemId = itemId;
        this.workspaceId = workspaceId;
        this.workspaceName = workspaceName;
        this.datasetIds = ListUtils.newList(datasetIds);
        this.limitSingleLayer = limitSingleLayer;
    }


    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("itemId")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("workspaceId")
    public String getWorkspaceId() {
        return workspaceId;
    }

    @JsonProperty("workspaceName")
    public String getWorkspaceName() {
        return workspaceName;
    }

    @JsonProperty("datasetIds")
    public List<String> getDatasetIds() {
        // Each call returns a new ArrayList, so callers can't change the stored list through the
        // result.
        return new ArrayList<>(datasetIds);
    }

    @JsonProperty("limitSingleLayer")
    public boolean isLimitSingleLayer() {
        return limitSingleLayer;
    }
}
