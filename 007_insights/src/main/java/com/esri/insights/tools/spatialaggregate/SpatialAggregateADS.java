/*
 * Builds a spatial aggregate of an input dataset over a polygon dataset in three chained steps.
 * First, an inner join attaches input rows to the polygons they intersect. Next, an aggregate
 * groups the joined rows by the polygon's non-geometry fields. Last, a caching step produces the
 * output dataset. Each step writes to a fresh id from workspace.insertDataset. Statistics entries
 * in params are rewritten in place during the join setup, so the aggregate and caching steps see
 * the renamed input fields. When caching is unsupported, the aggregated rows are copied into a
 * feature set dataset instead.
 */
package com.esri.insights.tools.spatialaggregate;

import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolADS;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SpatialAggregateADS extends ADSTool<SpatialAggregateParameters> {
    /**
     * The dataset joined onto the polygons. Any of its field names that clash with polygon fields
     * are renamed in the join.
     */
    private final ADSDataset<? extends Dataset.Field> dataset;
    private final ADSDataset<? extends Dataset.Field> polygonDataset;
    private final Context context;

    public SpatialAggregateADS(SpatialAggregateParameters parameters, Context context,
                               ADSDataset<? extends Dataset.Field> dataset, ADSDataset<? extends Dataset.Field> polygonDataset,
                               boolean persist) {
        super(parameters, context);
        this.dataset = dataset;
        this.polygonDataset = polygonDataset;
        this.context = context;
    }

    /**
     * Renames each name in fieldNames that also exists in dataset to a name unique within
     * allFields. Names absent from dataset get no rename entry. Each new name is appended to
     * allFields, so two clashing fields cannot receive the same new name. This call mutates the
     * caller's list.
     */
    private static List<JoinParameters.FieldRename> getFieldRename(Dataset dataset, List<String> allFields,
                                                                   List<String> fieldNames) {
        List<JoinParameters.FieldRename> renameList = new ArrayList<>();
        for (String fieldName : fieldNames) {
            if (dataset.hasField(fieldName)) {
                String newName = Utils.getUniqueNameFor(fieldName, allFields, Utils.Suffixer.EMPTY);
                renameList.add(new JoinParameters.FieldRename(fieldName, newName));
                allFields.add(newName);
            }
        }
        return renameList;
    }

    /**
     * The join output is the only input to the aggregate, so the two calls must run in this order.
     */
    protected Dataset execute(String outDataset) {
        Dataset joined = executeJoin();
        return executeAggregate(outDataset, joined);
    }

    private Dataset executeJoin() {
        String joinId = workspace.insertDataset();
        // The polygon dataset is the join's base, and the input dataset is its single joined
        // dataset.
        return new JoinToolADS(getJoinParameters(), context, polygonDataset, Collections.singletonList(dataset)).run(joinId);
    }

    private JoinParameters getJoinParameters() {
        // The join is INNER on polygon geometry INTERSECTS input geometry. Polygons with no
        // intersecting input row drop out, and an input row intersecting two polygons appears
        // under each of them.
        JoinParameters.Join join = new JoinParameters.Join(dataset.getId(), JoinParameters.JoinType.INNER,
                Collections.singletonList(new JoinParameters.JoinField(params.polygonGeometry,
                        params.geometry, JoinParameters.JoinOperator.INTERSECTS)),
                new ArrayList<>());
        List<String> datasetFieldNames = dataset.getFieldNames();
        List<String> polygonFieldNames = polygonDataset.getFieldNames();
        List<String> allFields = new ArrayList<>();
        allFields.addAll(datasetFieldNames);
        allFields.addAll(polygonFieldNames);
        // The rename list covers only input fields whose names also occur in the polygon dataset.
        // Polygon field names stay untouched, which the later group-by on polygon field names
        // depends on.
        join.renameFields = getFieldRename(polygonDataset, allFields, datasetFieldNames);
        // Points each statistic at the renamed column when its field was renamed. For example, a
        // statistic on a clashing input field "X" would now read the rename's outField.
        if (params.statistics != null) {
            params.statistics.forEach(s -> join.renameFields
                    .stream()
                    .filter(fieldRename -> fieldRename.field.equals(s.field))
                    .findFirst()
                    .ifPresent(fieldRename -> s.field = fieldRename.outField));
        }
        return new JoinParameters(polygonDataset.getId(), Collections.singletonList(join), false);
    }

    private Dataset executeAggregate(String outDataset, Dataset joinDataset) {
        AggregateParameters aggregateParameters = new AggregateParameters();
        aggregateParameters.dataset = joinDataset.getId();
        aggregateParameters.statistics = params.statistics;
        aggregateParameters.outFields = polygonDataset.getFieldNames();
        List<String> groupByField = new ArrayList<>();
        AnalyticDataset ads = polygonDataset.getAnalyticDataset();
        // Looks up the polygon geometry among the polygon dataset's catalog fields by
        // params.polygonGeometry. The lookup throws if that name is absent.
        AnalyticDataset.CatalogField geoField = ADSConfigManager.getCatalogFields(ads.fields)
                .filter(f -> f.name.equals(params.polygonGeometry)).findFirst()
                .orElseThrow(() -> new RuntimeException("Field not found"));
        // get other fields
        groupByField.addAll(ads.fields
                .stream()
                .filter(f -> f.geometryType == null)
                .map(f -> f.name)
                .collect(Collectors.toList()));
        aggregateParameters.outFields = Lists.newArrayList(geoField.name);

        aggregateParameters.groupBy = groupByField;
        // The cast assumes the join tool returned an ADSDataset.
        return executeADSAggregateAndCopy(outDataset, (ADSDataset) joinDataset, aggregateParameters);
    }

    private Dataset executeADSAggregateAndCopy(String outDataset, ADSDataset joinDataset,
                                               AggregateParameters aggregateParameters) {
        AggregateToolADS aggregateToolADS = new AggregateToolADS(aggregateParameters, context, joinDataset);
        String aggregateDatasetId = workspace.insertDataset();
        Dataset aggregated = aggregateToolADS.run(aggregateDatasetId);
        return cacheAggregatedDataset(outDataset, (ADSDataset) aggregated);
    }

    /**
     * Prepares a copy of the aggregated dataset's analytic description for caching. It returns the
     * joined-back cached result when caching is supported, else a feature set copy of all
     * aggregated rows.
     */
    private Dataset cacheAggregatedDataset(String outDataset, ADSDataset dataset) {
        ADSDataset<Dataset.Field.Simple> aggregatedDataset = dataset;

        AnalyticDataset inAds = aggregatedDataset.getAnalyticDataset();
        // The geometry field name is taken before cloning, because the clone's geometryField is
        // cleared below but the name is needed for the join back.
        AnalyticDataset.CatalogField geometryField =
                (AnalyticDataset.CatalogField) inAds.getField(inAds.geometryField.name);
        // Cloned ADS is modified to setup caching
        AnalyticDataset datasetForCaching = ADSConfigManager.cloneAnalyticDataset(inAds);
        // Keeps three kinds of field: catalog fields whose source is a key field of the geometry
        // field, fields named as outField by exactly one statistic, and OID fields. If two
        // statistics share an outField, the count is 2 and that field is dropped.
        datasetForCaching.fields = datasetForCaching.fields
                .stream()
                .filter(f ->
                        (f instanceof AnalyticDataset.CatalogField
                                && datasetForCaching.geometryField.keyFields.contains(((AnalyticDataset.CatalogField) f).getSource()))
                                || (params.statistics != null && params.statistics.stream().filter(stat -> f.name.equals(stat.outField)).count() == 1)
                                || ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeOID.name()))
                .collect(Collectors.toList());
        // the cached dataset carries no geometry field
        datasetForCaching.geometryField = null;

        String cachedAggregatedDatasetId = workspace.insertDataset();
        // Required items and usage ids are merged from both source datasets, and outDataset is
        // passed as the single output name.
        ADSCacheUtil.CacheResult cacheResult = ADSCacheUtil.cacheDataset(cachedAggregatedDatasetId,
                context, datasetForCaching, Utils.mergeLists(this.dataset.getRequiredItems(),
                        polygonDataset.getRequiredItems()),
                Utils.mergeLists(this.dataset.getUsageIds(), polygonDataset.getUsageIds()), new Prefix("SpAggr"),
                new String[]{outDataset});
        if (cacheResult.isSupported()) {
            return postCacheConfig(outDataset, datasetForCaching, cacheResult.getDataset(),
                    geometryField.name, aggregatedDataset);
        }
        // Cache is not supported, so rows are copied to a feature set dataset
        TransferingQueue<FeatureLayer.Feature> features = aggregatedDataset.extract(new ExtractOptions(ExtractType.ToolExtract,
                inAds.fields.stream().map(f -> f.name).collect(Collectors.toList())));
        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, aggregatedDataset.getName(),
                features.toList(), workspace);

        // Copies the aggregated schema onto the feature set. Geometry fields also carry their
        // geometry type and extent, which the plain overload does not take.
        aggregatedDataset.getFields().forEach(field -> {
            if (field.getType().equals(esriFieldType.esriFieldTypeGeometry))
                featureSetDataset.addField(field.getName(), field.getAlias(),
                        ((Dataset.GeometryField) field).getGeometryType(), ((Dataset.GeometryField) field).getExtent());
            else
                featureSetDataset.addField(field.getName(), field.getAlias(), field.getType());
        });
        return featureSetDataset;
    }

    /**
     * Finishes a supported cache. It collects the cached statistic output fields and registers
     * each managed entity of the aggregated dataset as an ADS reference of outDataset. It then
     * joins the cached statistics back to the polygon dataset on the cache's unique id fields.
     */
    private Dataset postCacheConfig(String outDataset, AnalyticDataset datasetForCaching, ADSDataset cachedDataset,
                                    String geoField, ADSDataset<Dataset.Field.Simple> aggregatedDataset) {
        // With no statistics, the list is empty and the join back adds no statistic fields.
        List<AnalyticDataset.Field> fieldsToAdd = params.statistics == null ? new ArrayList<>() : params.statistics.stream()
                .map(stat -> cachedDataset.getAnalyticDataset().getField(stat.outField))
                .collect(Collectors.toList());
        for (String entity : aggregatedDataset.getManagedEntities()) {
            workspace.addReference(outDataset, new Reference(entity, ReferenceType.ADS));
        }
        return ADSCacheUtil.joinToCachedDataset(polygonDataset, cachedDataset, outDataset, fieldsToAdd,
                datasetForCaching.uniqueIdFields, geoField, context);
    }
}
