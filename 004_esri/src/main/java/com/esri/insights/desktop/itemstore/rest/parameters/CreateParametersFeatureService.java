/*
 * Holds the fields of a create-feature-service request. Jackson fills it through the annotated
 * constructor, so each JSON property maps to one constructor argument and no setters are needed.
 * Apart from the dataset id list, every field is final and is returned as stored.
 */
package com.esri.insights.desktop.itemstore.rest.parameters;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class CreateParametersFeatureService {

    private final String name;
    private final String workspaceId;
    private final String workspaceName;
    private final List<String> datasetIds;
    private final String title;
    /**
     * A missing "limitSingleLayer" property deserializes to false because the parameter is a
     * primitive boolean.
     */
    private final boolean limitSingleLayer;

    public CreateParametersFeatureService(@JsonProperty("name") String name,
                                          @JsonProperty("workspaceId") String workspaceId,
                                          @JsonProperty("workspaceName") String workspaceName,
                                          @JsonProperty("datasetIds") List<String> datasetIds,
                                          @JsonProperty("title") String title,
                                          @JsonProperty("limitSingleLayer") boolean limitSingleLayer) {
        this.name = name;
        this.workspaceId = workspaceId;
        this.workspaceName = workspaceName;
        this.datasetIds = ListUtils.newList(datasetIds);
        this.title = title;
        this.limitSingleLayer = limitSingleLayer;
    }

    public String getName() {
        return name;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public List<String> getDatasetIds() {
        // Returns a fresh ArrayList on each call, so callers can add or remove ids without
        // changing the list held by this object.
        return new ArrayList<>(datasetIds);
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getTitle() {
        return title;
    }

    public boolean islimitSingleLayer() {
        return limitSingleLayer;
    }
}
