/*
 * Maps Esri field types to dataset FieldType values. Date types are handled apart from the others:
 * getDatasetFieldType uses the field's SQL type to pick DATE, TIME or TIMESTAMP, while the legacy
 * conversion, which has only a type, always picks TIMESTAMP. Non-date types share a one-to-one
 * lookup that throws for anything it does not list. Callers use the static methods directly on the
 * interface.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.featurelayer.Field;

public interface FieldConverter {

    private static FieldType getFieldType(EsriFieldType esriFieldType) {
        FieldType datasetFieldType;
        // Switching on a null enum throws NullPointerException before any case is reached.
        switch (esriFieldType) {
            case INT:
                datasetFieldType = FieldType.INT;
                break;
            case SMALLINT:
                datasetFieldType = FieldType.SMALLINT;
                break;
            case DOUBLE:
                datasetFieldType = FieldType.DOUBLE;
                break;
            case SINGLE:
                datasetFieldType = FieldType.SINGLE;
                break;
            case STRING:
                datasetFieldType = FieldType.STRING;
                break;
            case OID:
                datasetFieldType = FieldType.OID;
                break;
            case GEOMETRY:
                datasetFieldType = FieldType.GEOMETRY;
                break;
            case GLOBALID:
                datasetFieldType = FieldType.GLOBALID;
                break;
            case GUID:
                datasetFieldType = FieldType.GUID;
                break;
            case BLOB:
                datasetFieldType = FieldType.BLOB;
                break;
            case RASTER:
                datasetFieldType = FieldType.RASTER;
                break;
            case XML:
                datasetFieldType = FieldType.XML;
                break;
            // Date types reach this default too, but the public entry points filter them out
            // first, so they never call this lookup with one.
            default:
                throw InsightsException.unknown("Unsupported Type : " + esriFieldType);
        }
        return datasetFieldType;
    }

    private static FieldType getDateFieldType(Field field) {
        FieldType datasetFieldType;
        // A null or unrecognized SQL type, including any value besides these two literals, falls
        // through to TIMESTAMP. Comparing with the literal first avoids a null dereference.
        if ("sqlTypeDate".equals(field.getSqlType())) {
            datasetFieldType = FieldType.DATE;
        } else if ("sqlTypeTime".equals(field.getSqlType())) {
            datasetFieldType = FieldType.TIME;
        } else {
            datasetFieldType = FieldType.TIMESTAMP;
        }
        return datasetFieldType;
    }

    static FieldType getDatasetFieldType(Field field) {
        FieldType datasetFieldType;
        if (field.getType().isDateType()) {
            datasetFieldType = getDateFieldType(field);
        } else {
            datasetFieldType = getFieldType(field.getType());
        }
        return datasetFieldType;
    }

    static FieldType convertFromLegacyAdsToDatasetFieldType(EsriFieldType esriFieldType) {
        FieldType datasetFieldType;
        // With no Field, and so no SQL type, a date type cannot be narrowed to DATE or TIME.
        if (esriFieldType.isDateType()) {
            datasetFieldType = FieldType.TIMESTAMP;
        } else {
            datasetFieldType = getFieldType(esriFieldType);
        }
        return datasetFieldType;
    }
}
