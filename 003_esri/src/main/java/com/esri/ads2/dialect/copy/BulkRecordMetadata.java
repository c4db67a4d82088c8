/*
 * Builds a table's column list through addColumn, which maps each esri type to a protected add
 * method. A subclass can override those methods to use its own database type names. Each method
 * appends to the shared columns list, whose order is the column order of the DDL. toDDL joins each
 * ColumnMetadata's definition, and each one quotes its name through the owner's qualifyUtil.
 * Adding the object id column also records its name for getOIDFieldName. No method here assigns
 * geoFieldName.
 */
package com.esri.ads2.dialect.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.queries.util.QualifyUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The columns of a table that features are loaded into, in load order. Each esri field type adds
 * a column of a database type; a dialect names the types its own way where they differ.
 */
public abstract class BulkRecordMetadata implements IBulkRecordMetadata {

    /**
     * This is shared with every ColumnMetadata through its owner, to quote column names.
     */
    protected final QualifyUtil qualifyUtil;
    protected final List<IColumnMetadata> columns = new ArrayList<>();
    protected String geoFieldName;
    protected String oidFieldName;

    protected BulkRecordMetadata(QualifyUtil qualifyUtil) {
        this.qualifyUtil = qualifyUtil;
    }

    @Override
    public List<IColumnMetadata> getColumns() {
        // The live list is returned, not a copy, so callers see every later addColumn.
        return columns;
    }

    @Override
    public String getGeoFieldName() {
        return geoFieldName;
    }

    @Override
    public Optional<String> getOIDFieldName() {
        // This stays empty until addEsriFieldTypeOID has run.
        return Optional.ofNullable(oidFieldName);
    }

    /**
     * The column definitions, one per line, separated by commas.
     */
    @Override
    public String toDDL() {
        // Every column must be a ColumnMetadata, or the cast throws. Example: an OID column "id"
        // and then a string "name" give the quoted id with " INT NOT NULL,", a line break, then
        // the quoted name with " NVARCHAR(MAX) NULL".
        return columns.stream().map(column -> ((ColumnMetadata) column).toDDL()).collect(Collectors.joining(",\n"));
    }

    @Override
    public BulkRecordMetadata addColumn(String fieldName, esriFieldType type) {
        // Zero length, scale and precision.
        return addColumn(fieldName, type, 0, 0, 0);
    }

    /**
     * A column for the type; a geometry column needs addGeographyColumn, which knows its spatial
     * reference, and other types add nothing.
     */
    @Override
    public BulkRecordMetadata addColumn(String fieldName, esriFieldType type, int length, int scale, int precision) {
        // Single and Float both become double columns, and TinyInteger becomes a small-integer
        // column. Each such column records the esri type of its add method, not the type passed
        // in. Any type without a case returns the builder with no column added.
        switch (type) {
            case esriFieldTypeString:
                // Every column added through addColumn is nullable except the object id.
                return addEsriFieldTypeString(fieldName, true);
            case esriFieldTypeDouble:
            case esriFieldTypeSingle:
            case esriFieldTypeFloat:
                return addEsriFieldTypeDouble(fieldName, true);
            case esriFieldTypeInteger:
                return addEsriFieldTypeInteger(fieldName, true);
            case esriFieldTypeSmallInteger:
            case esriFieldTypeTinyInteger:
                return addEsriFieldTypeSmallInteger(fieldName, true);
            case esriFieldTypeBigInteger:
                return addEsriFieldTypeBigInteger(fieldName, true);
            case esriFieldTypeDate:
                return addEsriFieldTypeDate(fieldName, true);
            case esriFieldTypeOID:
                return addEsriFieldTypeOID(fieldName);
            default:
                return this;
        }
    }

    protected BulkRecordMetadata addEsriFieldTypeString(String name, boolean isNullable) {
        // The arguments are the java.sql.Types code, then precision and scale (both 0), the
        // database type name, then srid 0 and the esri type.
        columns.add(new ColumnMetadata(this, name, isNullable, Types.NVARCHAR, 0, 0, "NVARCHAR(MAX)", 0, esriFieldType.esriFieldTypeString));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeDouble(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.DOUBLE, 0, 0, "FLOAT", 0, esriFieldType.esriFieldTypeDouble));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeInteger(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.INTEGER, 0, 0, "INT", 0, esriFieldType.esriFieldTypeInteger));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeSmallInteger(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.SMALLINT, 0, 0, "SMALLINT", 0, esriFieldType.esriFieldTypeSmallInteger));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeBigInteger(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.BIGINT, 0, 0, "BIGINT", 0, esriFieldType.esriFieldTypeBigInteger));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeDate(String name, boolean isNullable) {
        columns.add(new ColumnMetadata(this, name, isNullable, Types.TIMESTAMP, 0, 0, "DATETIME2", 0, esriFieldType.esriFieldTypeDate));
        return this;
    }

    /**
     * The object id column: a non-null integer whose values come with the features.
     */
    protected BulkRecordMetadata addEsriFieldTypeOID(String name) {
        // A second call replaces the recorded name, but both columns stay in the list.
        oidFieldName = name;
        columns.add(new ColumnMetadata(this, name, false, Types.INTEGER, 0, 0, "INT", 0, esriFieldType.esriFieldTypeOID));
        return this;
    }

    /**
     * One column of the table.
     */
    public static class ColumnMetadata implements IColumnMetadata {

        /**
         * The owning metadata, kept only for its qualifyUtil when writing the DDL.
         */
        private final BulkRecordMetadata owner;
        private final String name;
        private final boolean nullable;
        private final int columnType;
        private final int precision;
        private final int scale;
        private final String dbTypeName;
        /**
         * This is 0 for every column the add methods of this class create.
         */
        private final int srid;
        private final esriFieldType esriType;

        public ColumnMetadata(BulkRecordMetadata owner, String name, boolean nullable, int columnType, int precision, int scale,
                              String dbTypeName, int srid, esriFieldType esriType) {
            this.owner = owner;
            this.name = name;
            this.nullable = nullable;
            this.columnType = columnType;
            this.precision = precision;
            this.scale = scale;
            this.dbTypeName = dbTypeName;
            this.srid = srid;
            this.esriType = esriType;
        }

        /**
         * The column's definition: quoted name, database type and nullability.
         */
        public String toDDL() {
            // The qualified name, a space, the database type, then " NULL" or " NOT NULL" from the
            // nullable flag.
            return owner.qualifyUtil.qualify(name).SQL() + " " + dbTypeName + (nullable ? " NULL" : " NOT NULL");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isNullable() {
            return nullable;
        }

        @Override
        public int getColumnType() {
            return columnType;
        }

        @Override
        public int getPrecision() {
            return precision;
        }

        @Override
        public int getScale() {
            return scale;
        }

        @Override
        public String getDBTypeName() {
            return dbTypeName;
        }

        @Override
        public boolean isAutoIncrement() {
            // No column is generated by the database; the object id values are loaded with the
            // features.
            return false;
        }

        @Override
        public int getSrid() {
            return srid;
        }

        @Override
        public esriFieldType getEsriType() {
            return esriType;
        }
    }
}
