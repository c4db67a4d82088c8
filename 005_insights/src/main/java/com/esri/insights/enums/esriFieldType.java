/*
 * Feature service field types, with predicates for numeric and integer kinds and a mapping to
 * database column types for table setup. OID counts as both numeric and integer; Single and Double
 * are numeric but not integer.
 */
package com.esri.insights.enums;

public enum esriFieldType {

    esriFieldTypeInteger,
    esriFieldTypeSmallInteger,
    esriFieldTypeDouble,
    esriFieldTypeSingle,
    esriFieldTypeString,
    esriFieldTypeDate,
    esriFieldTypeOID,
    esriFieldTypeGlobalID,
    esriFieldTypeGUID,
    esriFieldTypeGeometry,
    esriFieldTypeBlob,
    esriFieldTypeRaster,
    esriFieldTypeXML;

    public boolean isNumeric() {
        switch (this) {
            case esriFieldTypeDouble:
            case esriFieldTypeInteger:
            case esriFieldTypeOID:
            case esriFieldTypeSingle:
            case esriFieldTypeSmallInteger:
                return true;
            default:
                return false;
        }
    }

    public boolean isInt() {
        switch (this) {
            case esriFieldTypeInteger:
            case esriFieldTypeOID:
            case esriFieldTypeSmallInteger:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns DB type of field type that will be used to setup tables.
     * @return db field type or null if field is not supported
     */
    public String toDBFieldType() {
        String dbFieldType;
        // Single and Double both become numeric(38,8), keeping at most eight decimal places. The
        // three integer kinds share integer, and GlobalID, GUID, XML and String are stored as
        // text. Geometry, Blob and Raster fall to null, so callers must check for null before
        // building a column.
        switch (this) {
            case esriFieldTypeDouble:
            case esriFieldTypeSingle:
                dbFieldType = "numeric(38,8)";
                break;
            case esriFieldTypeInteger:
            case esriFieldTypeOID:
            case esriFieldTypeSmallInteger:
                dbFieldType = "integer";
                break;
            case esriFieldTypeString:
            case esriFieldTypeXML:
            case esriFieldTypeGlobalID:
            case esriFieldTypeGUID:
                dbFieldType = "text";
                break;
            case esriFieldTypeDate:
                dbFieldType = "timestamp without time zone";
                break;
            default:
                dbFieldType = null;
                break;
        }
        return dbFieldType;
    }
}
