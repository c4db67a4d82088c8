/*
 * Builds the output schema for a regression-statistics view: one double field named after the
 * statistic in the view's "type" property, then the object-id field.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One statistic of a fitted regression, such as r2 or durbinwatson, named by the "type"
 * parameter.
 */
public class RegressionStats extends AdvancedType {

    public RegressionStats(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.REGRESSIONSTATISTICS;
    }

    @Override
    public List<IField> describeFields() {
        // The statistic string serves as both the field name and its alias, so a "type" of r2
        // yields a field called r2.
        String statistic = ViewUtil.getRequiredViewProperty(this, viewID, "type", String.class);
        List<IField> fields = new ArrayList<>();
        fields.add(new AdvancedViewField(statistic, statistic, esriFieldType.esriFieldTypeDouble));
        // The inherited object-id field always comes second, after the statistic.
        fields.add(objectIdField);
        return fields;
    }
}
