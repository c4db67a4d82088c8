/*
 * Exports one dataset as a shapefile written into a zip archive. writeData first gets the record
 * count, because the shapefile writer needs it as an int up front, and rejects counts above
 * Integer.MAX_VALUE. It then finds the geometry field and builds dBase column definitions from the
 * non-geometry fields. Next it opens ZipOutputstreamShapefileWriter and streams query rows into
 * writeToShapefile, which splits each row into attribute values and a geometry. Attribute
 * positions line up with the columns because both skip geometry fields while keeping the order of
 * fields.
 */
package com.esri.insights.export;

import com.esri.core.geometry.Geometry;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.shapefile.DBaseDataType;
import com.esri.insights.shapefile.ShapefileWriter;
import com.esri.insights.shapefile.ZipOutputstreamShapefileWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriteToShapeFile extends ExportWriter {

    public WriteToShapeFile( List<ExportItem> items, String errorMessage ) {
        super(items, errorMessage);
    }

    /**
     * Turns one query row into a shapefile record; rowValues is assumed to follow the order of
     * fields, and fields must be at least as long as the row.
     */
    private static void writeToShapefile( ShapefileWriter featureWriter, Object[] rowValues,
            List<? extends Field> fields ) {

        Geometry geometry = null;
        List<Object> attributes = Lists.newArrayList();
        for ( int idx = 0; idx < rowValues.length; idx++ ) {
            final Field datasetField = fields.get(idx);
            final Object valueField = rowValues[idx];
            if ( datasetField.getType() == FieldType.GEOMETRY ) {
                // A null geometry passes through, and a second geometry field would replace the
                // first.
                geometry = (Geometry) valueField;
            }
            else if ( datasetField.getType().isDateType() && valueField instanceof Number ) {
                // Numeric date values are epoch milliseconds, e.g. 86400000 becomes a Date for
                // 1970-01-02T00:00:00Z.
                final Instant instant = Instant.ofEpochMilli(((Number) valueField).longValue());
                attributes.add(Date.from(instant));
            }
            else {
                attributes.add(valueField);
            }
        }

        try {
            // Rethrown through InsightsException.propagate because this runs inside a Consumer,
            // which cannot throw checked exceptions.
            featureWriter.write(attributes.toArray(), geometry);
        }
        catch ( IOException e ) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Maps a dataset field type to a dBase column type: OID and INT become INT, the date and time
     * kinds become TIMESTAMP, and text-like kinds become STRING. Any type not listed, GEOMETRY
     * included, throws IllegalArgumentException, so callers must filter geometry out first.
     */
    private static DBaseDataType.JavaType getJavaType( FieldType fieldType ) {

        final DBaseDataType.JavaType javaType;
        switch ( fieldType ) {
        case INT:
            javaType = DBaseDataType.JavaType.INT;
            break;
        case OID:
            javaType = DBaseDataType.JavaType.INT;
            break;
        case DOUBLE:
            javaType = DBaseDataType.JavaType.DOUBLE;
            break;

        case SMALLINT:
            javaType = DBaseDataType.JavaType.SHORT;
            break;
        case SINGLE:
            javaType = DBaseDataType.JavaType.FLOAT;
            break;

        case DATE:
        case TIME:
        case TIMESTAMP:
            javaType = DBaseDataType.JavaType.TIMESTAMP;
            break;

        case RASTER:
        case GLOBALID:
        case STRING:
        case GUID:
        case XML:
            javaType = DBaseDataType.JavaType.STRING;
            break;

        default:
            throw new IllegalArgumentException("Unknown field type: " + fieldType);
        }

        return javaType;
    }

    /**
     * A LayerQueryService counts the whole layer without using fields; any other service counts
     * records for the entity type that the requested fields belong to, which requires result to be
     * a Dataset.
     */
    private static long getRecordCount( Result result, List<? extends Field> fields,
            QueryService queryService, CancellationService cancellationService ) {

        if ( queryService instanceof LayerQueryService ) {
            return ((LayerQueryService) queryService).getNumberOfRecords(cancellationService);
        }

        final Dataset dataset = (Dataset) result;

        final EntityType entityType = dataset.getEntityTypeForFields(fields);

        return queryService.getNumberOfRecords(dataset, entityType, cancellationService);
    }

    @Override protected ZipEntry getFirstZipEntry( String layerName ) {
        return new ZipEntry(layerName + ".dbf");
    }

    @Override
    public void writeData( String itemName, Dataset dataset, List<? extends Field> fields,
            Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
            QueryService queryService, ZipOutputStream zipOutputStream,
            CancellationService cancellationService )
            throws IOException {

        final long recordCount =
                getRecordCount(dataset, fields, queryService, cancellationService);
        // The count is later cast to int for the writer, so anything larger would overflow.
        if ( recordCount > Integer.MAX_VALUE ) {
            throw new IllegalStateException(
                    "Too many records to export to shapefile: " + recordCount);
        }

        // Reduced with StreamUtils.onlyOne; the result is null when there is no geometry field,
        // and the writer then gets a null spatial reference.
        final GeometryField<? extends Extent> geometryField = (GeometryField) fields.stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY).reduce(StreamUtils.onlyOne())
                .orElse(null);

        // Column names come from getAlias with the field name as the fallback, and lengths come
        // from the dataset field.
        final List<ShapefileWriter.Field> flds = fields.stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY).map(field -> {
                    String fieldName =
                            getAlias(field, field.getName(), fieldOverrides);
                    return new ShapefileWriter.Field(fieldName, getJavaType(field.getType()),
                            field.getLength());
                }).collect(Collectors.toList());
        // The writer is closed by try-with-resources after streaming ends or fails.
        try (ShapefileWriter featureWriter = new ZipOutputstreamShapefileWriter(zipOutputStream,
                itemName, flds, (int) recordCount, geometryField == null ? null :
                geometryField.getExtent().getSpatialReference().toCoreSpatialReference())) {

            Consumer<Object[]> rowConsumer =
                    rowValues -> WriteToShapeFile.writeToShapefile(featureWriter, rowValues,
                            fields);

            // The full field list, geometry included, is requested so that the row indexes match
            // fields in writeToShapefile.
            final List<String> outFields =
                    fields.stream().map(Field::getName).collect(Collectors.toList());
            queryService.queryStream(dataset, outFields, rowConsumer, cancellationService);
        }
    }
}
