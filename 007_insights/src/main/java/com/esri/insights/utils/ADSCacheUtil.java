/*
 * Caches analytic datasets by copying their data into a table in a writable database reached
 * through a dialect, then builds or rewires workspace datasets over that table. cacheDataset opens
 * a dialect for the source, checks that it can write and in which schema, and hands off to
 * cacheLocally. cacheLocally registers workspace references under a random entity id, materializes
 * the feature layer into that table and builds a managed dataset over it with the add-data tool.
 * loadData streams features from a queue into a table instead, and joinToCachedDataset links a
 * cached dataset to a clone of an existing one as an inner related entity. When caching or joining
 * fails, the cached table is dropped and the exception is rethrown.
 */
package com.esri.insights.utils;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.core.geometry.Envelope;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.adddata.ADSSource;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddManagedADS;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.esri.insights.workspace.Workspace;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Utility methods and classes for caching datasets.
 */
public final class ADSCacheUtil {
    private static final Logger logger = InsightsLoggerFactory.getLogger(ADSCacheUtil.class);

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private ADSCacheUtil() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Passes a null extent, so the bulk load receives an empty Optional, and gets a fresh table id
     * generated from the prefix in the given schema.
     */
    public static String loadData(IWritebackSupport dialect, String datasetToAddReferenceTo, String schema, Prefix prefix,
                                  IBulkRecordMetadata meta, TransferingQueue<Feature> featureIterator, Workspace workspace) throws Exception {
        return loadData(dialect, datasetToAddReferenceTo, schema, prefix, meta, featureIterator, null, workspace);
    }

    /**
     * Always creates the workspace reference, because it passes createReference as true.
     */
    private static String loadData(IWritebackSupport dialect, String datasetToAddReferenceTo, String schema,
                                   Prefix prefix, IBulkRecordMetadata meta, TransferingQueue<Feature> featureIterator,
                                   Envelope extent, Workspace workspace) throws Exception {
        String catalogId = dialect.generateRandomEntityId(prefix.toString(), schema);
        return loadData(dialect, datasetToAddReferenceTo, catalogId, meta, featureIterator, extent, workspace, true);

    }

    /**
     * Returns the catalog id so the caller can find the loaded table. A failed load is not cleaned
     * up here and propagates to the caller, but the queue is still closed.
     */
    public static String loadData(IWritebackSupport dialect, String datasetToAddReferenceTo, String catalogId,
                                  IBulkRecordMetadata meta, TransferingQueue<Feature> featureIterator, Envelope extent,
                                  Workspace workspace, boolean createReference) throws Exception {
        if (createReference) {
            workspace.addReference(datasetToAddReferenceTo, new Reference(catalogId, ReferenceType.ADS));
        }
        Optional<Envelope> envelopeOpt = extent != null ? Optional.of(extent) : Optional.empty();
        Timer timer = Timer.start();
        try {
            dialect.loadData(meta, catalogId, featureIterator.iterator(), envelopeOpt);
            // The count comes from the queue after the load, so it is the number of features
            // actually drawn from it.
            logger.info("Loading of {} features into {} took {}",
                    featureIterator.getNumberOfObjectsRead(),
                    catalogId,
                    timer.elapsed());
        } finally {
            // Runs whether the load succeeded or threw, so the queue is released in both cases.
            featureIterator.close();
        }
        return catalogId;
    }

    /**
     * Same as the full overload with addReference set to true.
     */
    public static CacheResult cacheDataset(String outDatasetId,
                                           Context context,
                                           AnalyticDataset ads,
                                           Collection<RequiredItem> requiredItems,
                                           Collection<String> usageIds,
                                           Prefix entityNamePrefix,
                                           String... associateWithOtherDatasets) {
        return cacheDataset(outDatasetId, context, ads, requiredItems, usageIds, entityNamePrefix, true,
                associateWithOtherDatasets);
    }

    /**
     * Reports unsupported, with no dataset, when the dialect has no writeback support or
     * isWritable returns null. try-with-resources closes the dialect only after the whole local
     * cache has been built.
     */
    public static CacheResult cacheDataset(String outDatasetId,
                                           Context context,
                                           AnalyticDataset ads,
                                           Collection<RequiredItem> requiredItems,
                                           Collection<String> usageIds,
                                           Prefix entityNamePrefix,
                                           boolean addReference,
                                           String... associateWithOtherDatasets) {
        try (IFeatureLayerSupport dialect = ADSConfigManager.getDialect(ads)) {
            RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
            FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);

            if (dialect instanceof IWritebackSupport) {
                IWritebackSupport writebackDialect = (IWritebackSupport) dialect;
                String schema = writebackDialect.isWritable();
                if (schema != null) {
                    return new CacheResult(cacheLocally(outDatasetId, ads, writebackDialect, featureLayerInfo,
                            schema, context,
                            requiredItems, usageIds, entityNamePrefix, addReference, associateWithOtherDatasets),
                            true);
                }
            }
            // Calling getDataset on this result throws, so callers must check isSupported first.
            return new CacheResult(null, false);
        } catch (Exception e) {
            // Only an ADSException wrapped as the cause goes to rethrowADSException. If that call
            // returns, or the cause is anything else, Throwables.propagate rethrows unchecked
            // exceptions as they are and wraps checked ones in a RuntimeException.
            if (e.getCause() instanceof ADSException) {
                ADSException ae = (ADSException) e.getCause();
                ADSConfigManager.rethrowADSException(ae);
            }
            throw Throwables.propagate(e);
        }
    }


    /**
     * Generates the entity id, optionally references it, materializes the source into that table,
     * then runs AddManagedADS to produce the dataset registered under outDatasetId. The dataset
     * records the table as a managed entity and is returned finished.
     */
    private static ADSDataset cacheLocally(String outDatasetId,
                                           AnalyticDataset ads,
                                           IWritebackSupport dialect,
                                           FeatureLayerInfo featureLayerInfo, String schema, Context context,
                                           Collection<RequiredItem> requiredItems,
                                           Collection<String> usageIds,
                                           Prefix entityNamePrefix,
                                           boolean addReference,
                                           String... associateWithOtherDatasets)
            throws Exception {
        Timer timer = Timer.start();
        // The entity id names the new table and also qualifies its field names below.
        String entityId = dialect.generateRandomEntityId(entityNamePrefix.toString(), schema);

        // the references are added before the table is created in the database
        if (addReference) {
            context.workspace.addReference(outDatasetId, new Reference(entityId, ReferenceType.ADS));
            // The varargs array is null only when a caller passes null explicitly. Each extra
            // dataset gets the same reference, so all of them point at the one table.
            if (associateWithOtherDatasets != null) {
                for (String ds : associateWithOtherDatasets) {
                    context.workspace.addReference(ds, new Reference(entityId, ReferenceType.ADS));
                }
            }
        }

        try {
            // Any exception from here on drops the table, so a partially built cache does not stay
            // in the database.
            dialect.materialize(featureLayerInfo, entityId);

            AddDataParameters params = new AddDataParameters();

            FeatureLayer.Extent extent = null;
            List<AnalyticDataset.LocationDefinition> locationDefinitions;
            // Only layers with a geometry field get a location definition, keyed on the object id.
            // For example, entity "t1" with object id "objectid" and geometry "shape" gives key
            // "t1.objectid" and geo field "t1.shape".
            if (featureLayerInfo.getGeometryField() != null) {
                AnalyticDataset.LocationDefinition locDef = new AnalyticDataset.LocationDefinition();
                locDef.keyFields = Lists.newArrayList(entityId + "." + featureLayerInfo.getObjectIdField().getName());
                locDef.geoField = entityId + "." + featureLayerInfo.getGeometryField().getName();
                locationDefinitions = Lists.newArrayList(locDef);

                // The extent is read from the source field that has the layer's geometry name, and
                // only when the analytic dataset declares a geometry field.
                if (ads.geometryField != null) {
                    AnalyticDataset.Field geoField = ads.getField(featureLayerInfo.getGeometryField().getName());
                    extent = geoField.extent;
                }
            } else {
                locationDefinitions = new ArrayList<>();
            }
            params.data = new ADSSource(ads.sourceCatalog, entityId, locationDefinitions, requiredItems, usageIds);
            // The tool receives a freshly generated id passed through PostgresSanitizer.
            AddManagedADS addTool = new AddManagedADS(params, context,
                    PostgresSanitizer.getSanitizedFieldName(Utils.generateId()),
                    ads.name, ads);
            Dataset ds = addTool.execute(outDatasetId);

            // The cast expects AddManagedADS to produce an ADSDataset.
            ADSDataset resultAds = (ADSDataset) ds;
            resultAds.addManagedEntities(Collections.singletonList(entityId));
            resultAds.done();
            logger.info(String.format("Materialization of %s to table %s took %sms", ads.name, entityId, timer.elapsedMillis()));
            return resultAds;
        } catch (Exception e) {
            // Drop errors are logged inside dropTable, so the original exception is the one that
            // propagates.
            dropTable(dialect, entityId, e);

            throw Throwables.propagate(e);
        }
    }

    /**
     * Logs the cause at debug and swallows any error from the drop, so callers keep control of
     * which exception is raised.
     */
    public static void dropTable(IWritebackSupport dialect, String entityId, Throwable e) {
        logger.debug("Error caching dataset", e);
        try {
            dialect.drop(entityId);
        } catch (Exception dropException) {
            logger.debug("Error dropping cached table", dropException);
        }
    }

    /**
     * Clones existingDataset, adds the cached dataset's entity as an INNER related entity of the
     * location entity for geoField, and appends fieldsToAdd. It then saves the clone as
     * outDatasetId in MIXED state with a new feature service, updates the cached dataset too, and
     * returns the clone.
     */
    public static Dataset joinToCachedDataset(ADSDataset existingDataset,
                                              ADSDataset cachedADSDataset,
                                              String outDatasetId,
                                              List<AnalyticDataset.Field> fieldsToAdd,
                                              List<String> cachedIdFields,
                                              String geoField,
                                              Context context) {
        try {
            ADSDataset clonedExistingDataset;
            // Anything other than Simple is cast to Multi. Any other subtype fails here, which
            // still triggers the cleanup in the catch.
            if (existingDataset instanceof ADSDataset.Simple) {
                clonedExistingDataset = ADSDatasetFactory.createADSDataset((ADSDataset.Simple) existingDataset,
                        existingDataset.getId(),
                        existingDataset.getState(),
                        existingDataset.getTimestamp(),
                        context.workspace);
            } else {
                ADSDataset.Multi existingMultiDataset = (ADSDataset.Multi) existingDataset;
                List<String> keyFields = Lists.newArrayList(existingMultiDataset.getKeyFields());
                clonedExistingDataset = ADSDatasetFactory.createADSJoinDataset(existingMultiDataset,
                        existingDataset.getId(),
                        existingDataset.getRequiredItems(),
                        existingDataset.getUsageIds(),
                        existingDataset.getState(),
                        existingDataset.getTimestamp(),
                        keyFields,
                        context.workspace,
                        existingDataset.getManagedEntities());
            }
            // Edits are made to clones of both analytic datasets, which are then set back onto the
            // cloned existing dataset and onto the cached dataset.
            AnalyticDataset existingAds =
                    ADSConfigManager.cloneAnalyticDataset(clonedExistingDataset.getAnalyticDataset());
            AnalyticDataset cachedAds =
                    ADSConfigManager.cloneAnalyticDataset(cachedADSDataset.getAnalyticDataset());
            clonedExistingDataset.setAnalyticDataset(existingAds);
            AnalyticDataset.LocationDefinition locDef = existingAds.getLocationDefinition(geoField);
            AnalyticDataset.EntityDefinition entityDefinition =
                    ADSConfigManager.getEntityDefinition(existingAds, locDef.geoField);
            // This call also sets cachedAds.entity.parentKeyFields from the location definition,
            // which the size check below compares against.
            List<String> keyFields = getEntityKeyFieldsForGeometry(cachedAds, existingAds, geoField, cachedIdFields);
            cachedAds.entity.keyFields = keyFields;
            entityDefinition.relatedEntities.add(cachedAds.entity);
            // If the child and parent key lists differ in length, the keys fall back to the source
            // columns of the cached unique id fields. For example, two parent keys but one matched
            // child field switches to uniqueIdFields.
            if (cachedAds.entity.keyFields.size() != cachedAds.entity.parentKeyFields.size()) {
                cachedAds.entity.keyFields = cachedAds.uniqueIdFields.stream()
                        .map(f -> ((AnalyticDataset.CatalogField) cachedAds.getField(f)).getSource())
                        .collect(Collectors.toList());
            }
            cachedAds.entity.type = "INNER";
            cachedADSDataset.setAnalyticDataset(cachedAds);
            clonedExistingDataset.addManagedEntities(cachedADSDataset.getManagedEntities());
            // An existing timestamp is kept. The cached one is used only when the clone has none.
            if (clonedExistingDataset.getTimestamp() == null)
                clonedExistingDataset.setTimestamp(cachedADSDataset.getTimestamp());
            clonedExistingDataset.setState(Dataset.State.MIXED);
            clonedExistingDataset.setId(outDatasetId);

            // Fields are appended before the feature service is created, so the service includes
            // them.
            existingAds.fields.addAll(fieldsToAdd);
            clonedExistingDataset.createFeatureService(existingAds.name,
                    existingAds.name,
                    context.workspace,
                    context.featureServiceService,
                    null,
                    ADSConfigManager.getExtent(cachedADSDataset, cachedADSDataset.getAnalyticDataset().geometryField), false);
            // Both datasets are persisted because the cached dataset's analytic dataset was
            // replaced as well.
            context.workspace.updateDataset(clonedExistingDataset);
            context.workspace.updateDataset(cachedADSDataset);
            return clonedExistingDataset;
        } catch (Exception e) {
            logger.debug("Error caching dataset", e);
            // Drops the table named by the cached entity's catalog id before rethrowing.
            removeCachedTable(cachedADSDataset, e);
            throw e;
        }
    }

    /**
     * Sets the cached entity's parent keys to a copy of the location key fields and returns the
     * cached key columns to match them. A single integer-typed key maps to the cached "esri_oid"
     * column. Any other single key, or a composite key, maps to the cached fields named in
     * cachedIdFields.
     */
    private static List<String> getEntityKeyFieldsForGeometry(AnalyticDataset cachedAds,
                                                              AnalyticDataset existingAds,
                                                              String geoField,
                                                              List<String> cachedIdFields) {
        AnalyticDataset.LocationDefinition locDef = existingAds.getLocationDefinition(geoField);
        cachedAds.entity.parentKeyFields = new ArrayList<>(locDef.keyFields);
        if (locDef.keyFields.size() == 1) {
            AnalyticDataset.CatalogField existingGeoField =
                    (AnalyticDataset.CatalogField) existingAds.getField(locDef.geoField);
            // The key is resolved within the entity that owns the geometry field, and exactlyOne
            // requires a single matching field.
            List<String> locDefKeyFields =
                    ADSConfigManager.getLocDefKeyFields(locDef.keyFields, existingAds.fields, existingGeoField.entityName);
            AnalyticDataset.CatalogField existingOidField =
                    locDefKeyFields.stream()
                            .map(existingAds::getField)
                            .map(AnalyticDataset.CatalogField.class::cast)
                            .collect(StreamUtils.exactlyOne());
            // An integer object id on the parent is matched by the cached table's esri_oid column,
            // not by cachedIdFields.
            if (esriFieldType.valueOf(
                    existingOidField.type).isInt()) { //in this case, we need to use synthetic esri_oid from the cached dataset
                return ADSConfigManager.getCatalogFields(cachedAds.fields)
                        .filter(f -> "esri_oid".equals(f.name))
                        .map(AnalyticDataset.CatalogField::getSource)
                        .collect(Collectors.toList());
            } else {
                return ADSConfigManager.getCatalogFields(cachedAds.fields)
                        .filter(f -> cachedIdFields.contains(f.name))
                        .map(AnalyticDataset.CatalogField::getSource)
                        .collect(Collectors.toList());
            }
        } else {
            // With several parent keys, matching relies entirely on cachedIdFields, so their order
            // and count decide whether the size check in joinToCachedDataset passes.
            return ADSConfigManager.getCatalogFields(cachedAds.fields)
                    .filter(f -> cachedIdFields.contains(f.name))
                    .map(AnalyticDataset.CatalogField::getSource)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Opens its own dialect from the cached analytic dataset and drops the entity's catalog id
     * table. It does nothing for dialects without writeback support, and any failure is only
     * logged.
     */
    private static void removeCachedTable(ADSDataset cachedDataset, Exception e) {
        AnalyticDataset ads = cachedDataset.getAnalyticDataset();
        try (IFeatureLayerSupport dialect = ADSConfigManager.getDialect(ads)) {
            if (dialect instanceof IWritebackSupport) {
                IWritebackSupport writebackDialect = (IWritebackSupport) dialect;
                writebackDialect.drop(ads.entity.catalogId);
            }
        } catch (Exception dropException) {
            logger.debug("Error dropping cached table", dropException);
        }
    }

    /**
     * Pairs a possibly null dataset with whether the source could be cached.
     */
    public static class CacheResult {
        final ADSDataset dataset;
        final boolean cacheSupported;

        public CacheResult(ADSDataset dataset, boolean cacheSupported) {
            this.dataset = dataset;
            this.cacheSupported = cacheSupported;
        }

        public boolean isSupported() {
            return cacheSupported;
        }

        public ADSDataset getDataset() {
            // Prevents reading the null dataset of an unsupported result.
            if (!cacheSupported)
                throw new RuntimeException("Caching this dataset is not supported");
            return dataset;
        }
    }
}
