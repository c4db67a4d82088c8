/*
 * Loads an uploaded table into PostgreSQL in three steps that must run in order. First a CREATE
 * TABLE makes a SERIAL primary key plus one column per table field. Then a COPY streams the CSV
 * file at commonTable.getFilePath() into the non-key columns. Last, for each geometric field, an
 * ALTER converts the column and adds a GIST index. getFieldType creates geometry columns as text
 * so COPY can load their raw values; the ALTER later casts them to SDE.ST_GEOMETRY or a PostGIS
 * Geometry type with an SRID from SpatialReferenceService. Each step opens its own connection, and
 * SQL failures are logged and rethrown as Errors exceptions.
 */
package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.sde.SpatialReferenceSde;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Creates a PostgreSQL table for an uploaded file and copies the file data into it.
 */
final class UploadFileTableCreator {

    private static final Logger LOG = LoggerFactory.getLogger(UploadFileTableCreator.class);

    private UploadFileTableCreator(){}

    /**
     * oidField is put into the SQL as given, while every other identifier passes through
     * PGUtils.escapeIdentifier.
     */
    public static void createTable(CommonTable commonTable, Map<String, PostgresField> sanitizedLookup,
                                   String oidField, String schemaTableName, DataSource datasource,
                                   SpatialType spatialType, SpatialReferenceService spatialReferenceService) {

        List<TableField> fields = commonTable.getTableFields();
        // For COPY entries the type and constraints are blank, so each entry is just the escaped
        // name followed by a space.
        final String FIELD = "${name} ${type}${constraints}";
        String constraints = "constraints";
        List<String> fieldsForCreateTable = new ArrayList<>();
        List<String> fieldsForCopyTable = new ArrayList<>();
        // The key column goes only into the CREATE list, not the COPY list, so SERIAL fills it
        // during COPY.
        fieldsForCreateTable.add(new StringTemplate(FIELD) // Add oid field
                .put("name", oidField)
                .put("type", "SERIAL")
                .put("constraints", " PRIMARY KEY")
                .build());

        // Precondition: sanitizedLookup has an entry for every field name, because the internal
        // name is read from it without a null check. Both lists follow getTableFields order, which
        // COPY maps to the CSV columns left to right.
        for (TableField field : fields) {
            fieldsForCreateTable.add(new StringTemplate(FIELD)
                    .put("name", PGUtils.escapeIdentifier(sanitizedLookup.get(field.getFieldName()).getInternalName()))
                    .put("type", getFieldType(field.getFieldType()))
                    .put("constraints", "").build());

            fieldsForCopyTable.add(new StringTemplate(FIELD)
                    .put("name", PGUtils.escapeIdentifier(sanitizedLookup.get(field.getFieldName()).getInternalName()))
                    .put("type", "")
                    .put("constraints", "").build());
        }
        final String CREATE_TABLE = "CREATE TABLE ${name} (${fields})";
        final String createTableSql = new StringTemplate(CREATE_TABLE)
                .put("name", PGUtils.escapeIdentifier(schemaTableName))
                .put("fields", String.join(",", fieldsForCreateTable))
                .build();

        // The CREATE runs and its connection closes before COPY starts on a second connection.
        try (Connection connection = datasource.getConnection();
             PreparedStatement ps = connection
                     .prepareStatement(createTableSql)) {
            ps.execute();
        } catch (SQLException e) {
            LOG.error("Parsing of file data failed", e);
            // PostgreSQL allows at most 1600 columns, so more than 1599 fields plus the key fails
            // here with its own error code. Every other failure becomes UPLOAD_FAILED.
            if (e.getMessage().contains("ERROR: tables can have at most 1600 columns")) {
                Errors errorCode = Errors.UPLOAD_TABLE_MAX_COLUMNS;
                throw errorCode.exception();
            } else {
                Errors errorCode = Errors.UPLOAD_FAILED;
                throw errorCode.exception();

            }
        }
        // HEADER is always set, so COPY skips the file's first line. Values are comma-separated
        // and double-quoted, and a backslash escapes a quote inside a value.
        final String COPY_TABLE = "COPY ${name} (${fields}) FROM STDIN CSV ${constraints}";
        final String copyTableSql = new StringTemplate(COPY_TABLE)
                .put("name", PGUtils.escapeIdentifier(schemaTableName))
                .put("fields", String.join(",", fieldsForCopyTable))
                .put("constraints", "HEADER DELIMITER ',' QUOTE '\"' ESCAPE E'\\\\' ")
                .build();

        // The file is decoded as UTF-8 and streamed through the driver's CopyManager, which needs
        // the BaseConnection unwrapped from the connection. Any exception, including a missing
        // file, becomes UPLOAD_FAILED.
        try (Connection connection = datasource.getConnection();
             FileInputStream fileInputStream = new FileInputStream(commonTable.getFilePath());
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8)) {
            CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
            copyManager.copyIn(copyTableSql, inputStreamReader);
        } catch (Exception e) {
            LOG.error("Parsing of file data failed", e);
            Errors errorCode = Errors.UPLOAD_FAILED;
            throw errorCode.exception();
        }
        // Must follow COPY, because the conversion casts the text already loaded into each
        // geometry column.
        alterTableOnGeometricField(sanitizedLookup, schemaTableName, datasource, commonTable.getTableFields(), spatialType, spatialReferenceService);
    }

    /*
     * Alters each geometry column as mentioned below and creates a GIST index on it.
     * If spatialType is SDE :
     *  " ALTER TABLE ${tableName} ALTER COLUMN ${geomCol} TYPE SDE.ST_GEOMETRY USING SDE.ST_GEOMETRY
     *  (${geomCol}, ${srid}); CREATE INDEX ON ${tableName} USING GIST(${geomCol});"
     *
     * Otherwise
     *  " ALTER TABLE ${tableName} ALTER COLUMN ${geomCol}  TYPE Geometry(${geoType}, ${srid})
     *  USING ST_SetSRID(${geomCol}::Geometry,${srid}); CREATE INDEX ON ${tableName} USING GIST(${geomCol});"
     */
    private static void alterTableOnGeometricField(Map<String, PostgresField> sanitizedLookup, String schemaTableName,
                                                   DataSource datasource, List<TableField> tableFields, SpatialType spatialType, SpatialReferenceService spatialReferenceService) {
        // Fields are handled one at a time, each with its own connection. The first failure
        // throws, and later geometry columns stay text.
        for (TableField tableField : tableFields) {
            if (tableField.isGeometricField()) {
                StringTemplate alterTableTemplate;
                if (spatialType == SpatialType.SDE) {
                    alterTableTemplate =
                            new StringTemplate( " ALTER TABLE ${tableName} ALTER COLUMN ${geomCol} TYPE SDE.ST_GEOMETRY USING SDE."
                                    + "ST_GEOMETRY(${geomCol}, ${srid}); CREATE INDEX ON ${tableName} USING GIST(${geomCol});");
                } else {
                    alterTableTemplate =
                            new StringTemplate( " ALTER TABLE ${tableName} ALTER COLUMN ${geomCol}  TYPE Geometry(${geoType}, ${srid}) USING"
                                    + " ST_SetSRID(${geomCol}::Geometry,${srid}); CREATE INDEX ON ${tableName} USING GIST(${geomCol});")
                                    .put("geoType", getGeometryType(tableField));
                }
                // The SRID comes from ensureSpatialReference on the field's extent, the same call
                // UploadFileFieldCreator makes when it builds the field.
                SpatialReferenceSde spatialReferenceSde = spatialReferenceService.ensureSpatialReference(tableField.getExtent().getSpatialReference());
                String alterTableSql = alterTableTemplate
                        .put("tableName", PGUtils.escapeIdentifier(schemaTableName))
                        .put("geomCol", PGUtils.escapeIdentifier(sanitizedLookup.get(tableField.getFieldName()).getInternalName()))
                        .put("srid", spatialReferenceSde.getSdesrid())
                        .build();

                try (Connection connection = datasource.getConnection();
                     PreparedStatement ps = connection
                             .prepareStatement(alterTableSql)) {
                    // Zero means no JDBC time limit, so the conversion and the index build can run
                    // as long as they need.
                    ps.setQueryTimeout(0);
                    ps.execute();
                } catch (SQLException e) {
                    LOG.error("Failed to alter the geometric column", e);
                    Errors errorCode = Errors.UPLOAD_FAILED;
                    throw errorCode.exception();
                }
            }
        }
    }

    /**
     * POLYGON becomes MULTIPOLYGON in the PostGIS column type. Every other geometry type uses the
     * text of its Esri counterpart.
     */
    private static String getGeometryType(TableField tableField) {
        if (tableField.getGeometryType() == GeometryType.POLYGON) {
            return "MULTIPOLYGON";
        }
        return GeometryType.toEsri(tableField.getGeometryType()).toString();
    }

    /**
     * INT, SMALLINT and OID all widen to BIGINT; anything unlisted, geometry included, falls to
     * text.
     */
    private static String getFieldType(FieldType type) {
        String fieldType;
        switch (type) {
            case INT:
            case SMALLINT:
            case OID:
                fieldType = "BIGINT";
                break;
            case SINGLE:
            case DOUBLE:
                // Up to 38 digits with 8 after the point, so 3.14159265358 is stored rounded as
                // 3.14159265.
                fieldType = "NUMERIC(38,8)";
                break;
            case DATE:
                fieldType = "timestamp without time zone";
                break;
            default:
                fieldType = "text";
        }
        return fieldType;
    }
}
