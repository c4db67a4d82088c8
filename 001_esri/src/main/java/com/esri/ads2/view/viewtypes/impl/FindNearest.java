package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;
import com.esri.ads.dialect.featurelayer.IAbstractView;

import java.util.List;

import org.json.JSONObject;

/**
 * The nearest features of another view for each feature of this one: the object ids of both
 * and their distance.
 */
public class FindNearest extends AdvancedType {

    public FindNearest(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.FINDNEAREST;
    }

    @Override
    public List<IField> describeFields() {
        return describeFields(Field.class);
    }

    /**
     * The view the nearest features are searched in, from the "nearViewId" parameter.
     */
    @Override
    public String getRelatedViewID() {
        return getString("nearViewId");
    }

    /**
     * The fields the view returns besides its object id.
     */
    private enum Field implements IAdvancedViewType {
        from_oid("from_oid", esriFieldType.esriFieldTypeInteger),
        to_oid("to_oid", esriFieldType.esriFieldTypeInteger),
        distance("distance", esriFieldType.esriFieldTypeDouble);

        private final String name;
        private final esriFieldType fieldType;

        Field(String name, esriFieldType fieldType) {
            this.name = name;
            this.fieldType = fieldType;
        }

        @Override
        public IAdvancedViewField generateField() {
            return new AdvancedViewField(name, name, fieldType);
        }
    }
}
