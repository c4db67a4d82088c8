/*
 * Builds a page from a source workspace by cloning chosen datasets into a target workspace and
 * then replacing each clone's data with a bounded snapshot, which runs in a background task.
 * Static datasets without a distinct query, and all BDS datasets, are cloned whole through
 * CloneWorkbookUtils. Hosted datasets are copied table to table with SQL in the target relational
 * data store, either filtered by each query's geometry or reduced to distinct rows. Remote and ADS
 * datasets go through the matching importer, which produces a hosted dataset. Each path prunes the
 * dataset's fields to those the queries request plus key fields, and page creation returns before
 * any snapshot finishes.
 */
package com.esri.insights.workspace;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureService;
import com.esri.insights.FeatureServiceHelper;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.LayerDefinition;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceRequest;
import com.esri.insights.ServiceUrl;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.ThreadContext;
import com.esri.insights.Workers;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.Portal;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSMultiDatasetImporter;
import com.esri.insights.utils.ADSSimpleDatasetImporter;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.RemoteDatasetImporter;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Instances are built only by the static createPage factories and are used for one page; the base
 * class receives ItemType.PAGE and supplies the source and target contexts and workspaces used
 * below.
 */
public class CreatePageUtils extends CopyUtilsBase {

    /**
     * Used only for datasets that snapshotDataset can copy whole, without rewriting their tables;
     * it is built with the same contexts and service item as the base class.
     */
    private final CloneWorkbookUtils cloneWorkbookUtils;
    /**
     * Taken from the source context rather than the target, because it is only used to resolve
     * remote layer URLs that belong to the source workspace.
     */
    private final ServiceUrlProvider serviceUrlProvider;

    /**
     * Delegates with a null service item, so createService asks the portal for a new page instead
     * of reusing an existing item.
     */
    private CreatePageUtils(String sourceWorkspaceName,
                            String targetWorkspaceName,
                            ServiceRequest serviceRequest) throws Exception {
        this(sourceWorkspaceName, targetWorkspaceName, serviceRequest, null);
    }

    private CreatePageUtils(String sourceWorkspaceName,
                            String targetWorkspaceName,
                            ServiceRequest serviceRequest,
                            ServiceItem serviceItem) throws Exception {
        super(sourceWorkspaceName, targetWorkspaceName, serviceRequest, serviceItem, ItemType.PAGE);
        this.cloneWorkbookUtils = new CloneWorkbookUtils(sourceContext, targetContext, serviceItem, ItemType.PAGE);
        this.serviceUrlProvider = sourceContext.serviceUrlProvider;
    }

    /**
     * Entry point that builds a fresh page item; the returned item is handed back before the
     * background snapshots of includeDatasets finish.
     */
    public static ServiceItem createPage(String sourceWorkspaceName,
                                         String targetWorkspaceName,
                                         List<SnapshotDataset> includeDatasets,
                                         ServiceRequest serviceRequest) throws Exception {
        CreatePageUtils snapshotUtils = new CreatePageUtils(sourceWorkspaceName, targetWorkspaceName, serviceRequest);
        return snapshotUtils.createPage(includeDatasets);
    }

    /**
     * Same as the overload above, but the given serviceItem is reused by createService instead of
     * creating a new page item.
     */
    public static ServiceItem createPage(String sourceWorkspaceName,
                                         String targetWorkspaceName,
                                         List<SnapshotDataset> includeDatasets,
                                         ServiceRequest serviceRequest,
                                         ServiceItem serviceItem) throws Exception {
        CreatePageUtils snapshotUtils = new CreatePageUtils(sourceWorkspaceName, targetWorkspaceName, serviceRequest, serviceItem);
        return snapshotUtils.createPage(includeDatasets);
    }


    /**
     * Resolves the layer definition of a simple hosted dataset. A stored service definition is
     * parsed for layer 0. Without one, the definition is fetched from the hosted feature service
     * named in the layer URL. When there is no feature layer or no URL, the result is null, and
     * snapshotHostedSimple treats null as an error.
     */
    private static LayerDefinition getLayerDefinition(HostedDataset.Simple dataset) throws Exception {
        String serviceDefinition = dataset.getServiceDefinition();
        FeatureLayerQuery featureLayer = dataset.getFeatureLayerQuery();
        if (featureLayer != null && featureLayer.url != null) {
            if (serviceDefinition == null) {
                return getLayerDefinitionFromHostedFeatureService(featureLayer.url);
            } else {
                return FeatureServiceHelper.getLayerDefinitionFromJSONProperties(serviceDefinition, 0);
            }
        }
        return null;
    }

    /**
     * Entity counterpart of the method above, with the same order of preference;
     * snapshotHostedMulti skips an entity whose result is null instead of failing.
     */
    private static LayerDefinition getLayerDefinition(Entity entity) throws Exception {
        String serviceDefinition = entity.getServiceDefinition();
        FeatureLayerQuery featureLayer = entity.getFeatureLayer();
        if (featureLayer != null && featureLayer.url != null) {
            if (serviceDefinition == null) {
                return getLayerDefinitionFromHostedFeatureService(featureLayer.url);
            } else {
                return FeatureServiceHelper.getLayerDefinitionFromJSONProperties(serviceDefinition, 0);
            }
        }
        return null;
    }

    /**
     * ServiceUrl splits the layer URL into a service name and a layer id, which
     * FeatureServiceHelper uses to look up the definition.
     */
    private static LayerDefinition getLayerDefinitionFromHostedFeatureService(String featureLayerUrl) throws Exception {
        ServiceUrl serviceUrl = new ServiceUrl(featureLayerUrl);
        return FeatureServiceHelper.getLayerDefinition(serviceUrl.getName(), serviceUrl.getLayer());
    }

    /**
     * Called by the base class when the target item is needed: an item passed to the constructor
     * is reused, otherwise the portal creates a page named after the target workspace.
     */
    @Override
    protected ServiceItem createService(String targetWorkspaceName, Portal portal) {
        if (serviceItem == null) {
            return portal.createPage(targetWorkspaceName);
        } else {
            return serviceItem;
        }
    }

    /**
     * The clones are made synchronously, so they exist in the target workspace before this
     * returns; only the snapshots run later.
     */
    public ServiceItem createPage(List<SnapshotDataset> includeDatasets) throws Exception {
        /* Clone the included datasets into the target workspace */
        targetWorkspace.cloneDatasets(sourceWorkspace.getServiceName(),
                includeDatasets.stream()
                        .map(d -> d.id)
                        .collect(Collectors.toList()),
                ImmutableList.of(ReferenceType.SERVICE),
                true);
        /* Load the cloned datasets so they can be snapshotted and updated */
        includeDatasets.forEach(snapshotDataset -> snapshotDataset.dataset = targetWorkspace.getDataset(snapshotDataset.id, false));
        // The loop runs on the default worker executor while keeping the caller's thread context,
        // so the returned item can be opened while its datasets are still being snapshotted.
        ThreadContext.contextPreservingSubmit(() -> {
            for (SnapshotDataset snapshotDataset : includeDatasets) {
                Dataset dataset = snapshotDataset.dataset;
                // If snapshotDataset throws, the variable still holds the original clone, so that
                // clone is the one marked as failed and written back; the loop then moves on to
                // the next dataset.
                try {
                    dataset = snapshotDataset(dataset, snapshotDataset.queries);
                } catch (Exception e) {
                    dataset.failed(new InsightsException(LogCode.FAILED_TO_SNAPSHOT_DATASET, e));
                } finally {
                    // Errors from clearing required items are swallowed so that progress is still
                    // cleared and the dataset is still saved, whether the snapshot succeeded or
                    // failed.
                    try {
                        dataset.setRequiredItems(null);
                    } catch (Exception ignored) {}
                    dataset.setProgress(null);
                    // Saves the snapshot result, which for remote and ADS datasets is a new hosted
                    // dataset returned by the importer rather than the loaded clone.
                    targetWorkspace.updateDataset(dataset);
                }
            }
        }, Workers.INSTANCE.defaultExecutor);
        return serviceItem;
    }

    /**
     * Chooses a snapshot strategy by dataset state and type, then drops child field references to
     * fields the chosen path pruned. A dataset that matches no branch is returned unchanged, apart
     * from that child field cleanup.
     */
    private Dataset snapshotDataset(Dataset dataset, List<SnapshotDataset.Query> queries) throws Exception {
        // A single query that asks for distinct values switches every path into distinct mode; the
        // reduction goes through StreamUtils.onlyOne.
        Optional<SnapshotDataset.Query> distinctQuery = queries.stream()
                .filter(q -> q.returnDistinctValues)
                .reduce(StreamUtils.onlyOne());
        boolean distinct = distinctQuery.isPresent();

        Dataset snapshot = dataset;
        // Precedence groups this as (STATIC and not distinct) or BDS. A static dataset with a
        // distinct query therefore falls through to the type branches, while a BDS dataset is
        // always cloned whole.
        if (dataset.getState() == Dataset.State.STATIC && !distinct || dataset instanceof BDSDataset) {
            // we can clone this dataset
            cloneWorkbookUtils.cloneDataset(dataset);
        } else if (dataset instanceof HostedDataset) {
            // The hosted and ADS helpers split further into Simple and Multi subtypes and return
            // the dataset unchanged for any other subtype.
            snapshot = snapshotHosted(dataset, queries, distinct);
        } else if (dataset instanceof ADSDataset) {
            snapshot = snapshotADS(dataset, queries, distinct);
        } else if (dataset instanceof RemoteDataset) {
            snapshot = snapshotRemote((RemoteDataset) dataset, queries, distinct);
        }

        // Runs after every branch, because most branches remove fields that other fields may still
        // list as children.
        removeUnusedChildFields(snapshot);

        return snapshot;
    }

    /**
     * Chooses between the multi-entity and single-table hosted paths.
     */
    private Dataset snapshotHosted(Dataset dataset, List<SnapshotDataset.Query> queries, boolean distinct) throws Exception {
        if (dataset instanceof HostedDataset.Multi) {
            return snapshotHostedMulti((HostedDataset.Multi) dataset, queries, distinct);
        } else if (dataset instanceof HostedDataset.Simple) {
            return snapshotHostedSimple((HostedDataset.Simple) dataset, queries, distinct);
        }
        return dataset;
    }

    /**
     * Chooses between the single-table and multi-entity ADS importer paths.
     */
    private Dataset snapshotADS(Dataset dataset, List<SnapshotDataset.Query> queries, boolean distinct) throws Exception {
        if (dataset instanceof ADSDataset.Simple) {
            return snapshotADSSimple((ADSDataset.Simple) dataset, queries, distinct);
        } else if (dataset instanceof ADSDataset.Multi) {
            return snapshotADSMulti((ADSDataset.Multi) dataset, queries, distinct);
        }
        return dataset;
    }

    /**
     * Copies a remote feature layer into a new hosted dataset through RemoteDatasetImporter. A
     * distinct snapshot runs one import with the layer's distinct flag set. Otherwise one import
     * runs per query, each with that query's geometry, and the importer's result after finish is
     * returned.
     */
    private HostedDataset.Simple snapshotRemote(RemoteDataset dataset, List<SnapshotDataset.Query> queries, boolean distinct) throws Exception {
        FeatureLayerQuery featureLayerQuery = dataset.getFeatureLayerQuery();
        // Distinct values are refused for a layer whose query carries statistics.
        if (featureLayerQuery.hasStatistics() && distinct) {
            throw new RuntimeException("cannot use distinct on remote aggregrated layer");
        }
        Collection<Dataset.Field.Simple> fields = dataset.getFields();
        // The key field is captured before any pruning so the non-distinct branch can keep it; it
        // stays null when the dataset has none.
        Dataset.Field.Simple keyField = dataset.hasKeyField() ? dataset.getKeyField() : null;
        if (distinct) {
            featureLayerQuery.distinct = true;
            // In distinct mode only requested fields are kept, without the key field, because the
            // distinct rows carry no per-feature identity.
            fields.removeIf(field -> queries.stream()
                    .noneMatch(query -> {
                        return query.outFields.contains(field.getName());
                    }));
            RemoteDatasetImporter importer = new RemoteDatasetImporter(targetWorkspace,
                    targetContext.serviceUrlProvider,
                    targetContext.relationalDataStoreService,
                    (FeatureServiceServiceAGS) targetContext.featureServiceService,
                    dataset,
                    null,
                    true,
                    false,
                    ExtractType.PageExtract);
            // A distinct snapshot makes a single import call with no geometry filter, whatever
            // number of queries was given.
            importer.go(featureLayerQuery);
            return importer.finish();
        } else {
            // The configured maximum applies unless the layer reports its own positive
            // maxRecordCount. For example, a layer reporting 2000 overrides the setting, while a
            // layer reporting 0 keeps it.
            int maxRecordCount = (int) ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT);
            JsonNode drawingInfo = null;
            String displayField = null;
            try {
                FeatureLayer featureLayerInfo = getFeatureLayerInfo(featureLayerQuery.url);
                if (featureLayerInfo.maxRecordCount > 0) {
                    maxRecordCount = featureLayerInfo.maxRecordCount;
                }
                // Renderer and display field are taken only for layers without statistics;
                // aggregated layers keep both null.
                if (!featureLayerQuery.hasStatistics()) {
                    drawingInfo = featureLayerInfo.drawingInfo;
                    displayField = featureLayerInfo.displayField;
                }
            } catch (Exception ignored) {
                // layer info is optional; fall back to the defaults
            }
            // Fields the renderer or display uses must survive pruning, or the copied layer could
            // not draw or label the same way.
            List<String> extraFields = new ArrayList<>();
            if(displayField != null) {
                extraFields.add(displayField);
            }
            if(drawingInfo != null) {
                // Works on a copy of the renderer JSON. findParent returns the first object
                // anywhere in the tree that has the given key, so only one match per key name is
                // read. For example, a renderer whose first "field1" value is "TYPE" adds TYPE to
                // the kept fields.
                ObjectNode node = (ObjectNode) drawingInfo.deepCopy();
                for (String f : new String[]{"field", "field1", "field2", "field3"}) {
                    ObjectNode fieldNode = node.findParent(f);
                    if(fieldNode != null) {
                        String s = fieldNode.at("/" + f).asText(null);
                        if(s != null && !s.isEmpty()) {
                            extraFields.add(s);
                        }
                    }
                }
            }
            // Keeps the key field, the renderer and display fields, and any field at least one
            // query lists in outFields; all other fields are removed from the dataset's own field
            // collection before the importer reads it.
            fields.removeIf(field -> !field.equals(keyField)
                    && !extraFields.contains(field.getName())
                    && queries.stream()
                    .noneMatch(query -> {
                        return query.outFields.contains(field.getName());
                    }));
            // Unlike the distinct branch, this importer also receives the record count limit, the
            // renderer and the display field, so the hosted result keeps the layer's look.
            RemoteDatasetImporter importer = new RemoteDatasetImporter(targetWorkspace,
                    targetContext.serviceUrlProvider,
                    targetContext.relationalDataStoreService,
                    (FeatureServiceServiceAGS) targetContext.featureServiceService,
                    dataset,
                    null,
                    true,
                    false,
                    ExtractType.PageExtract,
                    maxRecordCount,
                    drawingInfo,
                    displayField);
            // featureLayerQuery is shared and overwritten on each pass, so each import call sees
            // only the current query's geometry.
            for (SnapshotDataset.Query query : queries) {
                featureLayerQuery.geometry = query.geometry;
                importer.go(featureLayerQuery);
            }
            return importer.finish();
        }
    }

    /**
     * Snapshots a single-table hosted dataset inside the target data store and repoints the
     * dataset at the new table. The field collection is pruned, the table reference is swapped,
     * rows are copied, and a fresh feature service definition is built from the old layer's
     * renderer. The dataset object itself is modified and returned.
     */
    private Dataset snapshotHostedSimple(HostedDataset.Simple dataset,
                                         List<SnapshotDataset.Query> queries,
                                         boolean distinct) throws Exception {
        Collection<Dataset.Field.Simple> fields = dataset.getFields();
        Dataset.GeometryField geometryField = null;
        // The geometry field is looked up only when some query has a geometry, so copyTable
        // applies a spatial filter only in that case.
        if(queries.stream().anyMatch(q -> q.geometry != null)) {
            geometryField = Utils.getGeometryField(fields).orElse(null);
        }
        List<Dataset.Field> includeDatasetFields = fields.stream()
                .filter(f -> {
                    return queries.stream()
                            .anyMatch(query -> {
                                return query.outFields.contains(f.getName());
                            });
                })
                .collect(Collectors.toList());
        Dataset.Field.Simple keyField = dataset.getKeyField();
        // Prunes the dataset's own field collection to the key field plus requested fields; the
        // later service definition is built from this pruned set.
        fields.removeIf(field -> !field.equals(keyField)
                && !includeDatasetFields.contains(field));

        String sourceTable = dataset.getTable();
        String targetTable = targetContext.relationalDataStoreService.generateSchemaTableName();

        // The workspace reference moves from the source table to the new table, so the dataset no
        // longer records the shared source table.
        targetWorkspace.deleteReferenceEntries(dataset.getId(), new Reference(sourceTable, ReferenceType.TABLE));
        targetWorkspace.addTableReference(dataset, targetTable);

        // Distinct mode builds a grouped table with its own key handling; otherwise the rows are
        // copied once per query with a row limit and deduplication on the key.
        if (distinct) {
            copyTableDistinct(sourceTable, targetTable, includeDatasetFields, keyField);
        } else {
            copyTable(queries, targetTable, sourceTable, keyField, geometryField, includeDatasetFields);
        }
        dataset.setState(Dataset.State.STATIC);
        dataset.setTimestamp();
        // use the existing feature layer to get the layer properties
        LayerDefinition layerDefinition = getLayerDefinition(dataset);
        if (layerDefinition == null) {
            throw new RuntimeException("layer definition not found");
        }

        // The old display field is kept only if a surviving field has that internal name;
        // otherwise null is passed.
        String displayField = fields.stream().anyMatch(f -> f.getInternalName().equals(layerDefinition.displayField)) ? layerDefinition.displayField : null;
        FeatureService featureService = ((FeatureServiceServiceAGS) targetContext.featureServiceService).createFeatureServiceDefinition(
                dataset,
                dataset.getDefaultLayerId(),
                targetTable,
                keyField,
                fields,
                null,
                layerDefinition.drawingInfo,
                displayField);
        // Both the stored definition and the layer URL are replaced, so later reads resolve to the
        // snapshot table and not to the source.
        dataset.setServiceDefinition(featureService.definition.toString());
        dataset.getFeatureLayerQuery().url = featureService.url;
        return dataset;
    }

    /**
     * Child field lists may name fields that pruning removed, so each list is filtered down to
     * names the dataset still has.
     */
    private static void removeUnusedChildFields(Dataset<? extends Dataset.Field> dataset) {
        for(Dataset.Field field : dataset.getFields()) {
            List<String> childFields = field.getChildFields().stream()
                    .filter(dataset::hasField)
                    .collect(Collectors.toList());
            field.setChildFields(childFields);
        }
    }

    /**
     * Snapshots each entity of a multi-entity hosted dataset into its own new table and rebuilds
     * that entity's feature service. Entities with no requested field, or with no layer
     * definition, are left untouched. Key fields of processed entities are collected across the
     * loop so the final pruning keeps them, and the root table is cleared at the end.
     */
    private Dataset snapshotHostedMulti(HostedDataset.Multi dataset,
                                        List<SnapshotDataset.Query> queries,
                                        boolean distinct) throws Exception {
        Collection<Dataset.Field.Multi> datasetFields = dataset.getFields();
        List<Dataset.Field.Multi> includeDatasetFields = datasetFields.stream()
                .filter(f -> {
                    return queries.stream()
                            .anyMatch(query -> {
                                return query.outFields.contains(f.getName());
                            });
                })
                .collect(Collectors.toList());
        List<Dataset.Field.Multi> keyFields = new ArrayList<>();
        for (Entity entity : dataset.getEntities().values()) {
            List<Dataset.Field.Multi> includeEntityFields = includeDatasetFields.stream()
                    .filter(f -> f.isAssociatedWithEntity(entity.getId()))
                    .collect(Collectors.toList());
            // Entities that contribute no requested field get no table and no new service
            // definition.
            if(!includeEntityFields.isEmpty()) {
                LayerDefinition layerDefinition = getLayerDefinition(entity);
                if (layerDefinition != null) {
                    String sourceTable = layerDefinition.getFullyQualifiedTableName();
                    String targetTable = targetContext.relationalDataStoreService.generateSchemaTableName();
                    targetWorkspace.deleteReferenceEntries(dataset.getId(), new Reference(sourceTable, ReferenceType.TABLE));
                    targetWorkspace.addTableReference(dataset, targetTable);

                    if (includeEntityFields.isEmpty()) continue;

                    // The key field is looked up by the entity's key field name in the dataset's
                    // fields.
                    Dataset.Field.Multi keyField = (Dataset.Field.Multi) dataset.getField(entity.getKeyField());

                    /*
                      For the flat view entity, also include the key fields
                      of all other entities
                     */
                    if(entity.equals(dataset.getFlatViewEntity())) {
                        dataset.getEntities()
                                .values()
                                .stream()
                                .filter(e -> !e.equals(entity))
                                .forEach(e -> {
                                    Dataset.Field.Multi entityKeyField = (Dataset.Field.Multi) dataset.getField(e.getKeyField());
                                    if (!includeEntityFields.contains(entityKeyField)) {
                                        includeEntityFields.add(entityKeyField);
                                    }
                                    if (!keyFields.contains(entityKeyField)) {
                                        keyFields.add(entityKeyField);
                                    }
                                });
                    }
                    // keyFields collects keys across all entities, so pruning after the loop keeps
                    // keys of every processed entity and not only of the last.
                    if (!keyFields.contains(keyField)) {
                        keyFields.add(keyField);
                    }

                    if (distinct) {
                        copyTableDistinct(sourceTable, targetTable, includeEntityFields, keyField);
                    } else {
                        // Only the geometry field that belongs to this entity is used to filter
                        // its rows.
                        Dataset.GeometryField.Multi geometryField = null;
                        if(queries.stream().anyMatch(q -> q.geometry != null)) {
                            geometryField = Utils.getGeometryField(datasetFields, entity).orElse(null);
                        }
                        copyTable(queries, targetTable, sourceTable, keyField, geometryField, includeEntityFields);
                    }
                    // copyTable already adds the key column to the table; the key is added to this
                    // list as well so that the service definition built below describes it.
                    if (!includeEntityFields.contains(keyField)) {
                        includeEntityFields.add(keyField);
                    }

                    // As in the single-table case, the display field survives only if one of this
                    // entity's fields has that internal name.
                    String displayField = includeEntityFields.stream().anyMatch(f -> f.getInternalName().equals(layerDefinition.displayField)) ? layerDefinition.displayField : null;
                    FeatureService featureService = ((FeatureServiceServiceAGS) targetContext.featureServiceService)
                            .createFeatureServiceDefinition(dataset,
                                    entity.getId(),
                                    targetTable,
                                    keyField,
                                    includeEntityFields,
                                    null,
                                    layerDefinition.drawingInfo,
                                    displayField);
                    entity.setServiceDefinition(featureService.definition.toString());
                    entity.getFeatureLayer().url = featureService.url;
                }
            }
        }
        // Runs after all entities are handled, keeping every collected key field and every
        // requested field.
        dataset.getFields().removeIf(field -> !keyFields.contains(field)
                && !includeDatasetFields.contains(field));

        // clear the root table; the data now lives in the per-entity tables
        dataset.setTable(null);
        dataset.setState(Dataset.State.STATIC);
        dataset.setTimestamp();
        return dataset;
    }

    /**
     * Creates the empty target table, appends rows for each query in order, then indexes geometry
     * if a geometry column was copied. With a row limit of 1000 and two queries, each query
     * inserts at most 1000 rows, and rows whose key the first query already inserted are skipped
     * by the second.
     */
    private void copyTable(List<SnapshotDataset.Query> queries,
                           String targetTable,
                           String sourceTable,
                           Dataset.Field keyField,
                           Dataset.GeometryField geometryField,
                           List<? extends Dataset.Field> includeDatasetFields) throws SQLException {

        createTable(sourceTable, targetTable, includeDatasetFields, keyField);
        for(SnapshotDataset.Query query : queries) {
            // A query without geometry yields a null string here, and the row copy then falls back
            // to an unfiltered SELECT with only the row limit.
            String geometryJSON = Utils.jsonNodeToString(query.geometry);
            copyTable(sourceTable, targetTable, includeDatasetFields, keyField, geometryField, geometryJSON);
        }
        createSpatialIndexOpt(targetTable, includeDatasetFields);
    }

    /**
     * Creates an empty copy of the selected columns, with their types, from the source table, then
     * makes the key a primary key. Both statements run as one batch on one connection.
     */
    private void createTable(String sourceTable,
                             String targetTable,
                             List<? extends Dataset.Field> includeFields,
                             Dataset.Field keyField) throws SQLException {
        // The key column is always appended, and distinct() drops it when it is already among the
        // included fields, so it appears once either way.
        String fields = Stream.concat(includeFields.stream(), Stream.of(keyField))
                        .distinct()
                        .map(Dataset.Field::getInternalName)
                        .map(SQLUtils::escapeIdentifier)
                        .collect(Collectors.joining(","));
        // WHERE 1=0 selects no rows, so only the column definitions of the source table are
        // copied.
        String sql = String.format("CREATE TABLE %s AS SELECT %s FROM %s WHERE 1=0;",
                SQLUtils.escapeIdentifier(targetTable),
                fields,
                SQLUtils.escapeIdentifier(sourceTable));
        sql += String.format("ALTER TABLE %s ADD PRIMARY KEY (%s);",
                SQLUtils.escapeIdentifier(targetTable),
                SQLUtils.escapeIdentifier(keyField.getInternalName()));
        try(AGSConnection connection = targetContext.relationalDataStoreService.getConnection();
            Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Builds a GiST index only when the copied fields include a geometry field, then runs
     * vacuumAnalyze on the table.
     */
    private void createSpatialIndexOpt(String targetTable, List<? extends Dataset.Field> includeFields) throws SQLException {
        Dataset.GeometryField includedGeometryField = Utils.getGeometryField(includeFields).orElse(null);
        if(includedGeometryField != null) {
            String sql = String.format("CREATE INDEX ON %s USING GIST(%s);",
                    SQLUtils.escapeIdentifier(targetTable),
                    SQLUtils.escapeIdentifier(includedGeometryField.getInternalName()));
            try(AGSConnection connection = targetContext.relationalDataStoreService.getConnection();
                Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
                // Runs after the index exists, so the table statistics reflect the copied rows and
                // the new index.
                targetContext.relationalDataStoreService.vacuumAnalyze(targetTable);
            }
        }
    }

    /**
     * Appends at most MAX_DISPLAY_FEATURES rows from the source, filtered by intersection with the
     * query geometry when both a geometry and a geometry field exist. Rows whose key is null, or
     * whose key the target already holds, are skipped, which is what makes repeated calls for
     * several queries add no duplicate keys.
     */
    private void copyTable(String sourceTable,
                           String targetTable,
                           List<? extends Dataset.Field> includeFields,
                           Dataset.Field keyField,
                           Dataset.GeometryField geometryField,
                           String geometryJSON) throws SQLException {

        int nrOfRowsToCopy = (int) ConfigManager.getSetting(Settings.MAX_DISPLAY_FEATURES);
        Utils.WKBGeometry wkbGeometry = null;
        String from;
        if(geometryJSON != null && geometryField != null) {
            // The query geometry is converted to WKB in the spatial reference of the geometry
            // field's extent, and its SRID is written into the SQL text.
            wkbGeometry = Utils.toWkb(geometryJSON, geometryField.getExtent().getSpatialReference());
            if (wkbGeometry == null) {
                throw new RuntimeException("invalid geometry");
            }
            // The row limit is turned into a string first, because MessageFormat would otherwise
            // format a number with locale grouping; for example, 10000 could become "10,000" and
            // break the SQL.
            from = MessageFormat.format("SELECT * FROM {0} WHERE {1} LIMIT {2}",
                    SQLUtils.escapeIdentifier(sourceTable),
                    String.format("SDE.ST_Intersects(%s, SDE.ST_GeomFromWKB(?, %d))",
                                SQLUtils.escapeIdentifier(geometryField.getInternalName()),
                                wkbGeometry.getSrid()),
                    Integer.toString(nrOfRowsToCopy));
        } else {
            from = String.format("SELECT * FROM %s LIMIT %d",
                    SQLUtils.escapeIdentifier(sourceTable),
                    nrOfRowsToCopy);
        }
        String fields = Stream.concat(includeFields.stream(), Stream.of(keyField))
                .distinct()
                .map(Dataset.Field::getInternalName)
                .map(SQLUtils::escapeIdentifier)
                .collect(Collectors.joining(","));
        // {0} and {3} each appear twice, so the target table and key column are reused in the NOT
        // EXISTS check against rows already inserted.
        String sql = MessageFormat.format(
                "INSERT INTO {0} SELECT {1} FROM ({2}) t WHERE NOT EXISTS (SELECT * FROM {0} WHERE {3}=t.{3}) AND {3} IS NOT NULL;",
                SQLUtils.escapeIdentifier(targetTable),
                fields,
                from,
                SQLUtils.escapeIdentifier(keyField.getInternalName()));
        try (AGSConnection connection = targetContext.relationalDataStoreService.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The only placeholder is the WKB parameter, which exists only in the spatial form of
            // the subquery.
            if (wkbGeometry != null) {
                stmt.setBytes(1, wkbGeometry.getBytes());
            }
            stmt.execute();
        }
    }

    /**
     * Builds the target table from the distinct combinations of the included fields, with GROUP BY
     * used as DISTINCT, then indexes every column. A key column that is not among those fields is
     * made with row_number() over an unspecified order, so the key values say nothing about source
     * rows.
     */
    private void copyTableDistinct(String sourceTable,
                                   String targetTable,
                                   List<? extends Dataset.Field> includeFields,
                                   Dataset.Field keyField) throws SQLException {

        String distinctFields = includeFields.stream()
                .map(Dataset.Field::getInternalName)
                .map(SQLUtils::escapeIdentifier)
                .collect(Collectors.joining(","));
        StringBuilder sql;
        // When the key is itself one of the grouped fields, its values already distinguish the
        // rows and no synthetic key column is needed.
        if(includeFields.contains(keyField)) {
            sql = new StringBuilder(String.format("CREATE TABLE %s AS SELECT %s FROM %s GROUP BY %s;",
                            SQLUtils.escapeIdentifier(targetTable),
                            distinctFields,
                            SQLUtils.escapeIdentifier(sourceTable),
                            distinctFields));
        } else {
            // For example, grouping by a status column with values open and closed produces two
            // rows with generated keys 1 and 2 in the key column.
            sql = new StringBuilder(String.format("CREATE TABLE %s AS SELECT row_number() over() as %s, %s FROM %s GROUP BY %s;",
                    SQLUtils.escapeIdentifier(targetTable),
                    SQLUtils.escapeIdentifier(keyField.getInternalName()),
                    distinctFields,
                    SQLUtils.escapeIdentifier(sourceTable),
                    distinctFields));
            // The synthetic key gets a plain index here, and no primary key constraint is added.
            sql.append(String.format("CREATE INDEX ON %s(%s);",
                    SQLUtils.escapeIdentifier(targetTable),
                    SQLUtils.escapeIdentifier(keyField.getInternalName())));
        }
        for(Dataset.Field field : includeFields) {
            sql.append(String.format("CREATE INDEX ON %s(%s);",
                    SQLUtils.escapeIdentifier(targetTable),
                    SQLUtils.escapeIdentifier(field.getInternalName())));
        }
        // All CREATE statements are sent as one batch on one connection, and statistics are
        // refreshed once after the indexes exist.
        try (AGSConnection connection = targetContext.relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql.toString());
            targetContext.relationalDataStoreService.vacuumAnalyze(targetTable);
        }
    }

    /**
     * Resolves the layer URL through the source workspace's URL provider and fetches the layer's
     * info, such as maxRecordCount, drawingInfo and displayField.
     */
    private FeatureLayer getFeatureLayerInfo(String featureLayerUrl) {
        return new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerUrl)).getInfo();
    }

    /**
     * Imports an ADS simple dataset into a hosted simple dataset through ADSSimpleDatasetImporter.
     * One import runs per query, each with that query's geometry, and the key field is set on the
     * result only after finish. With distinct values the key becomes the requested field list, for
     * example outFields [a, b] gives "a,b".
     */
    private Dataset snapshotADSSimple(ADSDataset.Simple dataset,
                                      List<SnapshotDataset.Query> queries,
                                      boolean distinct) throws Exception {
        String keyFields = dataset.getAdsKeyField();
        // The analytic dataset passed to the importer keeps the fields that any query requests;
        // the first query decides the key handling, so an empty query list fails here with an
        // index error.
        AnalyticDataset ads = getADSfromQuery(dataset, keyFields, queries);
        // !distinct is passed to the importer, so the import mode follows whether a distinct query
        // was found.
        ADSSimpleDatasetImporter importer = new ADSSimpleDatasetImporter(targetWorkspace,
                targetContext.relationalDataStoreService,
                (FeatureServiceServiceAGS) targetContext.featureServiceService,
                targetContext.serviceUrlProvider,
                ads,
                dataset.getId(),
                null,
                dataset.getTimestamp(),
                !distinct,
                ExtractType.PageExtract);
        HostedDataset.Simple hosted = importer.getResultDataset();

        for (int i = 0; i < queries.size(); i++) {
            SnapshotDataset.Query query = queries.get(i);

            // Adds every ADS key field to the query's outFields list in place, so the caller's
            // query objects keep the added names afterwards.
            if (keyFields != null && !query.returnDistinctValues) {
                for (String keyField : keyFields.split(",")) {
                    if (!query.outFields.contains(keyField)) {
                        //noinspection unchecked
                        query.outFields.add(keyField);
                    }
                }
            } else if (query.returnDistinctValues) {
                keyFields = (String) query.outFields.stream().collect(Collectors.joining(","));
            }

            // This prunes the dataset's field collection to the fields that any query requests.
            dataset.getFields().removeIf(field -> queries.stream()
                    .noneMatch(q -> q.outFields.contains(field.getName())));
            // The dataset's feature layer query is shared across passes, and only its geometry
            // changes between import calls.
            FeatureLayerQuery flq = dataset.getFeatureLayerQuery();
            flq.geometry = query.geometry;
            importer.go(flq);
        }
        importer.finish();
        hosted.setKeyField(keyFields);
        return hosted;
    }

    /**
     * Builds the analytic dataset handed to the ADS importer from a clone, so the source dataset's
     * analytic definition is not changed. With distinct values the unique id fields are cleared.
     * The ADS fields are pruned to those any query requests, and the geometry field is dropped if
     * pruning removed its column.
     */
    private static AnalyticDataset getADSfromQuery(ADSDataset dataset,
                                                   String keyFields,
                                                   List<SnapshotDataset.Query> queries) throws IOException {
        SnapshotDataset.Query query = queries.get(0);

        AnalyticDataset analyticDataset = ADSConfigManager.cloneAnalyticDataset(dataset.getAnalyticDataset());

        if (query.returnDistinctValues) {
            analyticDataset.uniqueIdFields = new ArrayList<>();
        }

        // Only the first query receives the key field names here; snapshotADSSimple adds them to
        // each query inside its own loop.
        if (keyFields != null && !query.returnDistinctValues) {
            for (String keyField : keyFields.split(",")) {
                if (!query.outFields.contains(keyField)) {
                    //noinspection unchecked
                    query.outFields.add(keyField);
                }
            }
        }
        analyticDataset.fields.removeIf(field -> queries.stream().noneMatch(q -> q.outFields.contains(field.name)));
        if(analyticDataset.geometryField != null) {
            // A geometry field whose column was pruned is cleared, so the importer does not look
            // for a column that is no longer there.
            if(!analyticDataset.fields.stream().anyMatch(f -> f.name.equals(analyticDataset.geometryField.name))) {
                analyticDataset.geometryField = null;
            }
        }
        return analyticDataset;
    }

    /**
     * Imports an ADS multi dataset through ADSMultiDatasetImporter using entity "e0"'s feature
     * layer. The dataset's own analytic definition is changed in place, with no clone, before the
     * import. The key field names are then stamped on every entity of a multi result, or on a
     * simple result, after finish.
     */
    private Dataset snapshotADSMulti(ADSDataset.Multi dataset,
                                     List<SnapshotDataset.Query> queries,
                                     boolean distinct) throws Exception {
        if (queries.size() > 1) {
            // only a single query is supported here
            throw new RuntimeException("Error: this dataset doesn't support multiple queries");
        }
        SnapshotDataset.Query query = queries.get(0);
        // The starting key is the ADS key field of entity "e0"; a distinct query replaces it with
        // the joined outFields below.
        String keyFields = dataset.getAdsKeyField("e0");

        AnalyticDataset ads = dataset.getAnalyticDataset();
        // Unique id fields are added to the query's outFields in place, so pruning below keeps
        // them.
        if (ads.uniqueIdFields != null && !query.returnDistinctValues) {
            for (String keyField : ads.uniqueIdFields) {
                if (!query.outFields.contains(keyField)) {
                    //noinspection unchecked
                    query.outFields.add(keyField);
                }
            }
        } else if (query.returnDistinctValues) {
            keyFields = (String) query.outFields.stream().collect(Collectors.joining(","));
        }
        if (query.returnDistinctValues) {
            // Distinct rows have no per-row identity, so the unique id fields are cleared before
            // the importer reads the analytic dataset.
            ads.uniqueIdFields = new ArrayList<>();
        }
        // The dataset fields and the analytic dataset's fields are both pruned to the single
        // query's outFields, so the two stay in step for the importer.
        dataset.getFields().removeIf(field -> !query.outFields.contains(field.getName()));
        Collection<AnalyticDataset.Field> adsFields = dataset.getAnalyticDataset().fields;
        adsFields.removeIf(field -> !query.outFields.contains(field.name));
        ADSMultiDatasetImporter importer = new ADSMultiDatasetImporter(targetWorkspace,
                targetContext.relationalDataStoreService,
                (FeatureServiceServiceAGS) targetContext.featureServiceService,
                targetContext.portal,
                targetContext.serviceUrlProvider,
                dataset.getId(),
                dataset,
                null,
                ExtractType.PageExtract);
        importer.go(dataset.getEntity("e0").getFeatureLayer());
        HostedDataset hostedDataset = importer.finish();
        // The importer can return either hosted subtype, and the key field is set through the API
        // of whichever subtype comes back.
        if (hostedDataset instanceof HostedDataset.Multi) {
            for (Entity e : ((HostedDataset.Multi) hostedDataset).getEntities().values()) {
                e.setKeyField(keyFields);
            }
        } else {
            ((HostedDataset.Simple) hostedDataset).setKeyField(keyFields);
        }
        return hostedDataset;
    }
}
