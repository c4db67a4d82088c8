/*
 * Holds an object-id query response, the id field name and the list of ids, read from and written
 * to JSON under the same keys; ids stay plain Objects and both the stored and returned lists are
 * copies.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.List;

public class ObjectIds implements FeatureServiceResponse {

    private final String objectIdFieldName;
    private final List<Object> ids = new ArrayList<>();

    public ObjectIds(@JsonProperty("objectIdFieldName") String objectIdFieldName,
                     @JsonProperty("objectIds") List<Object> objectIds) {
        this.objectIdFieldName = objectIdFieldName;
        // A null objectIds makes addAll throw NullPointerException.
        ids.addAll(objectIds);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("objectIdFieldName")
    public String getObjectIdFieldName() {
        return objectIdFieldName;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("objectIds")
    public List<Object> getObjectIds() {
        return new ArrayList<>(ids);
    }
}
