/*
 * Describes the output fields of a box plot view. The constructor hands its inputs to AdvancedType
 * and tags the view BOXPLOT. describeFields passes the Field enum to the inherited
 * describeFields(Class), and each constant builds one field through generateField. Of the twelve
 * fields, series is a string, the two outlier counts are integers and the other nine are doubles.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.List;

import org.json.JSONObject;

/**
 * A box plot of a field: per series its low outliers, whiskers, quartiles and high outliers.
 */
public class BoxPlot extends AdvancedType {

    public BoxPlot(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        // The type tag is set only after the superclass constructor has returned.
        type = AdvancedType.Type.BOXPLOT;
    }

    @Override
    public List<IField> describeFields() {
        return describeFields(Field.class);
    }

    /**
     * The fields the view returns besides its object id.
     */
    private enum Field implements IAdvancedViewType {
        series("series", esriFieldType.esriFieldTypeString),
        lowMin("lowMin", esriFieldType.esriFieldTypeDouble),
        lowMax("lowMax", esriFieldType.esriFieldTypeDouble),
        /**
         * Each count is an integer, while the outlier bounds around it are doubles.
         */
        lowCount("lowCount", esriFieldType.esriFieldTypeInteger),
        minimum("minimum", esriFieldType.esriFieldTypeDouble),
        q1("q1", esriFieldType.esriFieldTypeDouble),
        median("median", esriFieldType.esriFieldTypeDouble),
        q3("q3", esriFieldType.esriFieldTypeDouble),
        maximum("maximum", esriFieldType.esriFieldTypeDouble),
        highMin("highMin", esriFieldType.esriFieldTypeDouble),
        highMax("highMax", esriFieldType.esriFieldTypeDouble),
        highCount("highCount", esriFieldType.esriFieldTypeInteger);

        private final String name;
        private final esriFieldType fieldType;

        Field(String name, esriFieldType fieldType) {
            this.name = name;
            this.fieldType = fieldType;
        }

        @Override
        public IAdvancedViewField generateField() {
            // The constant's name string serves as both the field name and its alias.
            return new AdvancedViewField(name, name, fieldType);
        }
    }
}
