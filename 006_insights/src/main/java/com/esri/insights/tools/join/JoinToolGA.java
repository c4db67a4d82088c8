/*
 * Joins two datasets one-to-one through a GeoAnalytics JoinFeatures service and turns the service
 * output into a BDSDataset.Joined. Only a LEFT join is accepted, and only the first join and its
 * first field pair are used; the right dataset becomes the GA target and the left dataset the join
 * layer. submit sets the shared statistics list and attribute relationship.
 * updateParameterFieldNames may rewrite them, and getResultFields and checkJoinQuality read them,
 * so submit has to run first. finish adds the result fields, splits them into entities, records
 * and hides the service item, and attaches a warning when fewer rows are counted in the output
 * than the join dataset holds.
 */
package com.esri.insights.tools.join;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureLayer;
import com.esri.insights.LayerDefinition;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerAdmin;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.GAContext;
import com.esri.insights.client.geoanalytics.JoinFeatures;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.GAUtils;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class JoinToolGA extends GAServiceTool<JoinParameters> {

    private final SimpleDataset targetDataset;
    private final Dataset.Field targetField;
    private final SimpleDataset joinDataset;
    private final Dataset.Field joinField;
    private final JoinParameters.Join join;
    private final String joinCondition;
    /**
     * Built in submit as target.<field> = join.<field>, and rewritten by updateParameterFieldNames
     * for hosted datasets.
     */
    private String attributeRelationship;
    /**
     * Null until submit runs; afterwards it holds the aggregations requested over the join
     * dataset's fields.
     */
    private List<Statistic> statistics;

    /**
     * Example: target field id and join field pid give target.id = join.pid.
     */
    private static final String GA_ATTR_REL_FORMAT = "target.%s = join.%s";

    public JoinToolGA(JoinParameters parameters,
                      ArcGISServerRelationalDataStoreContext context,
                      SimpleDataset leftDataset,
                      SimpleDataset rightDataset,
                      String joinCondition) {
        super(parameters, context);
        // Only the first join entry is used; any further entries in parameters.join are ignored.
        this.join = parameters.join.get(0);

        // Any type other than LEFT is rejected before any dataset or field is resolved.
        if(join.type != JoinParameters.JoinType.LEFT) {
            throw new InsightsException(LogCode.GA_JOIN_UNSUPPORTED);
        }
        // The roles are swapped here: the right dataset becomes the GA target, and the left
        // dataset becomes the join layer.
        this.targetDataset = rightDataset;
        this.joinDataset = leftDataset;
        this.joinCondition = joinCondition;

        // Only the first field pair is used; joinOn.right names a target field and joinOn.left
        // names a join field.
        JoinParameters.JoinField joinOn = join.fields.get(0);

        this.targetField = targetDataset.getField(joinOn.right);
        this.joinField = joinDataset.getField(joinOn.left);
    }


    @Override
    protected ServiceItem submit(String outDataset) {
        // service url constructed from portal properties
        ServiceEndPoint serviceUrlGA = serviceUrlProvider.constructUrl(portal.getGeoAnalyticsUrl(serviceUrlProvider).orElseThrow(() -> new InsightsException(LogCode.GEO_ANALYTICS_UNAVAILABLE)) + "/JoinFeatures");
        // Statistics are built from the join dataset's fields, and the relationship uses the plain
        // field names; updateParameterFieldNames may later replace both with hosted names.
        statistics = getStatistics(joinDataset);
        attributeRelationship = String.format(GA_ATTR_REL_FORMAT, targetField.getName(), joinField.getName());

        GPService.GPFeatureRecordSetLayer targetLayer = createInputLayer(targetDataset, null);
        GPService.GPFeatureRecordSetLayer joinLayer = createInputLayer(joinDataset, null);

        JoinFeatures service = new JoinFeatures(serviceUrlGA, portal, workspace, featureServiceService, GAContext.DataStore.spatiotemporal);

        return service.submit(outDataset, targetLayer, joinLayer, "JoinOneToOne", null, attributeRelationship, statistics, join.extent, joinCondition);
    }

    /**
     * Called with the join dataset, despite the parameter name. Each numeric field gets avg,
     * count, sum, min, max, stddev and var, each string field gets count and any, and other types
     * get nothing, so one numeric field plus one string field yields 9 entries.
     */
    private static List<Statistic> getStatistics(SimpleDataset targetDataset) {
        List<Dataset.Field> fieldNames = targetDataset.getFields().stream().map(Dataset.Field.class::cast).collect(Collectors.toList());
        List<Statistic> statistics = new ArrayList<>();

        fieldNames.forEach(field -> {
            String name = field.getName();
            if(field.getType().isNumeric()) {
                statistics.add(new Statistic(esriStatisticType.avg, name, GAUtils.getStatisticOutName(name, esriStatisticType.avg)));
                statistics.add(new Statistic(esriStatisticType.count, name, GAUtils.getStatisticOutName(name, esriStatisticType.count)));
                statistics.add(new Statistic(esriStatisticType.sum, name, GAUtils.getStatisticOutName(name, esriStatisticType.sum)));
                statistics.add(new Statistic(esriStatisticType.min, name, GAUtils.getStatisticOutName(name, esriStatisticType.min)));
                statistics.add(new Statistic(esriStatisticType.max, name, GAUtils.getStatisticOutName(name, esriStatisticType.max)));
                statistics.add(new Statistic(esriStatisticType.stddev, name, GAUtils.getStatisticOutName(name, esriStatisticType.stddev)));
                statistics.add(new Statistic(esriStatisticType.var, name, GAUtils.getStatisticOutName(name, esriStatisticType.var)));
            } else if(field.getType() == esriFieldType.esriFieldTypeString) {
                statistics.add(new Statistic(esriStatisticType.count, name, GAUtils.getStatisticOutName(name, esriStatisticType.count)));
                statistics.add(new Statistic(esriStatisticType.any, name, GAUtils.getStatisticOutName(name, esriStatisticType.any)));
            }
        });

        return statistics;
    }

    /**
     * getResultDatasetClass here returns BDSDataset.Joined.class, so the superclass path runs only
     * if a subclass overrides that method.
     */
    protected Dataset finish(String outDataset, ServiceItem featureServiceItem, boolean createLayer) {

        Class resultDatasetClass = getResultDatasetClass();

        if(resultDatasetClass == BDSDataset.Joined.class) {
            return createBDSJoinedResultDataset(outDataset, featureServiceItem);
        }
        return super.finish(outDataset, featureServiceItem, createLayer);
    }

    private Dataset createBDSJoinedResultDataset(String outDataset, ServiceItem featureServiceItem) {

        // The layer definition is read through a signed URL, and a missing URL ends the step with
        // a RuntimeException.
        FeatureLayerAdmin featureLayer = new FeatureLayerAdmin(serviceUrlProvider.constructSignedUrl(featureServiceItem.url, ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS).orElseThrow(()-> new RuntimeException("can't get signed url for " + featureServiceItem.url)));
        Optional<LayerDefinition> layerDefinitionOpt = featureLayer.getLayerDefinitionOpt(false);

        // An absent layer definition aborts with a RuntimeException instead of producing a partial
        // dataset.
        if(layerDefinitionOpt.isPresent()) {

            BDSDataset.Joined bdsDataset =
                AGSDatasetFactory.createBDSJoinedDataset(
                        outDataset,
                        getResultDatasetName(),
                        params,
                        targetDataset,
                        targetField,
                        joinDataset,
                        join,
                        workspace
                );

            LayerDefinition layerDefinition = layerDefinitionOpt.get();

            // Fields must be added before entities are set, because entity association looks each
            // field up by name in the new dataset.
            addFields(layerDefinition, bdsDataset);
            setBDSJoinedEntities(bdsDataset);

            FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(featureServiceItem.url);
            // The dataset keeps a query against the service item URL, and checkJoinQuality uses
            // that same query to count output rows.
            bdsDataset.setGaFeatureLayerQuery(featureLayerQuery);

            workspace.addFeatureServiceItemReference(bdsDataset.getId(), featureServiceItem.itemId); // add item reference to the workspace

            // move the item for the GA result
            portal.moveItem(featureServiceItem.itemId, workspace.getResultsFolder());
            portal.addTags(featureServiceItem.itemId, new String[]{"InsightsResultHidden"});

            return checkJoinQuality(featureLayerQuery, bdsDataset, featureServiceItem);
        } else {
            throw new RuntimeException("unable to create the BDSJoined dataset from the gp service layer");
        }
    }

    /**
     * Compares the join dataset's feature count with a count taken from the GA output; setWarning
     * decides whether to attach a warning, and the dataset is returned either way.
     */
    private Dataset checkJoinQuality(FeatureLayerQuery featureLayerQuery, BDSDataset.Joined bdsDataset, ServiceItem featureServiceItem) {

        Integer leftCount;
        Integer rightCount;

        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(featureLayerQuery.url));

        // With no statistics, the output row count is used directly as the matched count.
        if(statistics.isEmpty()) {
            leftCount = joinDataset.getFeatureCount();
            rightCount = featureLayerClient.getCountFeatures(featureLayerQuery.where, featureLayerQuery.time, null);
            setWarning(leftCount, rightCount, bdsDataset);

        } else {
            FeatureLayerQuery queryCount = new FeatureLayerQuery(featureServiceItem.url);
            // The count statistic of the join key field is summed over all output rows; its out
            // name is derived twice through GAUtils, first as count on the key name and then as
            // sum on that result.
            String fieldName = GAUtils.getStatisticOutName(joinDataset.getKeyField().getName(), esriStatisticType.count);
            String outName = GAUtils.getStatisticOutName(fieldName, esriStatisticType.sum);
            queryCount.outStatistics = Collections.singletonList(new FeatureLayer.Statistic(esriStatisticType.sum, fieldName, outName));
            leftCount = joinDataset.getFeatureCount();

            FeatureLayerClient.QueryResponse queryResponse = featureLayerClient.fetch(queryCount.getQuery());

            // Only the first feature of the statistics response is read; its value is parsed as a
            // double from its text and then truncated, so 90.0 gives 90.
            rightCount = Double.valueOf(queryResponse.features.get(0).attributes.get(outName).toString()).intValue();
            setWarning(leftCount, rightCount, bdsDataset);
        }

        return bdsDataset;
    }

    /**
     * Warns only when the join dataset has strictly more features than were counted: 100 against
     * 90 records 100 and a shortfall of 10. Both counts are unboxed, so neither may be null.
     */
    private static void setWarning(Integer leftCount, Integer rightCount, BDSDataset.Joined bdsDataset) {
        if(leftCount > rightCount) {
            bdsDataset.warning(
                new Dataset.ResultsWarning(LogCode.JOIN_WARNING.getCode(), LogCode.JOIN_WARNING.toMessage(),
                        leftCount, leftCount-rightCount
                ));
        }
    }

    private void setBDSJoinedEntities(BDSDataset.Joined bdsDataset) {

        // Clearing every existing association first means only the associations made below remain.
        bdsDataset.getFields().forEach(Dataset.Field.Multi::disAssociateAllEntities);

        // map of <orig field name, rename> used to build the entity structure
        Map<String, JoinParameters.FieldRename> renameMap = new HashMap<>();
        // The map is keyed by original field name, so a later rename of the same field replaces an
        // earlier one.
        if(join.renameFields != null) {
            join.renameFields.forEach(r -> renameMap.put(r.field, r));
        }

        // associate all left (join dataset) fields with entity e0
        Entity e0 = addSimpleEntity(joinDataset, bdsDataset, null, null);

        // associate all right (target dataset) fields with their own entity e1
        Entity e1 = addSimpleEntity(targetDataset, bdsDataset, Collections.singletonList(e0.getId()), renameMap);

        // The target entity has its feature layer cleared after creation, while e0 keeps the join
        // dataset's query.
        e1.setFeatureLayer(null);

        // associate all fields that aren't associated with any entities with entity e1
        bdsDataset.getFields().stream().filter(f->f.getEntities().isEmpty()).forEach(f -> f.associateWithEntity(e1.getId()));

    }

    /**
     * With renameFields present, returns the outField of the first rename whose source target
     * field is geometry, or null if none is; without renames, returns the name of the target's
     * first geometry field.
     */
    protected String getGeometryOutField() {
        if (join.renameFields != null) {
            return join.renameFields.stream()
                    .filter(r -> {
                        return targetDataset.getField(r.field).getType() == esriFieldType.esriFieldTypeGeometry;
                    })
                    .map(r -> r.outField)
                    .findFirst().orElse(null);
        } else {
            return targetDataset.getFields().stream()
                    .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                    .map(Dataset.Field::getName)
                    .findFirst().orElse(null);
        }
    }

    /**
     * Unlike getGeometryOutField, renames are not applied; the alias comes from the target's first
     * geometry field, or is null if it has none.
     */
    protected String getGeometryOutFieldAlias() {
        return targetDataset.getFields().stream()
                .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                .map(Dataset.Field::getAlias)
                .findFirst().orElse(null);
    }

    /**
     * Example: a join dataset named Stores and a target named Regions give Stores - Regions.
     */
    protected String getResultDatasetName() {
        return joinDataset.getName() + " - " + targetDataset.getName();
    }

    protected Dataset getSourceDataset() {
        return targetDataset;
    }

    /**
     * The target dataset, not the join dataset, supplies both the source dataset and its key
     * field.
     */
    protected String getSourceKeyField() {
        return targetDataset.getKeyField().getName();
    }

    /**
     * Starts from the target's adjusted fields and adds each statistic out name with a null value
     * as a placeholder, so any entry already present under that name is replaced by null. Needs
     * statistics to have been set by submit.
     */
    protected Map<String, Dataset.Field> getResultFields() {
        Map<String, Dataset.Field> resultFields = getDatasetAdjustedFields(targetDataset);
        if(!statistics.isEmpty()) {
            statistics.forEach(s->{
                Dataset.Field field = resultFields.put(s.outField, null); // null placeholder for the statistic field
            });
        }
        return resultFields;
    }

    /**
     * Each hosted side is rewritten. The join side's relationship field and statistics are
     * updated whenever the join dataset is hosted, whether or not the target is hosted too.
     */
    protected void updateParameterFieldNames() {

        // When both sides are hosted, the second branch recomputes the same target name and
        // overwrites this value.
        if(targetDataset instanceof HostedDataset) {
            attributeRelationship = String.format(GA_ATTR_REL_FORMAT, getUpdatedFieldName(targetDataset, targetDataset.getField(targetField.getName())), joinField.getName());
        }
        if(joinDataset instanceof HostedDataset) {
            String targetName = targetDataset instanceof HostedDataset ? getUpdatedFieldName(targetDataset, targetDataset.getField(targetField.getName())) : targetField.getName();
            attributeRelationship = String.format(GA_ATTR_REL_FORMAT, targetName, getUpdatedFieldName(joinDataset, joinDataset.getField(joinField.getName())));
            // update field names in statistics in left (join) dataset
            if(!statistics.isEmpty()) {
                // Each statistic's field is looked up by its current name in the join dataset and
                // replaced with its hosted name, so statistics must already be set.
                statistics.forEach(s -> s.field = getUpdatedFieldName(joinDataset, joinDataset.getField(s.field)));
            }
        }
    }

    /**
     * Join-dataset fields go in first: the non-geometry ones through addField, then a clone of the
     * first geometry field. The superclass fields from the layer definition are added only after
     * them.
     */
    protected void addFields(LayerDefinition layerDefinition, Dataset dataset) {

        joinDataset.getFields().stream().filter(f->f.getType() != esriFieldType.esriFieldTypeGeometry).forEach(f -> addField(dataset, f));

        // add GeometryField
        Dataset.GeometryField.Simple geometryField = (Dataset.GeometryField.Simple) joinDataset.getFields().stream().filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry).findFirst().orElse(null);
        // The cast above requires the join geometry field to be a GeometryField.Simple; when there
        // is no geometry field, this step is skipped.
        if(geometryField != null) {
            Dataset.Field newGeoField = DatasetFactory.clone(geometryField);
            dataset.addField(newGeoField);
        }
        super.addFields(layerDefinition, dataset);
    }

    /**
     * The clone must be a Field.Multi; its entity associations are cleared so that
     * setBDSJoinedEntities can assign new ones.
     */
    private static void addField(Dataset dataset, Dataset.Field.Simple f) {
        Dataset.Field.Multi newField = (Dataset.Field.Multi) DatasetFactory.clone(f);
        newField.disAssociateAllEntities();
        dataset.addField(newField);
    }


    /**
     * The key field name is mapped through renameMap when one is given. The entity id starts from
     * e0 and is made unique against the ids already in the result. Every field of the simple
     * dataset is then associated with the new entity.
     */
    private static Entity addSimpleEntity(SimpleDataset simple, BDSDataset.Joined resultDataset, List<String> existingEntityIds, Map<String, JoinParameters.FieldRename> renameMap) {

        String keyFieldName = simple.getKeyField().getName();
        if(renameMap != null && renameMap.containsKey(keyFieldName)) {
            keyFieldName = renameMap.get(keyFieldName).outField;
        }

        final String entityId = Utils.getUniqueNameFor("e" + 0, resultDataset.getEntityIds(), Utils.Suffixer.EMPTY);

        Entity newEntity = resultDataset.addEntity(entityId, simple.getFeatureLayerQuery(), keyFieldName);

        // associate each field of the simple dataset with the new entity
        simple.getFields().forEach(f -> associateEntity(f.getName(), resultDataset, Collections.singletonList(newEntity), existingEntityIds, renameMap));

        return newEntity;
    }

    /**
     * The result field is found under its renamed name when renameMap has one, and it must exist
     * and be a Field.Multi. Extra entities (e0, for target fields) are added only to non-geometry
     * fields, so a target geometry field belongs only to its own entity.
     */
    private static void associateEntity(String fieldName, BDSDataset.Joined resultDataset, Collection<Entity> newEntities, List<String> additionalEntities, Map<String, JoinParameters.FieldRename> renameMap) {

        String fName = fieldName;
        if(renameMap != null && renameMap.containsKey(fieldName)) {
            fName = renameMap.get(fName).outField;
        }
        Dataset.Field.Multi newField = (Dataset.Field.Multi) resultDataset.getField(fName);

        newEntities.stream().map(Entity::getId).forEach(newField::associateWithEntity);

        if(additionalEntities != null && newField.getType() != esriFieldType.esriFieldTypeGeometry) {
            additionalEntities.forEach(newField::associateWithEntity);
        }
    }

    @Override
    protected Class getResultDatasetClass() {
        return BDSDataset.Joined.class;
    }


    // make an alias map for data in the returned features
    @Override
    protected Map<String, String> renameFields() {
        // Maps output names to display names. For a hosted target, each field's updated name maps
        // to its original name; each requested rename then maps the updated name of its source
        // field to its outField, overriding that entry. Collectors.toMap throws
        // IllegalStateException if two fields produce the same key.
        Map<String, String> renameFields = new HashMap<>();
        if(targetDataset instanceof HostedDataset) {
            renameFields.putAll(targetDataset.getFields().stream().collect(Collectors.toMap(f->getUpdatedFieldName(targetDataset, f), Dataset.Field::getName)));
        }
        if(join.renameFields != null) {
            renameFields.putAll(join.renameFields.stream().collect(Collectors.toMap(r -> getUpdatedFieldName(targetDataset, targetDataset.getField(r.field)), r -> r.outField)));
        }
        return renameFields;
    }
}
