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
 * A view type that returns, besides its object id and the "additionalFields" of the source view,
 * a geometry of the features of one geometry type.
 */
abstract class SourceGeometryType extends AdvancedType {

    private final IAbstractView view;
    private final esriGeometryType geometryType;

    SourceGeometryType(JSONObject typeInfo, List<IField> catalogFields, String viewID, Type type, IAbstractView view,
                       esriGeometryType geometryType) {
        super(typeInfo, catalogFields, viewID);
        this.type = type;
        this.view = view;
        this.geometryType = geometryType;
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
                Expressions.srid(view.getGeometryField()), geometryType);
        return new GeometryField(geometry, null, "shape", null, null);
    }
}
