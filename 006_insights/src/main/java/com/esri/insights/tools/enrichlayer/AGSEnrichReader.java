/*
 * Reads the non-empty geometries of a hosted dataset in fixed-size pages and streams them as
 * GeoEnrichment study areas. `readFeatures` works out the page count from the feature count and
 * returns a queue whose producer runs one query per page. Each row's WKB is decoded into Esri JSON
 * in the field's spatial reference, and the row's key and the JSON length are attached as
 * attributes. Each page uses its own connection and is read fully before its features are queued.
 */
package com.esri.insights.tools.enrichlayer;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.insights.FeatureClass;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.client.IGPReader;
import com.esri.insights.client.geoenrich.EnrichLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Connection;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AGSEnrichReader implements IGPReader<EnrichLayer.EnrichStudyArea> {

    private final HostedDataset dataset;
    private final Dataset.Field keyField;
    private final String geometryField;
    private final RelationalDataStoreService relationalDataStoreService;
    private final int batchSize;

    public AGSEnrichReader(RelationalDataStoreService relationalDataStoreService, HostedDataset dataset, Dataset.Field keyField, String geometryField, int batchSize) {
        this.relationalDataStoreService = relationalDataStoreService;
        this.dataset = dataset;
        this.keyField = keyField;
        this.geometryField = geometryField;
        this.batchSize = batchSize;
    }

    @Override
    public TransferingQueue<EnrichLayer.EnrichStudyArea> readFeatures() {
        Dataset.GeometryField geoField = (Dataset.GeometryField) dataset.getField(geometryField);
        // The spatial reference comes from the geometry field's extent and is used when each
        // geometry is written out as JSON.
        FeatureClass.SpatialReference inSR = geoField.getExtent().getSpatialReference();
        OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        // One WKB import operator is reused for every row of every page.
        OperatorImportFromWkb importOperator = (OperatorImportFromWkb) factory.getOperator(Operator.Type.ImportFromWkb);

        // Uses the same counting rule as `AGSEnrichLayerTool`: a plain count for simple datasets,
        // a key-field count otherwise.
        int totalCount = dataset instanceof HostedDataset.Simple
                ? dataset.getFeatureCount()
                : dataset.getFeatureCount(keyField.getInternalName());

        // number of batches, rounded up
        int nrChunks = (totalCount + batchSize - 1) / batchSize;
        return new TransferingQueue<>("ags enrich input reader", queue -> {
            for (int i = 0; i < nrChunks; i++) {
                int offset = i * batchSize;
                String offsetSql = "OFFSET " + offset + " LIMIT " + batchSize;
                // Rows with null or empty geometry are filtered out here but may still be in the
                // count, so later pages can come back short or empty. `ORDER BY 1, 2` keeps the
                // row order the same across the separate per-page queries.
                String getFeaturesSQL = new StringTemplate("SELECT DISTINCT ${keyField}, sde.st_asbinary(${geometry}) FROM ${table} " +
                        "WHERE ${geometry} IS NOT NULL AND SDE.ST_ISEMPTY(${geometry}) = 'f' ORDER BY 1, 2 ${offset}")
                        .put("keyField", SQLUtils.escapeIdentifier(keyField.getInternalName()))
                        .put("geometry", SQLUtils.escapeIdentifier(geoField.getInternalName()))
                        .put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
                        .put("offset", offsetSql)
                        .build();
                List<EnrichLayer.EnrichStudyArea> features = new LinkedList<>();

                // Connection, statement and result set are closed at the end of each page.
                try (Connection connection = relationalDataStoreService.getConnection();
                     Statement ps = connection.createStatement();
                     ResultSet rs = ps.executeQuery(getFeaturesSQL)) {
                    while (rs.next()) {
                        EnrichLayer.EnrichStudyArea feature = new EnrichLayer.EnrichStudyArea();
                        Map<String, Object> attributes = new HashMap<>();

                        byte[] geom = rs.getBytes(2);
                        // Column 2 holds the geometry as WKB and is decoded with the field's own
                        // geometry type.
                        Geometry g = importOperator.execute(0, geoField.getGeometryType().toCoreGeoType(), ByteBuffer.wrap(geom), null);
                        String jsonGeometry = GeometryEngine.geometryToJson(inSR.toCoreSpatialReference(), g);
                        ObjectMapper mapper = new ObjectMapper();
                        feature.setGeometry(mapper.readTree(jsonGeometry));

                        features.add(feature);
                        // The key is read as an int from column 1. "geosize" is the character
                        // length of the geometry's JSON.
                        attributes.put(keyField.getInternalName(), rs.getInt(1));
                        attributes.put("geosize", jsonGeometry.length());
                        feature.attributes = attributes;
                    }
                } catch (Exception e) {
                    // Any SQL, decode or JSON error is rethrown unchecked, which stops the
                    // producer.
                    throw Throwables.propagate(e);
                }
                //noinspection ResultOfMethodCallIgnored
                features.forEach(queue::add);
            }
        });
    }
}
