package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads2.TimeInfo;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * A feature layer of a feature service over a view of a relational catalog: the view, the layer's
 * definition and the catalog it reads from. Hidden fields stay in the view but are not fields of
 * the layer.
 */
public class FeatureLayerInfo implements IFeatureLayer {

    private final IAbstractView view;
    private final JSONObject layerJson;
    private final RelationalCatalogInfo relationalCatalogInfo;
    private final Set<String> hiddenFields;
    private final ITimeInfo timeInfo;

    public FeatureLayerInfo(IAbstractView view, JSONObject layerJson, RelationalCatalogInfo relationalCatalogInfo,
                            Set<String> hiddenFields) {
        this.view = view;
        this.layerJson = layerJson;
        this.relationalCatalogInfo = relationalCatalogInfo;
        this.hiddenFields = hiddenFields;
        JSONObject timeJson = layerJson.optJSONObject("timeInfo");
        this.timeInfo = timeJson == null ? null : new TimeInfo(this, timeJson);
    }

    public JSONObject getLayerJson() {
        return layerJson;
    }

    public RelationalCatalogInfo getRelationalCatalogInfo() {
        return relationalCatalogInfo;
    }

    public String getName() {
        return layerJson.optString("name", view.getId());
    }

    public String getHtmlPopupType() {
        return layerJson.optString("htmlPopupType", null);
    }

    public String getDisplayFieldName() {
        return layerJson.optString("displayField", null);
    }

    /**
     * The layer's maximum number of records a query returns; null for no limit.
     */
    @Override
    public Integer getMaxRecordCount() {
        return layerJson.has("maxRecordCount") ? layerJson.getInt("maxRecordCount") : null;
    }

    @Override
    public ITimeInfo getTimeInfo() {
        return timeInfo;
    }

    @Override
    public IAbstractView getView() {
        return view;
    }

    @Override
    public List<IField> getFields() {
        return view.getFields().stream().filter(f -> !hiddenFields.contains(f.getName())).collect(Collectors.toList());
    }

    @Override
    public IGeometryField getGeometryField() {
        return view.getGeometryField();
    }

    @Override
    public IField getObjectIdField() {
        return view.getObjectIdField();
    }
}
