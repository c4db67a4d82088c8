package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.List;

import org.json.JSONObject;

/**
 * The centroids of the features' geometries, with the "additionalFields" of the source view.
 */
public class Centroid extends SourceGeometryType {

    public Centroid(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
        super(typeInfo, catalogFields, viewID, AdvancedType.Type.CENTROID, view, esriGeometryType.esriGeometryPoint);
    }
}
