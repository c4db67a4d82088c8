package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.List;

import org.json.JSONObject;

/**
 * The features' geometries buffered by a distance, with the "additionalFields" of the source
 * view.
 */
public class Buffer extends SourceGeometryType {

    public Buffer(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
        super(typeInfo, catalogFields, viewID, AdvancedType.Type.BUFFER, view, esriGeometryType.esriGeometryPolygon);
    }
}
