package com.esri.ads2.dialect.impl.sqlserver.copy;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.dialect.copy.BulkRecordMetadata;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.ads2.queries.util.QualifyUtil;

/**
 * The columns of a SQL Server table that features are loaded into; the geometry is a geography
 * with the given spatial reference.
 */
public class BulkRecordMetadataSQLServer extends BulkRecordMetadata {

    /** The JDBC type code SQL Server reports for its spatial types. */
    private static final int SPATIAL_TYPE = -158;

    public BulkRecordMetadataSQLServer() {
        super(new QualifyUtil(new SQLServerFunctions()));
    }

    @Override
    public BulkRecordMetadata addGeographyColumn(String name, int srid) {
        geoFieldName = name;
        columns.add(new ColumnMetadata(this, name, true, SPATIAL_TYPE, 0, 0, "GEOGRAPHY", srid, esriFieldType.esriFieldTypeGeometry));
        return this;
    }
}
