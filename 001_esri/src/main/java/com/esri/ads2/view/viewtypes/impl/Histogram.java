/*
 * Defines the histogram view type, which tags itself as HISTOGRAM and declares its output columns
 * through a private enum of two integer and two double fields. The describeFields override hands
 * that enum class to the inherited describeFields helper, and each enum constant builds its own
 * field descriptor in generateField.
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
 * A histogram of a field: per bin its number, its count and its bounds.
 */
public class Histogram extends AdvancedType {

    public Histogram(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        // Assigned after the super call, so the type ends as HISTOGRAM whatever the superclass
        // constructor set.
        type = AdvancedType.Type.HISTOGRAM;
    }

    @Override
    public List<IField> describeFields() {
        // The Field enum class is where this view's columns are declared.
        return describeFields(Field.class);
    }

    /**
     * The fields the view returns besides its object id.
     */
    private enum Field implements IAdvancedViewType {
        /**
         * Each constant pairs a column name with its type, and the name string matches the
         * constant's own identifier.
         */
        bucket("bucket", esriFieldType.esriFieldTypeInteger),
        frequency("frequency", esriFieldType.esriFieldTypeInteger),
        low("low", esriFieldType.esriFieldTypeDouble),
        high("high", esriFieldType.esriFieldTypeDouble);

        private final String name;
        private final esriFieldType fieldType;

        Field(String name, esriFieldType fieldType) {
            this.name = name;
            this.fieldType = fieldType;
        }

        @Override
        public IAdvancedViewField generateField() {
            // The same name fills both of the first two arguments, and each call builds a new
            // instance.
            return new AdvancedViewField(name, name, fieldType);
        }
    }
}
