/*
 * Feature service geometry types, each mapped one to one onto the geometry library's Geometry.Type
 * by toCoreGeoType.
 */
package com.esri.insights.enums;

import com.esri.core.geometry.Geometry;

public enum esriGeometryType {

    esriGeometryPoint,
    esriGeometryPolygon,
    esriGeometryPolyline,
    esriGeometryEnvelope,
    esriGeometryMultipoint
    ;

    public Geometry.Type toCoreGeoType() {
        switch (this) {
            case esriGeometryPoint: return Geometry.Type.Point;
            case esriGeometryPolygon: return Geometry.Type.Polygon;
            case esriGeometryPolyline: return Geometry.Type.Polyline;
            case esriGeometryEnvelope: return Geometry.Type.Envelope;
            case esriGeometryMultipoint: return Geometry.Type.MultiPoint;
        }
        // Reached only for a constant without a case; every current constant returns inside the
        // switch.
        return null;
    }


}
