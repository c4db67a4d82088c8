package com.esri.ads2.dialect.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.Iterator;

/**
 * Loads features into a new table of a dialect.
 */
public abstract class BulkCopy {

    protected final QualifyUtil qualifyUtil;

    protected BulkCopy(FunctionDialect functionDialect) {
        this.qualifyUtil = new QualifyUtil(functionDialect);
    }

    /**
     * Creates the table and loads the features; returns the qualified table name.
     */
    public abstract String loadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName,
                                    AbstractSQLDialect dialect, Iterator<Feature> featureSet);

    public boolean hasGeometry(IBulkRecordMetadata md) {
        return md.getColumns().stream().anyMatch(column -> column.getEsriType() == esriFieldType.esriFieldTypeGeometry);
    }

    /**
     * True when the geometry column is a geography.
     */
    public boolean isGeography(IBulkRecordMetadata md) {
        return md.getColumns().stream().anyMatch(column -> column.getEsriType() == esriFieldType.esriFieldTypeGeometry
                && "geography".equalsIgnoreCase(column.getDBTypeName()));
    }

    /**
     * Creates the table with the metadata's columns; returns its qualified name.
     */
    protected String createTable(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect) {
        String table = qualifyUtil.combineWithDots(outputSchemaName, outputTableName).SQL();
        dialect.execute("CREATE TABLE " + table + " (" + md.toDDL() + ")");
        return table;
    }
}
