/*
 * Exposes one column's name, type codes, size, nullability, auto-increment flag and SRID.
 */
package com.esri.ads.dialect;

public interface IColumnMetadata {
    String getName();
    boolean isNullable();
    int getColumnType();
    int getPrecision();
    int getScale();
    String getDBTypeName();
    boolean isAutoIncrement();
    int getSrid();
    esriFieldType getEsriType();
}
