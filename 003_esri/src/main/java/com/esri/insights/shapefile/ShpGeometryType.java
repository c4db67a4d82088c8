/*
 * Lists the shape type codes stored in the SHP header and maps them to and from geometry-library
 * types. A map built once from values() serves lookups by code. fromType picks the Z, M or plain
 * variant of a geometry type, and getNativeType maps a constant back to the geometry type.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Geometry;

import java.util.HashMap;

enum ShpGeometryType {
	NULL(0),
	POINT(1),
	POLYLINE(3),
	POLYGON(5),
	MULTIPOINT(8),
	POINT_Z(11),
	POLYLINE_Z(13),
	POLYGON_Z(15),
	MULTIPOINT_Z(18),
	POINT_M(21),
	POLYLINE_M(23),
	POLYGON_M(25),
	MULTIPOINT_M(28),
	MULTIPATCH(31);

	/**
	 * Filled by the static block after every constant exists; codes not listed, such as 2, give
	 * null from fromValue.
	 */
	private static final HashMap<Integer, ShpGeometryType> valueToShape = new HashMap<>();

	static {
		for (ShpGeometryType type : ShpGeometryType.values()) {
			valueToShape.put(type.value, type);
		}
	}

	private int value;

	ShpGeometryType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * NULL and MULTIPATCH have no matching geometry type and fall to Unknown.
	 */
	public Geometry.Type getNativeType() {
		switch (this) {
			case POINT:
			case POINT_M:
			case POINT_Z:
				return Geometry.Type.Point;
			case POLYLINE:
			case POLYLINE_M:
			case POLYLINE_Z:
				return Geometry.Type.Polyline;
			case POLYGON:
			case POLYGON_M:
			case POLYGON_Z:
				return Geometry.Type.Polygon;
			case MULTIPOINT:
			case MULTIPOINT_M:
			case MULTIPOINT_Z:
				return Geometry.Type.MultiPoint;
			default:
				return Geometry.Type.Unknown;
		}
	}

	public static ShpGeometryType fromValue(int value) {
		return valueToShape.get(value);
	}

	/**
	 * Only Point, Polyline, Polygon and MultiPoint are accepted; any other type, such as Envelope,
	 * throws IllegalStateException.
	 */
	public static ShpGeometryType fromType(Geometry.Type type, boolean hasZ, boolean hasM) {
		switch (type) {
			case Point:
				return fromType(hasZ, hasM, POINT_Z, POINT_M, POINT);
			case Polyline:
				return fromType(hasZ, hasM, POLYLINE_Z, POLYLINE_M, POLYLINE);
			case Polygon:
				return fromType(hasZ, hasM, POLYGON_Z, POLYGON_M, POLYGON);
			case MultiPoint:
				return fromType(hasZ, hasM, MULTIPOINT_Z, MULTIPOINT_M, MULTIPOINT);
			default:
				throw new IllegalStateException("Type not supported");
		}
	}

	private static ShpGeometryType fromType(boolean hasZ, boolean hasM, ShpGeometryType zType, ShpGeometryType mType, ShpGeometryType type) {
		// z takes precedence over m
		if (hasZ) {
			return zType;
		} else if (hasM) {
			return mType;
		} else {
			return type;
		}
	}
}
