/*
 * Writes each layer as a GeoJSON FeatureCollection entry in the export archive.
 * queryAndWriteToFile queries every field, projects the geometry into the target spatial reference
 * and collects the other values as text. JsonFileWriter opens the collection when it is created,
 * writes one JsonFeatureObject per row through writeRow, and closes the features array and root
 * object on close. Feature ids are numbered from 1 in query order within each entry.
 */
package com.esri.insights.export;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.ExportLayer;
import com.esri.insights.UserSelf;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportToGeoJson extends ExportFeatureService {

    /**
     * The well-known ID of the spatial reference that every exported geometry is projected into.
     */
    private static final int TARGET_WKID = 4326;

    public ExportToGeoJson(List<ExportLayer> layers, String token, RequestService requestService, String itemId, UserSelf currentUser, String errorMessage, LayerQueryServiceProvider queryServiceProvider) {
        super(layers, token, requestService, itemId, currentUser, errorMessage, queryServiceProvider);
    }

    @Override
    protected ZipEntry getFirstZipEntry(String layerName) {
        return new ZipEntry(layerName + ".geojson");
    }

    @Override
    protected void export(ZipOutputStream zipOutputStream, LayerQueryService queryService, String filename) throws IOException {
        try (JsonFileWriter jsonFileWriter = new JsonFileWriter(zipOutputStream)) {
            queryAndWriteToFile(queryService, jsonFileWriter);
        }
    }

    /**
     * Write the features to the GeoJSON file
     */
    private static void queryAndWriteToFile(LayerQueryService queryService, JsonFileWriter fileWriter) {
        // geometry column will be fetched as well
        List<? extends Field> fields = queryService.getFields().stream()
                .collect(Collectors.toList());

        final List<? extends Field> nonGeomFields = fields.stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY)
                .collect(Collectors.toList());
        // A per-layer counter that starts the ids at 1. The mutable holder is needed because the
        // row callback can only capture effectively final variables.
        final AtomicInteger id = new AtomicInteger(0);

        queryService.query(fields, rowValues -> {

            // Indexed like nonGeomFields, so each value stays paired with the alias that writeRow
            // later uses as its property name.
            String[] jsonProperties = new String[nonGeomFields.size()];
            JsonNode geomValue = null;
            int propertyIndex = 0;

            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object rowValue = rowValues[i];

                if (rowValue != null) {

                    if (field.getType() == FieldType.GEOMETRY && (rowValue instanceof Geometry)) {

                        Geometry geometry = (Geometry) rowValue;

                        // The source spatial reference comes from the field's extent. Projection
                        // is skipped when it already equals the target.
                        SpatialReference inSR = field.getExtent().getSpatialReference().toCoreSpatialReference();
                        SpatialReference outSR = SpatialReference.create(TARGET_WKID);

                        if (!inSR.equals(outSR)) {
                            ProjectionTransformation projectionTransformation = ProjectionTransformation.create(inSR, outSR);
                            geometry = OperatorProject.local().execute(geometry, projectionTransformation, null);
                        }

                        // The geometry is turned into GeoJSON text and parsed back into a tree, so
                        // the generator writes it as nested JSON and not as a quoted string. With
                        // more than one geometry field the last non-null one is kept; with none,
                        // the feature's geometry is null.
                        geomValue = JsonUtils.toJsonNode(OGCGeometry.createFromEsriGeometry(geometry, outSR).asGeoJson());

                    } else {
                        jsonProperties[propertyIndex] = String.valueOf(rowValue);
                        propertyIndex++;
                    }

                } else if (field.getType() != FieldType.GEOMETRY) {
                    // keep the following properties aligned with their fields
                    propertyIndex++;
                }
            }

            // The row callback cannot throw checked exceptions, so IOException is wrapped as
            // unchecked.
            try {
                fileWriter.writeRow(nonGeomFields, jsonProperties, geomValue, id.incrementAndGet());
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        });
    }


    static class JsonFileWriter implements AutoCloseable {

        private final JsonGenerator generator;

        JsonFileWriter(OutputStream outputStream) throws IOException {

            JsonFactory jsonFactory = new JsonFactory();

            // By default Jackson closes the target stream when the generator closes, which here
            // reaches only the no-op close of the zip stream.
            generator = jsonFactory.createGenerator(outputStream);

            startWrite();
        }

        private void startWrite() throws IOException {
            generator.writeStartObject();
            generator.writeStringField("type", "FeatureCollection");
            generator.writeFieldName("features");
            generator.writeStartArray();
        }

        @Override
        public void close() throws IOException {
            generator.writeEndArray();
            generator.writeEndObject();
            generator.close();
        }

        /**
         * Builds alias-to-text properties in a HashMap, so property order is not kept and a
         * repeated alias keeps only its last value. setCodec is needed because the factory has no
         * ObjectCodec, and writeObject cannot serialize the feature without one.
         */
        public void writeRow(List<? extends Field> fields, Object[] rowValue, JsonNode geomValue, int id) throws IOException {

            Map<String, String> properties = new HashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                properties.put(fields.get(i).getAlias(), rowValue[i] == null ? null : String.valueOf(rowValue[i]));
            }

            this.generator.setCodec(new ObjectMapper());
            this.generator.writeObject(new JsonFeatureObject(id, geomValue, properties));
        }
    }

    /**
     * ObjectMapper serializes this through its getters, giving each feature the keys type, id,
     * geometry and properties.
     */
    static class JsonFeatureObject {

        private static final String TYPE = "Feature";

        private final int id;
        private final JsonNode geometry;
        private final Map<String, String> properties;

        public JsonFeatureObject(int id, JsonNode geometry, Map<String, String> properties) {
            this.id = id;
            this.geometry = geometry;
            this.properties = new HashMap<>(properties);
        }

        public Map<String, String> getProperties() {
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
