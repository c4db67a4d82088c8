/*
 * Maps GeoJSON geometry type names to constants and reads the geometry kind of a parsed feature
 * node. The table definition code uses that kind as the key for grouping features into tables.
 */
package com.esri.insights.geojsonparser.model;

import com.esri.insights.api.Errors;
import com.esri.insights.geojsonparser.utils.FieldTypeHandler;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.node.NullNode;

public enum GeoJsonGeometryType {
    POINT("Point"), MULTI_POINT("MultiPoint"), LINE_STRING("LineString"), MULTI_LINE_STRING("MultiLineString"), POLYGON("Polygon"), MULTI_POLYGON("MultiPolygon"), GEOMETRY_COLLECTION("GeometryCollection");

    private final String value;

    GeoJsonGeometryType(String value) {
        this.value = value;
    }

    /**
     * Matches by exact, case-sensitive name. MultiPolygon is folded into POLYGON, so polygon and
     * multipolygon features land in one group. Null gives null, and any other unknown name throws.
     */
    public static GeoJsonGeometryType fromString(String val) {
        if (val == null) {
            return null;
        }
        for (GeoJsonGeometryType type : values()) {
            if ((type == POLYGON || type == MULTI_POLYGON) && type.value.equals(val)) {
                return POLYGON;
            } else if (type.value.equals(val)) {
                return type;
            }
        }
        throw Errors.UNSUPPORTED_GEOMETRY_TYPE.exception("geometry", val);
    }

    /**
     * A missing geometry member throws with the feature id. An explicit JSON null returns null, so
     * features without geometry form their own group. GeometryCollection is rejected.
     */
    public static GeoJsonGeometryType getGeometryType(TreeNode featureNode) {
        TreeNode geometry = featureNode.get("geometry");
        if (geometry == null) {
            throw Errors.MISSING_GEOMETRIC_FIELD.exception("id", FieldTypeHandler.toStringValue(featureNode.get("id")));
        } else if (geometry instanceof NullNode) {
            return null;
        }
        String geometryStr = FieldTypeHandler.toStringValue(geometry.get("type"));
        GeoJsonGeometryType geometryType = fromString(geometryStr);
        if (geometryType == GEOMETRY_COLLECTION) {
            throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
        }
        return geometryType;
    }

    @Override
    public String toString() {
        return value;
    }

}
