/*
 * Builds the field list of a time series view in a fixed order: bucket, low and high, then one
 * field per entry of the optional "statistics" parameter, then each "groupByFields" name found
 * among the catalog fields, and the object id last. For example, statistics
 * [{outStatisticFieldName: total, statisticType: count}] with groupByFields [region] gives bucket,
 * low, high, total as an integer, then region with the catalog's alias and type, then the object
 * id.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A time series: per interval its number and bounds, the statistics of the "statistics"
 * parameter under their out names and the fields of the "groupByFields" parameter.
 */
public class TimeSeries extends AdvancedType {

    public TimeSeries(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.TIMESERIES;
    }

    @Override
    public List<IField> describeFields() {
        List<IField> fields = new ArrayList<>();
        fields.add(new AdvancedViewField("bucket", "bucket", esriFieldType.esriFieldTypeInteger));
        fields.add(new AdvancedViewField("low", "low", esriFieldType.esriFieldTypeDate));
        fields.add(new AdvancedViewField("high", "high", esriFieldType.esriFieldTypeDate));
        // A missing parameter becomes an empty array, so the view then has no statistic fields.
        JSONArray statistics = ViewUtil.getOptionalViewProperty(this, "statistics", JSONArray.class).orElse(new JSONArray());
        for (int i = 0; i < statistics.length(); i++) {
            JSONObject statistic = statistics.getJSONObject(i);
            // getString throws when an entry lacks outStatisticFieldName.
            String name = statistic.getString("outStatisticFieldName");
            esriStatisticType statisticType = esriStatisticType.fromString(statistic.optString("statisticType"));
            // Only count is typed integer; any other statistic type, whatever fromString returns,
            // is typed double.
            fields.add(new AdvancedViewField(name, name, statisticType == esriStatisticType.count
                    ? esriFieldType.esriFieldTypeInteger : esriFieldType.esriFieldTypeDouble));
        }
        JSONArray groupByFields = ViewUtil.getOptionalViewProperty(this, "groupByFields", JSONArray.class).orElse(new JSONArray());
        for (int i = 0; i < groupByFields.length(); i++) {
            IField field = ViewUtil.getFieldByName(catalogFields, groupByFields.getString(i));
            // A group-by name the catalog lacks is skipped rather than failing the description.
            if (field != null) {
                fields.add(new AdvancedViewField(field.getName(), field.getAlias(), field.getType()));
            }
        }
        fields.add(objectIdField);
        return fields;
    }
}
