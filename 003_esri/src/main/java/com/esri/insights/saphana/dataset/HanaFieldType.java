package com.esri.insights.saphana.dataset;

import com.esri.insights.api.FieldType;

/**
 * HANA column types that Insights fields are stored in. The geometry constant's name is also its
 * SQL type name, which takes the SRID in brackets, e.g. ST_GEOMETRY(4326).
 */
public enum HanaFieldType {

    INTEGER("INTEGER"),
    DECIMAL("DECIMAL(38,8)"),
    NVARCHAR("NVARCHAR(4000)"),
    TIMESTAMP("TIMESTAMP"),
    ST_GEOMETRY("ST_GEOMETRY");

    private final String sql;

    HanaFieldType(String sql) {
        this.sql = sql;
    }

    /**
     * Integers give INTEGER, floating point DECIMAL(38,8), dates and times TIMESTAMP, geometries
     * ST_GEOMETRY and anything else NVARCHAR(4000).
     */
    public static HanaFieldType defaultTypeOf(FieldType type) {
        if (type.isInteger()) {
            return INTEGER;
        } else if (type.isFloatingPoint()) {
            return DECIMAL;
        } else if (type.isDateType()) {
            return TIMESTAMP;
        } else if (type == FieldType.GEOMETRY) {
            return ST_GEOMETRY;
        }
        return NVARCHAR;
    }

    public static String of(FieldType type) {
        return defaultTypeOf(type).toString();
    }

    /**
     * The column type for a field type; a geometry with an SRID gets it in brackets.
     */
    public static String of(FieldType type, Integer srid) {
        HanaFieldType hanaFieldType = defaultTypeOf(type);
        return hanaFieldType == ST_GEOMETRY && srid != null ? hanaFieldType + "(" + srid + ")" : hanaFieldType.toString();
    }

    /**
     * The column type for a field: its own HANA type when it has one, else the default for its
     * field type. A geometry takes the target SRID, or without one the SRID of its extent.
     */
    public static String of(HanaField field, Integer targetSrid) {
        HanaFieldType hanaFieldType = field.getHanaFieldType() != null
                ? field.getHanaFieldType()
                : defaultTypeOf(field.getType());
        if (hanaFieldType != ST_GEOMETRY) {
            return hanaFieldType.toString();
        }
        Integer srid = targetSrid;
        if (srid == null && field.getExtent() != null && field.getExtent().getSpatialReference() != null) {
            srid = field.getExtent().getSpatialReference().getSdesrid();
        }
        return srid != null ? hanaFieldType + "(" + srid + ")" : hanaFieldType.toString();
    }

    @Override
    public String toString() {
        return sql;
    }
}
