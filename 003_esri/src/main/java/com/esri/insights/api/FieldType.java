/*
 * Lists the field types, each tied to the type string used in JSON, and groups them with
 * predicates such as numeric, text and date. Deserialization matches the exact string and yields
 * null when nothing matches. Serialization goes through toEsriFieldType, which folds TIME and
 * TIMESTAMP into DATE.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FieldType {

    INT("esriFieldTypeInteger"),
    SMALLINT("esriFieldTypeSmallInteger"),
    DOUBLE("esriFieldTypeDouble"),
    SINGLE("esriFieldTypeSingle"),
    STRING("esriFieldTypeString"),
    DATE("esriFieldTypeDate"),
    /**
     * TIMESTAMP and TIME carry no esriFieldType prefix, so toSimpleName returns them unchanged.
     */
    TIMESTAMP("timeStamp"),
    TIME("time"),
    OID("esriFieldTypeOID"),
    GLOBALID("esriFieldTypeGlobalID"),
    GUID("esriFieldTypeGUID"),
    GEOMETRY("esriFieldTypeGeometry"),
    BLOB("esriFieldTypeBlob"),
    RASTER("esriFieldTypeRaster"),
    XML("esriFieldTypeXML");

    private final String insightsType;

    FieldType(String insightsType) {
        this.insightsType = insightsType;
    }

    @JsonCreator
    public static FieldType fromString(String text) {
        for (FieldType fieldType : values()) {
            if (fieldType.insightsType.equals(text)) {
                return fieldType;
            }
        }
        return null;
    }

    @JsonValue
    public String tofieldType() {
        return toEsriFieldType().toString();
    }

    @JsonIgnore
    public boolean isInteger() {
        // OID counts as an integer, so isNumeric and isAlphaNumeric are also true for it.
        return this == INT || this == SMALLINT || this == OID;
    }

    @JsonIgnore
    public boolean isFloatingPoint() {
        return this == DOUBLE || this == SINGLE;
    }

    @JsonIgnore
    public boolean isNumeric() {
        return this.isInteger() || this.isFloatingPoint();
    }

    @JsonIgnore
    public boolean isText() {
        return this == STRING || this == GLOBALID || this == GUID || this == XML;
    }

    @JsonIgnore
    public boolean isDateType() {
        return this == DATE || this == TIME || this == TIMESTAMP;
    }

    @JsonIgnore
    public boolean isAlphaNumeric() {
        return this.isNumeric() || this.isText();
    }

    @JsonIgnore
    public boolean isSupported() {
        // Only RASTER and BLOB are excluded, so GEOMETRY and XML count as supported.
        return this != RASTER && this != BLOB;
    }



    private static class Constants {
        /**
         * 13 is the length of the prefix "esriFieldType". For example,
         * "esriFieldTypeInteger".substring(13) gives "Integer".
         */
        private static final int TYPE_INDEX = 13;
    }

    public String toSimpleName() {
        if (insightsType.startsWith("esriFieldType")) {
            return insightsType.substring(Constants.TYPE_INDEX);
        } else {
            return insightsType;
        }
    }

    public EsriFieldType toEsriFieldType() {
        final EsriFieldType fieldType;

        switch (this) {
            case INT:
                fieldType = EsriFieldType.INT;
                break;
            case SMALLINT:
                fieldType = EsriFieldType.SMALLINT;
                break;
            case DOUBLE:
                fieldType = EsriFieldType.DOUBLE;
                break;
            case SINGLE:
                fieldType = EsriFieldType.SINGLE;
                break;
            case STRING:
                fieldType = EsriFieldType.STRING;
                break;
            case DATE:
            case TIME:
            case TIMESTAMP:
                fieldType = EsriFieldType.DATE;
                break;
            case OID:
                fieldType = EsriFieldType.OID;
                break;
            case GEOMETRY:
                fieldType = EsriFieldType.GEOMETRY;
                break;
            case GLOBALID:
                fieldType = EsriFieldType.GLOBALID;
                break;
            case GUID:
                fieldType = EsriFieldType.GUID;
                break;
            case BLOB:
                fieldType = EsriFieldType.BLOB;
                break;
            case RASTER:
                fieldType = EsriFieldType.RASTER;
                break;
            case XML:
                fieldType = EsriFieldType.XML;
                break;
            default:
                // Every constant has a case above, so this is reached only if a constant is added
                // without a matching case.
                throw InsightsException.unknown("Unsupported Type : " + this);
        }
        return fieldType;
    }


}
