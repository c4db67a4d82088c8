/*
 * Turns each shapefile in an uploaded zip into a table. getCommonTables extracts each shapefile to
 * a temporary directory, reads its dBASE schema plus an optional geometry column, and returns one
 * ShapeFileTable per shapefile. execute then streams a table: a header row of field names, then
 * one row per feature, with attribute values as strings and the simplified geometry as WKT last.
 * Progress is throttled to the progress callback, and non-IO failures go to the error callback.
 */
package com.esri.insights.shapefileparser.upload;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ShapeFileUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.shapefile.DBaseField;
import com.esri.insights.shapefile.NioFileSystem;
import com.esri.insights.shapefile.Shapefile;
import com.esri.insights.shapefileparser.model.ShapeFileTable;
import com.esri.insights.shapefileparser.utils.FileUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

/**
 * Class to write the shape file data of an uploaded zip file to tables
 */
public class UploadShapeFileWriter extends UploadFileWriter {

    private static final Logger LOG = LoggerFactory.getLogger(UploadShapeFileWriter.class);

    public UploadShapeFileWriter(final File file, final IWriterProgress parserProgress, final IWriterError errorUpdate) {
        super(file, parserProgress, errorUpdate);
    }


    /**
     * Pads with nulls until the list holds idx elements, then appends; writeValuesToFile calls it
     * with idx equal to the current size, so no padding is added there.
     */
    private static void setValue(final List<String> rowValues, final int idx, final String value) {

        while (rowValues.size() < idx) {
            rowValues.add(null);
        }
        rowValues.add(value);
    }

    /**
     * Columns follow the dBASE schema order, and each name is made unique against the columns
     * already added; the geometry column comes last when present, which is the order
     * writeValuesToFile fills.
     */
    private static List<TableField> getShapeFileFields(final Shapefile shapeFileReader) throws IOException {

        final List<DBaseField> dbaseFields = shapeFileReader.readSchema();

        final List<TableField> shapeFileFields = Lists.newArrayList();

        dbaseFields.forEach(dbaseField -> {
            final TableField shapeFileField = new TableField.TableFieldBuilder(getUniqueShapeFieldName(shapeFileFields, dbaseField.getName()), getFieldType(dbaseField)).build();
            shapeFileFields.add(shapeFileField);
        });
        final TableField geometricField = getGeometricField(shapeFileReader, shapeFileFields);
        if (geometricField != null) {
            shapeFileFields.add(geometricField);
        }
        return shapeFileFields;
    }

    /**
     * Returns null, so the table gets no geometry column, when the geometry type or spatial
     * reference is null or reading them throws IOException; that error is only logged.
     */
    private static TableField getGeometricField(final Shapefile shapeFileReader, final List<TableField> shapeFileFields) {

        TableField shapeFileField = null;

        try {
            final Geometry.Type geometryType = shapeFileReader.readGeometryType();
            final SpatialReference spatialReference = shapeFileReader.readSpatialReference();
            if (geometryType != null && spatialReference != null) {
                // The attribute column names are passed in, so the geometry name is chosen against
                // them.
                final String geometryFieldName = getUniqueShapeFieldName(shapeFileFields, "shape");
                // populateShapeFileTable later reads the spatial reference back from this extent
                // to simplify geometries and to decide whether a WKT value is written.
                shapeFileField = new TableField.TableFieldBuilder(geometryFieldName, FieldType.GEOMETRY).withGeometryType(GeometryType.fromEsri(geometryType))
                                                                                                                              .withExtent(getExtent(spatialReference, shapeFileReader.readExtent()))
                                                                                                                              .withAlias("Location").build();
            }
        } catch (final IOException exception) {
            LOG.error("can't read spatial reference from shape file " + exception);
        }

        return shapeFileField;
    }

    private static Extent getExtent(SpatialReference spatialReference, Envelope2D env2D) {
        final com.esri.insights.api.featurelayer.SpatialReference featureLayerSR = new com.esri.insights.api.featurelayer.SpatialReference(spatialReference.getID(), spatialReference.getLatestID(), spatialReference.getText());
        return new Extent(env2D.xmin, env2D.ymin, env2D.xmax, env2D.ymax, featureLayerSR);
    }

    private static FieldType getFieldType(final DBaseField dbaseField) {

        final FieldType esriFieldType;

        // LONG widens to DOUBLE and BOOLEAN is stored as SMALLINT; an unmapped type throws
        // IllegalArgumentException, which getCommonTables catches so it can close the tables
        // already built.
        switch (dbaseField.getJavaType()) {

            case BYTE:
            case SHORT:
            case BOOLEAN:
                esriFieldType = FieldType.SMALLINT;
                break;
            case INT:
                esriFieldType = FieldType.INT;
                break;
            case FLOAT:
                esriFieldType = FieldType.SINGLE;
                break;
            case DOUBLE:
            case LONG:
                esriFieldType = FieldType.DOUBLE;
                break;
            case TIMESTAMP:
                esriFieldType = FieldType.DATE;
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
     * Find locally unique field name
     * @param shapeFileFields attribute fields
     * @param dbaseFieldName field name read from the dbase schema
     * @return name
     */
    private static String getUniqueShapeFieldName(final List<TableField> shapeFileFields,
                                                  final String dbaseFieldName) {
        // A blank or whitespace-only name falls back to the base Column_; the existing column
        // names are collected into a set for the uniqueness check.
        final String fieldName = dbaseFieldName.trim();
        return FieldUtils.getUniqueName(fieldName.isEmpty() ? "Column_" : fieldName, shapeFileFields.stream()
                .map(TableField::getFieldName)
                .collect(Collectors.toSet()));

    }

    /**
     * Runs once per record inside the read loop, after next() has advanced the reader. Null
     * attributes stay null, and other values become strings through toString.
     */
    private static void writeValuesToFile(final ShapeFileTable shapeFileTable, final SpatialReference spatialReference) {

        final Shapefile.FeatureReader featureReader = shapeFileTable.getFeatureReader();

        final Object[] featureReaderValues = featureReader.getAttributes();
        final List<String> rowValues = Lists.newArrayList();

        for (int idx = 0; idx < featureReaderValues.length; idx++) {

            final String value = featureReaderValues[idx] == null ? null : featureReaderValues[idx].toString();
            setValue(rowValues, idx, value);

        }

        // A null spatial reference means the table has no geometry column, so nothing is appended
        // and the row stays aligned with the header; a null geometry still appends null to fill
        // the geometry slot.
        if (spatialReference != null) {
            String wkt = null;

            final Geometry geometry = featureReader.getGeometry();
            if (geometry != null) {
                final int wktExportFlags = 192;
                // Passes false for the force argument of the simplify operator.
                final Geometry simplifyGeometry = OperatorSimplify.local().execute(geometry, spatialReference, false, null);
                wkt = GeometryWktUtils.toWkt(simplifyGeometry, wktExportFlags);
            }
            rowValues.add(wkt);

        }

        // The array is sized to the field count, so any columns beyond the collected values are
        // passed as null.
        shapeFileTable.writeValues(rowValues.toArray(new String[shapeFileTable.getTableFields().size()]));

    }

    @Override
    public List<CommonTable> getCommonTables() {

        List<CommonTable> tables = Lists.newArrayList();
        try (final ZipFile zipFile = new ZipFile(getFile())) {

            // Skips entries under the __MACOSX prefix and keeps those whose extension exactly
            // equals the SHP constant. Each base name serves as both the table name and the
            // extraction key: a/roads and b/rivers shapefiles give tables roads and rivers.
            final List<String> shpFileNames = zipFile.stream().filter(entry -> !entry.getName().startsWith("__MACOSX"))
                    .filter(entry -> FilenameUtils.getExtension(entry.getName()).equals(ShapeFileUtils.ShapeFileExtensions.SHP.toString()))
                    .map(entry -> FilenameUtils.getBaseName(entry.getName())).collect(Collectors.toList());

            try {
                for (final String shpFileName : shpFileNames) {
                    // Each shapefile is extracted into its own temporary directory, and the table
                    // stores that directory's path.
                    final String tempShpFilePath = FileUtils.getTempShpFilePath(shpFileName, getFile());
                    final Shapefile shapeFileReader = Shapefile.get(NioFileSystem.INSTANCE, tempShpFilePath);
                    final ShapeFileTable shapeFileTable = new ShapeFileTable.ShapeFileTableBuilder().withTableName(shpFileName)
                            .withTableFields(getShapeFileFields(shapeFileReader))
                            .withFeatureReader(shapeFileReader.createFeatureReader())
                            .withTempDirectoryPath(FilenameUtils.getFullPathNoEndSeparator(tempShpFilePath)).build();
                    tables.add(shapeFileTable);
                }
            } catch (final IOException | RuntimeException e) {
                // If any shapefile fails, the tables built so far are closed and the exception is
                // rethrown, so no partial list is returned. The outer catch logs an IOException
                // and rethrows it unchecked, while runtime exceptions pass straight out.
                for (final CommonTable table : tables) {
                    ((ShapeFileTable) table).close();
                }
                throw e;
            }


        } catch (final IOException e) {
            LOG.error("error in parsing shape file contents");
            throw Throwables.propagate(e);
        }

        return tables;
    }

    @Override
    public void execute(CommonTable table) {
        // Only tables built by getCommonTables are accepted; any other table fails with
        // UPLOAD_FAILED, which carries its name.
        if(table instanceof ShapeFileTable){
            populateShapeFileTable((ShapeFileTable)table);
        } else {
            throw Errors.UPLOAD_FAILED.exception("name", table.getTableName());
        }
    }

    /**
     * An IO failure closes the table, is logged and is rethrown unchecked; any other exception
     * closes the table and goes to the error callback instead of being thrown.
     */
    private void populateShapeFileTable(final ShapeFileTable shapeFileTable) {

        final int progressPercentile = 100;

        try {
            final Shapefile.FeatureReader featureReader = shapeFileTable.getFeatureReader();

            // The reader is opened before the record count is read and before any row is written.
            featureReader.open();

            double totalRecordsCount = featureReader.getRecordCount();
            int previousProgress = -1;
            int currentRecord = 0;
            long start = System.currentTimeMillis();

            writeHeadersToFile(shapeFileTable);

            // Takes the spatial reference of the first geometry column, or null when there is
            // none, and writeValuesToFile uses it to decide whether to append WKT.
            final SpatialReference spatialReference = shapeFileTable.getTableFields().stream().filter(TableField::isGeometricField)
                    .map(TableField::getExtent).map(Extent::getSpatialReference)
                    .map(com.esri.insights.api.featurelayer.SpatialReference::toCoreSpatialReference).findFirst()
                    .orElse(null);

            while (featureReader.next()) {
                currentRecord++;

                writeValuesToFile(shapeFileTable, spatialReference);

                // Rounds up to a whole percent: with 3 records this gives 34, 67 and 100, and
                // previousProgress makes sure each percent is offered to updateProgress only once.
                int progress = (int) Math.ceil(currentRecord / totalRecordsCount * progressPercentile);

                if (previousProgress < progress) {
                    previousProgress = progress;
                    start = updateProgress(start, progress);
                }
            }

            // Always reports 100, because the throttle may have held back the last percent, and a
            // file with zero records never reports inside the loop.
            getWriterProgress().updateProgress(progressPercentile);

            // Reached only on success; the failure paths close the table instead.
            shapeFileTable.finishWrite();

        } catch (IOException e) {
            shapeFileTable.close();
            LOG.error("Error in Reading shape file contents " + shapeFileTable.getTableName());
            throw Throwables.propagate(e);
        } catch (Exception e) {
            shapeFileTable.close();
            getErrorUpdate().updateError(shapeFileTable.getTableName(), e);
        }
    }

    private void writeHeadersToFile(final ShapeFileTable shapeFileTable) {
        shapeFileTable.writeValues(shapeFileTable.getTableFields().stream().map(TableField::getFieldName).toArray(String[]::new));
    }

    /**
     * Reports only when more than 500 ms have passed since start, and returns the new start, which
     * the caller keeps as the throttle window; percents skipped in the meantime are not replayed.
     */
    private long updateProgress(long start, int progress) {

        final int msec = 500;
        if (System.currentTimeMillis() - start > msec) {
            start = System.currentTimeMillis();
            getWriterProgress().updateProgress(progress);
        }
        return start;
    }
}
