/*
 * Maps the application's field types to Oracle column type text used when generating table
 * definitions. toString returns that SQL text rather than the constant name, so a constant can be
 * formatted straight into a column definition.
 */
package com.esri.insights.oracle.db;

import com.esri.insights.api.FieldType;
import com.esri.insights.oracle.SpatialType;

public enum DBType
{
    DOUBLE("DECIMAL(38,8)"),
    STRING("VARCHAR2(4000)"),
    INT("NUMBER(10,0)"),
    SMALLINT("NUMBER(5,0)"),
    SINGLE("DECIMAL(38,8)"),
    GEOMETRY("GEOMETRY"),
    DATE("TIMESTAMP"),
    SDO_GEOMETRY("sdo_geometry"),
    ST_GEOMETRY("sde.st_geometry");

    private final String type;

    DBType(String type)
    {
        this.type = type;
    }

    /**
     * The checks run in order and the first match wins, so integer types become INT before any
     * floating-point test. A GEOMETRY field becomes SDO_GEOMETRY only for
     * SpatialType.SDO_GEOMETRY; any other spatial type, null included, yields ST_GEOMETRY.
     */
    public static DBType fromFieldType(FieldType type, SpatialType spatialType)
    {
        DBType t;
        if (type.isInteger()) {
            t = INT;
        } else if (type.isFloatingPoint()) {
            t = DOUBLE;
        } else if (type.isDateType()) {
            t = DATE;
        } else if (type == FieldType.GEOMETRY) {
            t = spatialType == SpatialType.SDO_GEOMETRY ? SDO_GEOMETRY : ST_GEOMETRY;
        } else {
            t = STRING;
        }
        return t;
    }
    /**
     * Only the two Oracle spatial constants count here; the GEOMETRY constant returns false.
     */
    public static boolean isGeometry(DBType type)
    {
        return type == DBType.SDO_GEOMETRY || type == DBType.ST_GEOMETRY;
    }

    @Override
    public String toString()
    {
        return type;
    }
}
