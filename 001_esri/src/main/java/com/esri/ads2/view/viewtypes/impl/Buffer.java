package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.List;

import org.json.JSONObject;

/**
 * The features' geometries buffered by a distance, with the "additionalFields" of the source
 * view.
 */
public class Buffer extends AdvancedType {

    private final IAbstractView view;

    public Buffer(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
        super(typeInfo, catalogFields, viewID);
        type = AdvancedType.Type.BUFFER;
        this.view = view;
    }

    @Override
    public List<IField> describeFields() {
        List<IField> fields = getObjectIdFieldList();
        fields.addAll(getAdditionalFields());
        return fields;
    }

    /**
     * A geometry named "shape" in the spatial reference of the source view's geometry.
     */
    @Override
    public IGeometryField getGeometryField() {
        VirtualCatalogGeomFieldInfo geometry = new VirtualCatalogGeomFieldInfo("shape",
                Expressions.srid(view.getGeometryField()), esriGeometryType.esriGeometryPolygon);
        return new GeometryField(geometry, null, "shape", null, null);
    }
}
