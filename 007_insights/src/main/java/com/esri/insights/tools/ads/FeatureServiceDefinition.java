/*
 * Turns an AnalyticDataset into feature-service JSON. toJSONObject calls
 * generateStandardProperties, which wraps generateLayers' output and adds sourceCatalog and
 * maxRecordCount. The output holds one layer under key "0". That layer is a "Feature Layer" when
 * the dataset has a geometry field and a "Table" otherwise. It carries an extent, a display field,
 * hidden fields and the dataset's Public-view JSON. Every generator reads analyticDataset, so an
 * instance made with the no-argument constructor leaves it unset.
 */
package com.esri.insights.tools.ads;

import com.esri.insights.FeatureLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.View;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsLoggerFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureServiceDefinition {

    private final static double VERSION = 10.51;
    private List<String> hiddenFields;
    AnalyticDataset analyticDataset;
    private String serviceAlias;
    private FeatureLayer.Extent existingExtent;
    private static final Logger logger = InsightsLoggerFactory.getLogger(FeatureServiceDefinition.class);

    public FeatureServiceDefinition() {

    }

    public FeatureServiceDefinition(AnalyticDataset analyticDataset, String serviceAlias, FeatureLayer.Extent extent) {
        this();
        this.analyticDataset = analyticDataset;
        this.serviceAlias = serviceAlias;
        this.existingExtent = extent;
        // This shares the dataset's list rather than copying it.
        hiddenFields = analyticDataset.hiddenFields;
    }

    public FeatureServiceDefinition(AnalyticDataset dataSet, String serviceAlias, FeatureLayer.Extent extent, String drawingInfo, List<String> hidden) {
        this(dataSet, serviceAlias, extent);
        // The given list replaces the dataset's hidden fields in the layer output.
        hiddenFields = hidden;
    }

    private JSONObject generateStandardProperties() {
        // Settings values are cast to Integer. The POLY setting replaces the default whenever the
        // geometry field's type is anything other than point.
        int maxRecordCount = (Integer) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT);
        if (hasGeo() && !analyticDataset.getField(analyticDataset.geometryField.name).geometryType.equals(esriGeometryType.esriGeometryPoint.name()))
            maxRecordCount = (Integer) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT_POLY);

        // A catalog "sales" becomes "/sales/RelationalCatalogServer".
        return generateJsonProperties()
                .put("sourceCatalog", "/" + analyticDataset.sourceCatalog + "/RelationalCatalogServer")
                .put("maxRecordCount", maxRecordCount);
    }

    private JSONObject generateJsonProperties() {
        JSONObject jsonProperties = new JSONObject();
        jsonProperties.put("layers", generateLayers());
        return jsonProperties;
    }

    private JSONObject generateLayers() {
        JSONObject layers = new JSONObject();


        JSONObject layer = generateLayer(serviceAlias);
        JSONObject extent = new JSONObject();
        // A supplied extent wins. Otherwise a geometry dataset fetches one, and a failure is only
        // logged at debug, leaving an empty object. Without geometry, the extent is never
        // attached.
        if (existingExtent == null && hasGeo()) { //create a new extent from the ADS
            try {
                extent = ADSDatasetQueryUtil.fetchExtent(analyticDataset);
            } catch (Exception e) {
                logger.debug("Error parsing extent: " + e);
            }
        }
        else if (existingExtent != null) {
            // This relies on Extent.toString producing JSON text.
            extent = new JSONObject(existingExtent.toString());
        }
        if (hasGeo())
            layer.put("extent", extent);
        // The layer's own id is 0, matching this key.
        layers.put("0", layer);

        return layers;
    }

    public JSONObject generateLayer(String name) {
        JSONObject layer = new JSONObject();

        layer.put("id", 0)
                .put("currentVersion", VERSION).put("name", name)
                .put("type", hasGeo() ? "Feature Layer" : "Table")
                .put("minScale", 0)
                .put("maxScale", 0);


        if (analyticDataset.drawingInfo != null)
            layer.put("drawingInfo", new JSONObject(analyticDataset.drawingInfo.toString()));
        AnalyticDataset.Field displayField = getDisplayField();
        // org.json drops a key that is put with a null value, so the layer has no displayField
        // when no candidate exists.
        layer.put("displayField", displayField == null ? null : displayField.name);
        layer.put("hiddenFields", new JSONArray(hiddenFields));

        if (hasGeo()) {

            AnalyticDataset.Field geoField = analyticDataset.fields.stream().
                    filter(f -> f.name.equals(analyticDataset.geometryField.name))
                    .findFirst().orElseThrow(() -> new RuntimeException("Geo field not found"));
            layer.put("geometryType", geoField.geometryType);
        }

        // Keys from the dataset's Public-view JSON overwrite any keys of the same name already set
        // above.
        JSONObject ads = ADSConfigManager.analyticDatasetToJSON(analyticDataset, View.Public.class);
        for (String key : ads.keySet()) {
            layer.put(key, ads.get(key));
        }

        //Override name with serviceAlias
        layer.put("name", serviceAlias);
        return layer;
    }

    public JSONObject toJSONObject() {
        return generateStandardProperties();
    }

    private boolean hasGeo() {
        return analyticDataset.geometryField != null;
    }


    /**
     * Picks the first field in this order: a string whose lower-cased name contains "name", then
     * any string, then any integer, then any non-geometry field, else null. For fields [shape
     * geometry, id integer, city_name string] it picks city_name; for [shape, id] it picks id.
     */
    public AnalyticDataset.Field getDisplayField() {
        AnalyticDataset.Field displayField = analyticDataset.fields.stream().
                filter(f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeString.name())
                        && f.name.toLowerCase().contains("name"))
                .findFirst().orElse(null);

        if (displayField == null) {
            displayField = analyticDataset.fields.stream().
                    filter(f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeString.name()))
                    .findFirst().orElse(null);
        }
        if (displayField == null) {
            displayField = analyticDataset.fields.stream().
                    filter(f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeInteger.name()))
                    .findFirst().orElse(null);
        }
        if (displayField == null) {
            displayField = analyticDataset.fields.stream().
                    filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()))
                    .findFirst().orElse(null);
        }
        return displayField;
    }

}
