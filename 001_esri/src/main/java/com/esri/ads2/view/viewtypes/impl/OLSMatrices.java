package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sums an ordinary least squares fit is solved from: the row count "n", the sum "ysum" of
 * the y field, and for the x fields of the "xFields" parameter, numbered from 1, the sums
 * "x&lt;i&gt;", the products "x&lt;i&gt;x&lt;j&gt;" for j up to i, and "yx&lt;i&gt;".
 */
public class OLSMatrices extends AdvancedType {

    public OLSMatrices(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.OLSMATRICES;
    }

    @Override
    public List<IField> describeFields() {
        List<IField> fields = new ArrayList<>();
        fields.add(new AdvancedViewField("n", "n", esriFieldType.esriFieldTypeInteger));
        fields.add(new AdvancedViewField("ysum", "ysum", esriFieldType.esriFieldTypeDouble));
        int count = ViewUtil.getRequiredViewProperty(this, viewID, "xFields", JSONArray.class).length();
        for (int i = 1; i <= count; i++) {
            fields.add(new AdvancedViewField("x" + i, "x" + i, esriFieldType.esriFieldTypeDouble));
        }
        for (int i = 1; i <= count; i++) {
            for (int j = 1; j <= i; j++) {
                fields.add(new AdvancedViewField("x" + i + "x" + j, "x" + i + "x" + j, esriFieldType.esriFieldTypeDouble));
            }
        }
        for (int i = 1; i <= count; i++) {
            fields.add(new AdvancedViewField("yx" + i, "yx" + i, esriFieldType.esriFieldTypeDouble));
        }
        fields.add(objectIdField);
        return fields;
    }
}
