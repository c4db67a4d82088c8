package com.esri.ads2.dialect.impl.oracle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Oracle spatial types ADS reads: Oracle Spatial's SDO_GEOMETRY and the geodatabase's
 * ST_GEOMETRY, with their index types.
 */
public final class OracleTypes {

    public static final String MDSYS_SDO_GEOMETRY_TYPE = "MDSYS.SDO_GEOMETRY";
    public static final String PUBLIC_SDO_GEOMETRY_TYPE = "PUBLIC.SDO_GEOMETRY";
    public static final String ST_GEOMETRY_TYPE = "SDE.ST_GEOMETRY";
    public static final String SDO_INDEX = "MDSYS.SPATIAL_INDEX";
    public static final String ST_INDEX = "SDE.ST_SPATIAL_INDEX";

    /**
     * The geometry kinds of SDO_GEOMETRY (the last digit of SDO_GTYPE) with their well-known
     * type names. Collections, solids and multi-solids are not listed.
     */
    public static final Map<Integer, String> geomLookup;

    static {
        Map<Integer, String> lookup = new HashMap<>();
        lookup.put(1, "POINT");
        lookup.put(2, "LINESTRING");
        lookup.put(3, "POLYGON");
        lookup.put(5, "MULTIPOINT");
        lookup.put(6, "MULTILINESTRING");
        lookup.put(7, "MULTIPOLYGON");
        geomLookup = Collections.unmodifiableMap(lookup);
    }

    public enum SpatialType {
        Sdo_Geometry,
        St_Geometry
    }

    /**
     * The spatial type of the columns last mapped.
     */
    public static SpatialType spatialType = SpatialType.St_Geometry;

    private OracleTypes() {
    }
}
