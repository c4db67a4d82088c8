/*
 * Turns each shapefile set found in a zip into a ShapeFileTable and later streams its rows.
 * getCommonTables groups the entries with ZippedShapefileReader.readContents and gives each set a
 * dataset name. It builds the field list from the DBF fields, an optional geometry field and a
 * leading object-id field, then subscribes each table's close to the cancellation service.
 * openRecordStream returns the reader's row stream, which yields values in the field order built
 * here: object id, attributes, then geometry.
 */
package com.esri.insights.shapefileparser.upload;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.Utils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.shapefile.DBaseField;
import com.esri.insights.shapefile.ShapefileExtensions;
import com.esri.insights.shapefile.ZippedShapefileReader;
import com.esri.insights.shapefileparser.model.ShapeFileTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads the shapefiles in a zip file as tables
 */
public class UploadShapeFileWriter extends UploadFileWriter {
    private static final Logger LOG = LoggerFactory.getLogger(UploadShapeFileWriter.class);
    private static final String OBJECT_ID_FIELD_NAME = "objectid";

    /**
     * ShapeFile Parser
     *
     * @param file                input file
     * @param parserProgress      helps in updating the progress
     * @param errorUpdate         helps in error update
     * @param cancellationService cancellationService
     */
    public UploadShapeFileWriter(File file, IWriterProgress parserProgress,
                                 IWriterError errorUpdate, CancellationService cancellationService) {
        super(file, parserProgress, errorUpdate, cancellationService);
    }

    /**
     * Each DBF name is trimmed and made unique against the names already added, with "Column_" as
     * the base when it is blank. A name starting with "shape" in any case is wrapped as
     * "st_<name>_", while the alias keeps the plain form. For example, "Shape_Leng" becomes the
     * name "st_Shape_Leng_" with the alias "Shape_Leng".
     */
    private static List<TableField> getShapeFileFields(ZippedShapefileReader shapeFileReader) {
        // Property-store translating ShapeFileReader to CommonTableRepresentation
        List<DBaseField> dbaseFields = shapeFileReader.getFields();

        List<TableField> tableFields = Lists.newArrayList();

        dbaseFields.forEach(dbaseField -> {
            String shapeFieldAlias = getUniqueShapeFieldName(tableFields, dbaseField.getName());

            // Avoid name conflicts with geometry field and ArcGIS reserved words
            String shapeFieldName = shapeFieldAlias.toLowerCase(Locale.ENGLISH).startsWith("shape") ? "st_" + shapeFieldAlias + "_" : shapeFieldAlias;

            TableField shapeFileField = new TableField.TableFieldBuilder(shapeFieldName,
                    getFieldType(dbaseField))
                    .withAlias(shapeFieldAlias)
                    .build();
            tableFields.add(shapeFileField);
        });

        // Appended after the attributes because the reader emits geometry last in each row.
        TableField geometricField = getGeometricField(shapeFileReader, tableFields);
        if (geometricField != null) {
            tableFields.add(geometricField);
        }

        // Add a uniquely named ObjectId field in front
        TableField objectId = new TableField.TableFieldBuilder(
                FieldUtils.getUniqueName(
                        OBJECT_ID_FIELD_NAME.toLowerCase(Locale.getDefault()),
                        tableFields.stream()
                                .map(TableField::getFieldName)
                                .map(String::toLowerCase)
                                .collect(Collectors.toSet())),
                FieldType.OID).build();

        return Lists.newArrayList(Iterables.concat(Collections.singletonList(objectId), tableFields));
    }

    /**
     * Returns null unless the SHP header gives a geometry type and the set has a projection. The
     * name starts from "shape", which attribute renaming has already moved out of the way, and is
     * checked against the attribute names.
     */
    private static TableField getGeometricField(ZippedShapefileReader shapeFileReader, List<TableField> shapeFileFields) {
        Geometry.Type geometryType = shapeFileReader.getGeometryType();
        SpatialReference spatialReference = shapeFileReader.getSpatialReference();
        if (geometryType != null && spatialReference != null) {
            String geometryFieldName = getUniqueShapeFieldName(shapeFileFields, "shape");
            return new TableField.TableFieldBuilder(geometryFieldName, FieldType.GEOMETRY)
                    .withGeometryType(GeometryType.fromEsri(geometryType))
                    .withExtent(getExtent(spatialReference, shapeFileReader.getExtent()))
                    .withAlias("Location")
                    .build();
        }
        return null;
    }

    /**
     * Copies the projection's id, latest id and text, and the header envelope's corners, into the
     * API extent type.
     */
    private static Extent getExtent(SpatialReference spatialReference, Envelope2D env2D) {
        com.esri.insights.api.featurelayer.SpatialReference featureLayerSR = new com.esri.insights.api.featurelayer.SpatialReference(spatialReference.getID(), spatialReference.getLatestID(), spatialReference.getText());
        return new Extent(env2D.xmin, env2D.ymin, env2D.xmax, env2D.ymax, featureLayerSR);
    }

    /**
     * Gets the {@link FieldType} for the given field
     *
     * @param dbaseField Attribute field for shape file
     * @return java fields to esri field types
     */
    private static FieldType getFieldType(DBaseField dbaseField) {
        FieldType esriFieldType;
        switch (dbaseField.getJavaType()) {
            case INT:
                esriFieldType = FieldType.INT;
                break;
            case DOUBLE:
            case LONG:
                esriFieldType = FieldType.DOUBLE;
                break;
            case FLOAT:
                esriFieldType = FieldType.SINGLE;
                break;
            case SHORT:
            case BYTE:
            case BOOLEAN:
                esriFieldType = FieldType.SMALLINT;
                break;
            case TIMESTAMP:
                esriFieldType = FieldType.TIMESTAMP;
                break;
            case STRING:
                esriFieldType = FieldType.STRING;
                break;
            default:
                throw new IllegalArgumentException("Unknown field type: " + dbaseField.getJavaType());
        }

        return esriFieldType;
    }

    /**
     * The existing names are compared case-sensitively here; FieldUtils.getUniqueName picks the
     * final name from the base and that set.
     */
    private static String getUniqueShapeFieldName(List<TableField> shapeFileFields, String dbaseFieldName) {
        String fieldName = dbaseFieldName.trim();
        return FieldUtils.getUniqueName(fieldName.isEmpty() ? "Column_" : fieldName,
                shapeFileFields.stream().map(TableField::getFieldName).collect(Collectors.toSet()));
    }

    /**
     * A ZippedShapefileReader is built per set, which reads that set's headers at once and needs
     * DBF and SHP entries. An IOException from any set aborts the whole call through
     * InsightsException.propagate.
     */
    @Override
    public List<CommonTable> getCommonTables() {
        List<CommonTable> tables = Lists.newArrayList();
        CancellationService cancellationService = getCancellationService();
        try {
            Map<String, Map<ShapefileExtensions, ZipEntry>> shapefileSets = ZippedShapefileReader.readContents(getFile());
            List<String> usedNames = new ArrayList<>();
            for (Map.Entry<String, Map<ShapefileExtensions, ZipEntry>> entry : shapefileSets.entrySet()) {
                String basePath = entry.getKey();
                Map<ShapefileExtensions, ZipEntry> files = entry.getValue();

                // Only the last path segment is kept, so "a/roads" and "b/roads" compete for the
                // same base name and Utils.getUniqueNameFor with the underscore suffixer separates
                // them against usedNames.
                String name = FilenameUtils.getName(basePath);
                String datasetName = Utils.getUniqueNameFor(name, usedNames, Utils.Suffixer.UNDERSCORE);

                ZippedShapefileReader shapefileReader = new ZippedShapefileReader(getFile(), files);

                ShapeFileTable shapeFileTable = new ShapeFileTable.ShapeFileTableBuilder()
                        .withTableName(datasetName)
                        .withTableFields(getShapeFileFields(shapefileReader))
                        .withShapeFileReader(shapefileReader)
                        .build();

                // Lets a cancellation close the table.
                cancellationService.subscribe(shapeFileTable::close);
                tables.add(shapeFileTable);
            }
            return tables;
        } catch (IOException e) {
            LOG.error("error in parsing shape file contents");
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public Stream<List<Object>> openRecordStream(CommonTable commonTable) {
        try {
            if (commonTable instanceof ShapeFileTable) {
                ShapeFileTable shapeFileTable = (ShapeFileTable) commonTable;
                ZippedShapefileReader shapefileReader = shapeFileTable.getShapefileReader();
                return shapefileReader.read();
            }
        } catch (Exception e) {
            LOG.error("Error reading shapefile", e);
            throw Errors.UPLOAD_FAILED.exception("name", commonTable.getTableName());
        }

        throw Errors.INVALID_SHAPE_FILE.exception();
    }
}
