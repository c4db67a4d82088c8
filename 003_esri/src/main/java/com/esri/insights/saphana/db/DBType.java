/*
 * Maps Insights field types onto the HANA column types used for table columns. fromFieldType picks
 * a constant, and toString yields its SQL type text, such as NVARCHAR(4000).
 */
package com.esri.insights.saphana.db;

import com.esri.insights.api.FieldType;

/**
 * Enum that encapsulates SAPHANA data type conversion for Insights Field types
 */
public enum DBType {

    DOUBLE("DECIMAL(38,8)"),
    STRING("NVARCHAR(4000)"),
    INT("INTEGER"),
    SMALLINT("INTEGER"),
    SINGLE("DECIMAL(38,8)"),
    DATE("TIMESTAMP"),
    ST_GEOMETRY("ST_GEOMETRY");

    private final String type;

    DBType(String type) {
        this.type = type;
    }

    public static DBType fromFieldType(FieldType type) {
        DBType t;

        // The checks run in order: integer, then floating point, date and geometry. For example,
        // FieldType.GEOMETRY becomes ST_GEOMETRY, and any type that matches none of them becomes
        // STRING, written as NVARCHAR(4000).
        if (type.isInteger()) {
            t = INT;
        } else if (type.isFloatingPoint()) {
            t = DOUBLE;
        } else if (type.isDateType()) {
            t = DATE;
        } else if (type == FieldType.GEOMETRY) {
            t = ST_GEOMETRY;
        } else {
            t = STRING;
        }
        return t;
    }

    public static boolean isGeometry(DBType type) {
        return type == ST_GEOMETRY;
    }

    @Override
    public String toString() {
        return type;
    }
}
