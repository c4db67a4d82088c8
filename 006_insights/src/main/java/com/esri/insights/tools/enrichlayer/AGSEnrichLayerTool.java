/*
 * Enriches the geometries of a hosted dataset through the portal's GeoEnrichment service and saves
 * the outcome as a new dataset in the relational data store. `execute` validates the parameters
 * and creates the result dataset. It streams batches from `AGSEnrichReader` through
 * `EnrichLayerTool` into `AGSEnrichWriter`, which fills a freshly named enrich table. It then
 * turns the result table into a view that left-joins the source table to that enrich table.
 * `createResultDataset` sets `keyField`, `resultDataset` and `returnBoundary`, so it must run
 * before the writer and the view are built. Progress is saved after each enriched batch.
 */
package com.esri.insights.tools.enrichlayer;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.geoenrich.EnrichLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.travelMode;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AGSEnrichLayerTool extends RelationalDataStoreDependentTool<EnrichLayerParameters> {

    /**
     * WKID used for both the boundary field's extent and the writer's output geometry, so the two
     * stay in the same spatial reference.
     */
    private static final int BOUNDARIES_SR = 4326;

    private final HostedDataset dataset;
    /**
     * Running total of features that have come back from enrichment; it is the numerator of the
     * progress percentage.
     */
    private final AtomicInteger processed = new AtomicInteger(0);

    /**
     * Set by `createResultDataset`. It feeds `generateMultiDataset` and the view's join column,
     * while `execute` uses its own local key field for counting, reading and writing.
     */
    private Dataset.Field keyField;
    /**
     * Polygon field created only when `returnBoundaries` is true; otherwise it stays null and is
     * passed to the writer as null.
     */
    private Dataset.GeometryField returnBoundary;
    protected HostedDataset<? extends Dataset.Field> resultDataset;

    public AGSEnrichLayerTool(EnrichLayerParameters params, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(params, context);
        this.dataset = dataset;
    }

    @Override
    protected Dataset execute(String resultName) {
        try {
            // Runs first so bad input fails before any dataset or table is created. It also
            // replaces a null `returnBoundaries` with false, which the boolean checks in
            // `createResultDataset` depend on.
            validateParameters();

            createResultDataset(resultName);

            // The enriched values go to this separate table; the result dataset's own table name,
            // generated in `createResultDataset`, later becomes the view.
            String enrichTable = relationalDataStoreService.generateSchemaTableName();

            // Looked up on the cloned result dataset, not the source.
            Dataset.GeometryField geometryField = (Dataset.GeometryField) resultDataset.getField(params.geometryField);
            esriGeometryType geometryType = geometryField.getGeometryType();
            Dataset.Field keyField = dataset.getKeyField(Collections.singletonList(geometryField));
            // Simple datasets count all features, while multi-entity ones count by the key field's
            // internal name. This total is the progress denominator and the total in the
            // invalid-geometry warning.
            int totalCount = dataset instanceof HostedDataset.Simple
                    ? dataset.getFeatureCount()
                    : dataset.getFeatureCount(keyField.getInternalName());
            EnrichLayer enrichLayerGPService = new EnrichLayer(serviceUrlProvider.constructUrl(portal.getGeoEnrichmentUrl(serviceUrlProvider)));
            EnrichLayerTool enrichLayerTool = new EnrichLayerTool(enrichLayerGPService, portal, params, geometryType, keyField.getInternalName());

            // Travel-mode buffers get batches of 10 features. Straight-line or no buffer type gets
            // 50.
            int maxBatchSize = params.bufferType != null && params.bufferType != travelMode.StraightLine ? 10 : 50;
            AGSEnrichReader reader = new AGSEnrichReader(relationalDataStoreService, dataset, keyField, params.geometryField, maxBatchSize);

            @SuppressWarnings("unchecked")
            TransferingQueue<FeatureSet> enrichedFeatures = enrichLayerTool.enrich(reader.readFeatures())
                    .transform("agol enrich update progress", featureSet -> {
                        // Example: with `totalCount` 200, after two batches of 50, processed is
                        // 100 and progress is round(0.5 × 100) = 50.
                        updateProgress((int) Math.round(100D / totalCount * processed.addAndGet(featureSet.features.size())));
                        return featureSet;
                    });

            AGSEnrichWriter writer = new AGSEnrichWriter(workspace, relationalDataStoreService, enrichTable, dataset, keyField,
                    params.returnBoundaries, returnBoundary, params.variables, resultDataset);
            writer.writeValues(enrichedFeatures, BOUNDARIES_SR);
            // `finish` is called only after `writeValues` has drained the whole enriched queue.
            writer.finish();

            // The view is created only after all enriched rows are written. The LEFT JOIN keeps
            // source rows that got no enrichment, with null enrich columns.
            createResultTableView(enrichTable);

            int invalidGeometry = enrichLayerTool.getInvalid();
            // A warning is added only if the enrichment step rejected at least one geometry; it
            // records both the total count and the invalid count.
            if (invalidGeometry > 0) {
                resultDataset.warning(new Dataset.ResultsWarning(LogCode.INVALID_GEOMETRY.getCode(), LogCode.INVALID_GEOMETRY.toMessage(), totalCount, invalidGeometry));
            }

            // The final dataset state is saved before its feature layer is created.
            workspace.updateDataset(resultDataset);
            resultDataset.createAndSetFeatureLayer(featureServiceService);
            return resultDataset;
        } catch (Exception e) {
            // Unchecked exceptions are rethrown as they are; checked ones are wrapped in a
            // `RuntimeException`.
            throw Throwables.propagate(e);
        }
    }

    private void validateParameters() {
        if (params.variables == null) {
            throw new RuntimeException("Analysis variables cannot be null.");
        }
        // The distance cap applies only to travel-mode buffers; straight-line searches skip it.
        if (params.bufferType != null && params.bufferType != travelMode.StraightLine && isDistanceValid()) {
            throw new RuntimeException("Search area range cannot be that large");
        }
        if (params.returnBoundaries == null) {
            params.returnBoundaries = false;
        } else if (params.returnBoundaries && params.outField == null) {
            throw new RuntimeException("Provide outField name for returnBoundaries");
        }
    }

    // true when the search distance exceeds the configured maximum
    private boolean isDistanceValid() {
        // Time units are converted to minutes and distance units to miles, then compared with the
        // `ENRICH_MAX_DISTANCE` setting. If units or distance is missing, the result is false.
        return params.units != null &&
                params.distance != null &&
                (params.units.isTimeUnit() ? DistanceUnit.distanceInMinutes(params.units, params.distance) : DistanceUnit.distanceToMiles(params.units, params.distance))
                        > ((Integer) ConfigManager.getSetting(Settings.ENRICH_MAX_DISTANCE)).intValue();
    }

    private void createResultDataset(String resultName) {
        // A multi-entity source takes the key field tied to the chosen geometry's entity. A simple
        // source becomes multi-entity only when boundaries are requested, so the boundary field
        // can sit in its own entity. Otherwise the result is a plain clone.
        if (dataset instanceof HostedDataset.Multi) {
            HostedDataset.Multi multiDataset = (HostedDataset.Multi) dataset;
            keyField = multiDataset.getKeyFieldForGeometry((Dataset.Field.Multi) multiDataset.getField(params.geometryField));
            generateMultiDataset(resultName);
        } else if (params.returnBoundaries) {
            keyField = ((HostedDataset.Simple) dataset).getKeyField();
            generateMultiDataset(resultName);
        } else {
            keyField = ((HostedDataset.Simple) dataset).getKeyField();
            // The clone gets a freshly generated table name and a STATIC state, and it keeps the
            // source timestamp.
            resultDataset = AGSDatasetFactory.clone(dataset,
                    resultName, relationalDataStoreService.generateSchemaTableName(),
                    dataset.computeState(Dataset.State.STATIC), dataset.getTimestamp(),
                    workspace, relationalDataStoreService);
        }
    }

    private void generateMultiDataset(String resultName) {
        resultDataset = AGSDatasetFactory.cloneAsMulti(dataset,
                resultName, relationalDataStoreService.generateSchemaTableName(),
                dataset.computeState(Dataset.State.STATIC), dataset.getTimestamp(),
                workspace, relationalDataStoreService);
        HostedDataset.Multi multiDataset = (HostedDataset.Multi) resultDataset;
        // Entities whose key field has the same name as `keyField`. These are the candidates for
        // holding the boundary field.
        List<String> entitiesWithSameKeyField = multiDataset.getEntitiesWithKeyField(keyField.getName());
        if (params.returnBoundaries) {
            // Picks the first entity sharing the key field that has no geometry field associated
            // with it.
            String newEntity = entitiesWithSameKeyField.stream()
                    .filter(e -> multiDataset.getFields().stream().noneMatch(f -> f.getType() == esriFieldType.esriFieldTypeGeometry && f.isAssociatedWithEntity(e)))
                    .findFirst()
                    .orElse(null);
            if (newEntity == null) {
                // When every candidate already has a geometry field, a new entity id is made
                // unique among the existing ids, starting from "e0". It is registered with the
                // same key field.
                newEntity = Utils.getUniqueNameFor("e0", multiDataset.getEntityIds(), Utils.Suffixer.EMPTY);
                multiDataset.addEntity(newEntity, null, keyField.getName());
            }
            // Adds the boundary as a polygon field named `outField`, in WKID 4326, attached to the
            // chosen entity.
            returnBoundary = multiDataset.addField(params.outField,
                    params.outField,
                    esriGeometryType.esriGeometryPolygon,
                    new FeatureLayer.Extent(null, null, null, null, new FeatureClass.SpatialReference.Builder().wkid(BOUNDARIES_SR).build()),
                    newEntity, true);
        }
    }

    private void createResultTableView(String enrichTable) {
        // Builds, for example, SELECT * FROM "src" LEFT JOIN "enr" USING ("key"), with every
        // identifier escaped.
        String viewSql = new StringBuilder("SELECT * FROM ")
                .append(SQLUtils.escapeIdentifier(dataset.getTable()))
                .append(" LEFT JOIN ")
                .append(SQLUtils.escapeIdentifier(enrichTable))
                .append(" USING (")
                .append(SQLUtils.escapeIdentifier(keyField.getInternalName()))
                .append(")")
                .toString();
        // The view takes the result dataset's table name, so reading the result goes through the
        // join.
        relationalDataStoreService.createView(resultDataset.getTable(), viewSql);
    }

    private void updateProgress(final Integer progress) {
        try {
            // Each progress update is saved right away, and any failure is rethrown unchecked,
            // ending the enrichment pipeline.
            resultDataset.setProgress(progress);
            workspace.updateDataset(resultDataset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void reportError(Exception e) {
        throw new RuntimeException(e);
    }
}
