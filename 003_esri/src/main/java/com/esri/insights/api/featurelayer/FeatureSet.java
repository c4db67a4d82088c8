/*
 * Holds one feature query response and maps it to and from JSON through Jackson: a transfer-limit
 * flag, the field schema, geometry type, spatial reference, object-id field name and the features.
 * The constructor's @JsonProperty parameters bind incoming keys, and the annotated getters write
 * the same keys under the RestApi.Visible view. Both lists are copied on the way in and again on
 * each get, so neither the caller's list nor a returned list can change the one stored here.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.QueryResult;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * NON_NULL leaves out any property whose getter returns null, so a response without
 * exceededTransferLimit is written without that key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureSet implements FeatureServiceResponse, QueryResult {

    private final Boolean exceededTransferLimit;
    private final List<Field> fields;
    private final GeometryType geometryType;
    private final SpatialReference spatialReference;
    private final String objectIdFieldName;
    private final List<Feature> features;

    public FeatureSet(@JsonProperty("exceededTransferLimit") Boolean exceededTransferLimit,
                      @JsonProperty("fields") List<Field> fields,
                      @JsonProperty("geometryType") GeometryType geometryType,
                      @JsonProperty("spatialReference") SpatialReference spatialReference,
                      @JsonProperty("objectIdFieldName") String objectIdFieldName,
                      @JsonProperty("features") List<Feature> features) {
        this.exceededTransferLimit = exceededTransferLimit;
        // Copying keeps later edits to the caller's list out of this object; a null fields or
        // features argument makes the ArrayList copy throw NullPointerException, so both keys must
        // be present.
        this.fields = new ArrayList<>(fields);
        this.geometryType = geometryType;
        this.spatialReference = spatialReference;
        this.objectIdFieldName = objectIdFieldName;
        this.features = new ArrayList<>(features);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("exceededTransferLimit")
    public Boolean getExceededTransferLimit() {
        return exceededTransferLimit;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("fields")
    public List<Field> getFields() {
        return new ArrayList<>(fields);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("spatialReference")
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("objectIdFieldName")
    public String getObjectIdFieldName() {
        return objectIdFieldName;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("features")
    public List<Feature> getFeatures() {
        return new ArrayList<>(features);
    }
}
