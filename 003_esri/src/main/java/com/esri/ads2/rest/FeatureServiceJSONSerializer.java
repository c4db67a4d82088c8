/*
 * Builds the JSON description of one feature layer from a FeatureLayerInfo. toJSON writes the
 * layer's identity, geometry, fields and a fixed set of query capabilities, and copies a few
 * properties from the layer's stored JSON unchanged.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.util.JSONUtil;
import com.esri.ads2.arcgis.FeatureLayerInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes a feature layer as a feature service's layer resource does: identity, geometry,
 * fields, limits and capabilities, with the extent, time info and drawing info of the layer's
 * definition when it has them.
 */
public class FeatureServiceJSONSerializer {

    /**
     * These keys are copied from the layer JSON only when present there, so a missing key is left
     * out of the output instead of being written as null.
     */
    private static final String[] DEFINITION_PROPERTIES = {"description", "copyrightText", "extent", "timeInfo", "drawingInfo"};

    private final FeatureLayerInfo featureLayer;
    private final String extensionName;

    public FeatureServiceJSONSerializer(FeatureLayerInfo featureLayer, String extensionName) {
        this.featureLayer = featureLayer;
        this.extensionName = extensionName;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONObject layerJson = featureLayer.getLayerJson();
        // optInt gives 0 when the stored layer JSON has no id.
        json.put("id", layerJson.optInt("id", 0));
        json.put("name", featureLayer.getName());
        // A layer without a geometry field is reported as a Table and gets neither geometryType
        // nor spatialReference.
        boolean spatial = featureLayer.getGeometryField() != null;
        json.put("type", spatial ? "Feature Layer" : "Table");
        if (spatial) {
            json.put("geometryType", String.valueOf(featureLayer.getGeometryField().getGeometryType()));
            json.put("spatialReference", JSONUtil.toJSONObject(featureLayer.getGeometryField().getSpatialReference()));
        }
        if (featureLayer.getObjectIdField() != null) {
            json.put("objectIdField", featureLayer.getObjectIdField().getName());
        }
        json.put("displayField", JSONUtil.checkForNull(featureLayer.getDisplayFieldName()));
        json.put("htmlPopupType", JSONUtil.checkForNull(featureLayer.getHtmlPopupType()));
        for (String property : DEFINITION_PROPERTIES) {
            if (layerJson.has(property)) {
                json.put(property, layerJson.get(property));
            }
        }
        JSONArray fields = new JSONArray();
        for (IField field : featureLayer.getFields()) {
            // Each field's alias falls back to its name when it has none, and length is written
            // only for fields that have a length.
            JSONObject fieldJson = new JSONObject()
                    .put("name", field.getName())
                    .put("type", String.valueOf(field.getType()))
                    .put("alias", field.getAlias() == null ? field.getName() : field.getAlias())
                    .put("nullable", JSONUtil.checkForNull(field.getNullable()));
            if (field.getLength() != null) {
                fieldJson.put("length", field.getLength());
            }
            fields.put(fieldJson);
        }
        json.put("fields", fields);
        json.put("maxRecordCount", JSONUtil.checkForNull(featureLayer.getMaxRecordCount()));
        // The capabilities and query flags are the same for every layer, whatever the layer's own
        // JSON says.
        json.put("capabilities", "Query");
        json.put("supportsStatistics", true);
        json.put("supportsAdvancedQueries", true);
        json.put("supportedQueryFormats", "JSON");
        // supportedExtensions appears only when an extension name was given to the constructor.
        if (extensionName != null) {
            json.put("supportedExtensions", extensionName);
        }
        return json;
    }
}
