/*
 * Streams a dataset's rows into one GeoJSON FeatureCollection inside a zip archive. writeData
 * builds a row consumer and hands it to queryService.queryStream. For each row, the consumer
 * splits out the geometry, reprojecting it to wkid 4326 when needed, and builds a property map
 * keyed by alias or field name. JsonFileWriter writes the collection header and opens the features
 * array when it is constructed, writes one JsonFeatureObject per row through Jackson bean
 * serialization, and closes the array and object in close(), so rows may only be written between
 * construction and close.
 */
package com.esri.insights.export;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriteToGeoJson extends ExportWriter {

    /**
     * Every geometry is written in this spatial reference; it is both the projection target and
     * the reference handed to OGCGeometry.
     */
    private static final int TARGET_WKID = 4326;

    public WriteToGeoJson( List<ExportItem> items, String errorMessage ) {
        super(items, errorMessage);
    }

    /**
     * The layer name plus ".geojson" names the archive entry, e.g. "parcels" becomes
     * "parcels.geojson".
     */
    @Override protected ZipEntry getFirstZipEntry( String layerName ) {
        return new ZipEntry(layerName + ".geojson");
    }

    @Override protected void writeData( String itemName, Dataset dataset, List<? extends Field> fields,
            Collection<FeatureServicePublisher.FieldOverride> fieldOverrides, QueryService queryService,
            ZipOutputStream zipOutputStream, CancellationService cancellationService )
            throws IOException {

        // Using try-with-resources means close() runs even when the query throws, so the features
        // array and the outer object are still ended.
        try (JsonFileWriter jsonFileWriter = new JsonFileWriter(zipOutputStream)) {

            // Maps each overridden field name to its alias; Collectors.toMap throws if two
            // overrides name the same field or if an alias is null.
            Map<String, String> aliases = fieldOverrides.stream()
                    .collect(Collectors.toMap(FeatureServicePublisher.FieldOverride::getField,
                            FeatureServicePublisher.FieldOverride::getAlias));

            // Held in an AtomicInteger because the lambda cannot reassign a local int;
            // incrementAndGet gives the first feature id 1, the second 2, and so on.
            AtomicInteger id = new AtomicInteger(0);
            Consumer<Object[]> rowConsumer = rowValues -> {

                // A LinkedHashMap keeps the properties in the same order as the fields.
                final Map<String, Object> jsonProperties = new LinkedHashMap<>(fields.size());
                // Stays null when there is no geometry field or the geometry value is not a
                // Geometry, so that feature is written with a null geometry.
                JsonNode geomValue = null;

                // Index i works for both lists only because outFields below is built from the same
                // fields in the same order.
                for ( int i = 0; i < fields.size(); i++ ) {

                    final Field field = fields.get(i);
                    final Object rowValue = rowValues[i];

                    if ( field.getType() == FieldType.GEOMETRY ) {
                        // A non-Geometry value in a geometry field, null included, is dropped and
                        // is not added as a property.
                        if ( rowValue instanceof Geometry ) {
                            Geometry geometry = (Geometry) rowValue;
                            // The source reference comes from the field's extent, not from the
                            // geometry object itself.
                            final SpatialReference inSR =
                                    ((GeometryField) field).getExtent().getSpatialReference()
                                            .toCoreSpatialReference();
                            final SpatialReference outSR = SpatialReference.create(TARGET_WKID);
                            // Projection is skipped when the data is already in the target
                            // reference.
                            if ( !inSR.equals(outSR) ) {
                                final ProjectionTransformation projectionTransformation =
                                        ProjectionTransformation.create(inSR, outSR);
                                geometry = OperatorProject.local()
                                        .execute(geometry, projectionTransformation, null);
                            }

                            // The GeoJSON text is parsed into a JsonNode so the generator nests it
                            // as an object instead of writing an escaped string; if a row has
                            // several geometry fields, the last one wins.
                            geomValue = JsonUtils.toJsonNode(
                                    OGCGeometry.createFromEsriGeometry(geometry, outSR).asGeoJson());
                        }
                    }
                    else {
                        final String name = field.getName();
                        // Keys are aliases where one exists; two fields that resolve to the same
                        // key leave only the later value.
                        jsonProperties.put(aliases.getOrDefault(name, name), rowValue);
                    }
                }

                // A Consumer cannot throw checked exceptions, so the IOException is rethrown
                // through InsightsException.propagate.
                try {
                    jsonFileWriter.writeRow(jsonProperties, geomValue, id.incrementAndGet());
                }
                catch ( IOException e ) {
                    throw InsightsException.propagate(e);
                }
            };

            final List<String> outFields =
                    fields.stream().map(Field::getName).collect(Collectors.toList());
            queryService.queryStream(dataset, outFields, rowConsumer, cancellationService);
        }
    }

    /**
     * Wraps one Jackson generator over the zip stream and frames the FeatureCollection around the
     * rows written through it.
     */
    static class JsonFileWriter implements AutoCloseable {

        private final JsonGenerator generator;

        JsonFileWriter( OutputStream outputStream )
                throws IOException {

            // MappingJsonFactory attaches an ObjectCodec, which writeObject needs to serialize
            // JsonFeatureObject; a plain JsonFactory generator could not serialize it.
            final JsonFactory jsonFactory = new MappingJsonFactory();
            generator = jsonFactory.createGenerator(outputStream);

            // The header is written immediately, so an export with zero rows still yields a valid
            // collection with an empty features array.
            startWrite();
        }

        private void startWrite()
                throws IOException {

            generator.writeStartObject();
            generator.writeStringField("type", "FeatureCollection");
            generator.writeFieldName("features");
            generator.writeStartArray();
        }

        @Override public void close()
                throws IOException {

            // Ends the features array and then the outer object before closing the generator,
            // which flushes the buffered output.
            generator.writeEndArray();
            generator.writeEndObject();
            generator.close();
        }

        public void writeRow( Map<String, Object> properties, JsonNode geomValue, int id )
                throws IOException {

            generator.writeObject(new JsonFeatureObject(id, geomValue, properties));
        }
    }

    /**
     * Serialized by Jackson through its getters, so each feature carries the keys properties, id,
     * type and geometry; the type is always "Feature".
     */
    static class JsonFeatureObject {

        private static final  String     TYPE = "Feature";
        private final        int         id;
        private final        JsonNode    geometry;
        private final        Map<String, Object> properties;

        public JsonFeatureObject( int id, JsonNode geometry, Map<String, Object> properties ) {
            this.id = id;
            this.geometry = geometry;
            this.properties = properties;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return TYPE;
        }

        public JsonNode getGeometry() {
            return geometry;
        }
    }
}
