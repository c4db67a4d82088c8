/*
 * Jackson-bound description of one layer in a service's admin info: geometry field, backing table,
 * optional view, table extent, query definition and view layer definition. When a view name is
 * present, it takes the table name's place under the "tableName" property, both for callers and in
 * written JSON. getActualTableName still gives the stored table name. viewName is not written out.
 */
package com.esri.insights.portal;

import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class AdminLayerInfo {

    private final AdminFeatureServiceInfo.GeometryField geometryField;
    private final String tableName;
    private final String viewName;
    private final ExtentSde tableExtent;
    private final String queryDefinition;
    private final ViewLayerDefinition viewLayerDefinition;

    /**
     * viewName may be null, meaning the layer has no view and reads its table directly.
     */
    public AdminLayerInfo(@JsonProperty("geometryField") AdminFeatureServiceInfo.GeometryField geometryField,
                          @JsonProperty("tableName") String tableName,
                          @JsonProperty("viewName") @Nullable String viewName,
                          @JsonProperty("tableExtent") ExtentSde tableExtent,
                          @JsonProperty("queryDefinition") String queryDefinition,
                          @JsonProperty("viewLayerDefinition") ViewLayerDefinition viewLayerDefinition) {
        this.geometryField = geometryField;
        this.tableName = tableName;
        this.viewName = viewName;
        this.tableExtent = tableExtent;
        this.queryDefinition = queryDefinition;
        this.viewLayerDefinition = viewLayerDefinition;
    }

    @JsonProperty("geometryField")
    public AdminFeatureServiceInfo.GeometryField getGeometryField() {
        return geometryField;
    }

    // if a view name is set, it is returned instead of the table name

    @JsonProperty("tableName")
    public String getTableName() {
        // With table PARCELS and view PARCELS_V this returns PARCELS_V, so written JSON carries
        // the view name under tableName.
        return viewName == null ? tableName : viewName;
    }

    // this one is always real table name

    @JsonIgnore
    public String getActualTableName() {
        return tableName;
    }

    @JsonIgnore
    public String getViewName() {
        return viewName;
    }

    @JsonProperty("tableExtent")
    public ExtentSde getTableExtent() {
        return tableExtent;
    }

    @JsonProperty("queryDefinition")
    public String getQueryDefinition() {
        return queryDefinition;
    }

    @JsonProperty("viewLayerDefinition")
    public ViewLayerDefinition getViewLayerDefinition() {
        return viewLayerDefinition;
    }
}
