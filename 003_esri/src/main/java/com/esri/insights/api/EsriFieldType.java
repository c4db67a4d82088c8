/*
 * Maps field types to their wire strings, which look like "esriFieldTypeInteger", using Jackson's
 * JsonCreator and JsonValue so JSON reads and writes those strings rather than constant names. The
 * predicate methods group constants into numeric, text, date and supported categories and are
 * marked JsonIgnore so they don't appear as properties. toSimpleName cuts the shared prefix off
 * the wire string.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EsriFieldType {
    INT("esriFieldTypeInteger"),
    SMALLINT("esriFieldTypeSmallInteger"),
    DOUBLE("esriFieldTypeDouble"),
    SINGLE("esriFieldTypeSingle"),
    STRING("esriFieldTypeString"),
    DATE("esriFieldTypeDate"),
    OID("esriFieldTypeOID"),
    GLOBALID("esriFieldTypeGlobalID"),
    GUID("esriFieldTypeGUID"),
    GEOMETRY("esriFieldTypeGeometry"),
    BLOB("esriFieldTypeBlob"),
    RASTER("esriFieldTypeRaster"),
    XML("esriFieldTypeXML");

    private final String fieldType;

    private EsriFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Linear scan over all constants comparing the exact, case-sensitive wire string. Unknown text
     * and null both fall through and return null instead of throwing, so callers must handle null.
     */
    @JsonCreator
    public static EsriFieldType fromString(String text) {
        for (EsriFieldType fieldType : EsriFieldType.values()) {
            if (fieldType.fieldType.equals(text)) {
                return fieldType;
            }
        }
        return null;
    }

    /**
     * Returns the wire string, not the constant name, so string concatenation and logging also
     * show "esriFieldTypeDouble" rather than DOUBLE.
     */
    @JsonValue
    @Override
    public String toString() {
        return this.fieldType;
    }

    @JsonIgnore
    public boolean isInteger() {
        // OID counts as an integer, so isNumeric and isAlphaNumeric are true for object-id fields
        // too.
        return this == INT || this == SMALLINT || this == OID;
    }

    @JsonIgnore
    public boolean isFloatingPoint() {
        return this == DOUBLE || this == SINGLE;
    }

    @JsonIgnore
    public boolean isNumeric() {
        return isInteger() || isFloatingPoint();
    }

    @JsonIgnore
    public boolean isText() {
        // GlobalID, GUID and XML fields are grouped with strings as text, and DATE belongs to
        // neither text nor numeric.
        return this == STRING || this == GLOBALID || this == GUID || this == XML;
    }

    @JsonIgnore
    public boolean isDateType() {
        return this == DATE;
    }

    @JsonIgnore
    public boolean isAlphaNumeric() {
        return isNumeric() || isText();
    }

    @JsonIgnore
    public boolean isSupported() {
        // Only RASTER and BLOB are rejected. GEOMETRY and the remaining types all count as
        // supported.
        return this != RASTER && this != BLOB;
    }

    // simple name without a leading esriFieldType prefix
    public String toSimpleName() {
        // TYPE_INDEX skips the 13-character "esriFieldType" prefix that every wire string starts
        // with, so "esriFieldTypeInteger" yields "Integer" and "esriFieldTypeGlobalID" yields
        // "GlobalID".
        return this.fieldType.substring(Constants.TYPE_INDEX);
    }

    private static class Constants {
        /**
         * Length of the shared "esriFieldType" prefix. Changing the wire strings' prefix requires
         * changing this value.
         */
        private static final int TYPE_INDEX = 13;
    }
}
