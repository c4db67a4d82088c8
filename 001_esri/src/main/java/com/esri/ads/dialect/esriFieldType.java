/*
 * Enumerates field types, with a case-insensitive Jackson factory and a numeric-type test.
 */
package com.esri.ads.dialect;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum esriFieldType {
    esriFieldTypeSmallInteger,
    esriFieldTypeInteger,
    esriFieldTypeSingle,
    esriFieldTypeDouble,
    esriFieldTypeString,
    esriFieldTypeDate,
    esriFieldTypeOID,
    esriFieldTypeGeometry,

    esriFieldTypeBigInteger,
    esriFieldTypeTinyInteger,
    esriFieldTypeFloat;

    /**
     * Matches by constant name ignoring case, so "ESRIFIELDTYPEINTEGER" yields
     * esriFieldTypeInteger; input that matches nothing, including null, returns null rather than
     * throwing.
     */
    @JsonCreator
    public static esriFieldType fromString(String s) {
        for (esriFieldType e : esriFieldType.values()) {
            if (e.toString().equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True for the seven integer and floating types; String, Date, OID and Geometry return false.
     */
    public boolean isNumeric() {
        return (this == esriFieldTypeSmallInteger
                || this == esriFieldTypeInteger
                || this == esriFieldTypeSingle
                || this == esriFieldTypeDouble
                || this == esriFieldTypeBigInteger
                || this == esriFieldTypeTinyInteger
                || this == esriFieldTypeFloat);
    }
}
