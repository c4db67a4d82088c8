/*
 * Describes the schema of a bulk load; both addColumn overloads and addGeographyColumn return an
 * IBulkRecordMetadata so definitions chain, and toDDL renders the result.
 */
package com.esri.ads.dialect;

import java.util.List;
import java.util.Optional;

public interface IBulkRecordMetadata {
    String toDDL();
    List<IColumnMetadata> getColumns();
    String getGeoFieldName();
    Optional<String> getOIDFieldName();
    IBulkRecordMetadata addColumn(String fieldName, esriFieldType type);
    IBulkRecordMetadata addColumn(String fieldName, esriFieldType type, int length, int scale, int precision);
    IBulkRecordMetadata addGeographyColumn(String name, int srid);
}
