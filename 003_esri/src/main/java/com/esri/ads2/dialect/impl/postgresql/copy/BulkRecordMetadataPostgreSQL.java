/*
 * Maps each ArcGIS field type to a PostgreSQL column type, appending to the inherited column list
 * and returning this so calls chain. The JDBC type chosen here is the one BulkCopyPostgreSQL binds
 * when a value is null.
 */
package com.esri.ads2.dialect.impl.postgresql.copy;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.dialect.copy.BulkRecordMetadata;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;
import com.esri.ads2.queries.util.QualifyUtil;

import java.sql.Types;

/**
 * The columns of a PostgreSQL table that features are loaded into; the geometry is a PostGIS
 * geometry with the given spatial reference.
 */
public class BulkRecordMetadataPostgreSQL extends BulkRecordMetadata {

    public BulkRecordMetadataPostgreSQL() {
        super(new QualifyUtil(new PostgreSQLFunctions()));
    }

    @Override
    protected BulkRecordMetadata addEsriFieldTypeString(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.VARCHAR, 0, 0, "TEXT", 0, esriFieldType.esriFieldTypeString));
        return this;
    }

    @Override
    protected BulkRecordMetadata addEsriFieldTypeDouble(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.DOUBLE, 0, 0, "DOUBLE PRECISION", 0, esriFieldType.esriFieldTypeDouble));
        return this;
    }

    @Override
    protected BulkRecordMetadata addEsriFieldTypeDate(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.TIMESTAMP, 0, 0, "TIMESTAMP", 0, esriFieldType.esriFieldTypeDate));
        return this;
    }

    @Override
    public BulkRecordMetadata addGeographyColumn(String name, int srid) {
        geoFieldName = name;
        // The geometry column is always nullable and carries the SRID that the loader binds as the
        // second ST_GeomFromWKB argument; geoFieldName records which column holds the shape.
        columns.add(new ColumnMetadata(this, name, true, Types.OTHER, 0, 0, "GEOMETRY", srid, esriFieldType.esriFieldTypeGeometry));
        return this;
    }
}
