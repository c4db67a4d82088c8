/*
 * Creates ADS datasets. It can build a simple dataset from scratch, derive a simple one from a
 * Simple or Multi source, derive a join dataset, or build a hosted multi-entity dataset. The
 * simple and join paths construct the object with many fields left empty. They then copy ADS
 * members from the source with an overload of copyADSMembers chosen by static type. Finally they
 * record each managed entity as a Reference of type ADS under the new dataset id.
 */
package com.esri.insights.datasets;

import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.esri.insights.workspace.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory methods to create datasets.
 *
 */
public class ADSDatasetFactory extends DatasetFactory {

    /**
     * The id passed in is also the key under which each managed entity is registered in the
     * workspace.
     */
    public static ADSDataset.Simple createADSDataset(String id, String name, String catalogService, Collection<RequiredItem> requiredItems, Collection<String> usageIds, Dataset.State state, Long timestamp, Set<String> managedEntities, Workspace workspace){
        ADSDatasetImpl dataset = new ADSDatasetImpl(id, name, null, null, timestamp, -1, null, null, state, null, catalogService, requiredItems, usageIds, managedEntities, workspace);
        trackManagedEntities(managedEntities, id, workspace);
        return dataset;
    }

    /**
     * Takes the name, catalog service, required items, usage ids and managed entities from the
     * source, and takes the id, state and timestamp from the caller. Fields, query, analytic
     * dataset and key field are then copied by copyADSMembers.
     */
    public static ADSDataset.Simple createADSDataset(ADSDataset.Simple fromDataset, String outDatasetId, Dataset.State state, Long timestamp, Workspace workspace){
        ADSDatasetImpl dataset =  (ADSDatasetImpl)createADSDataset(outDatasetId, fromDataset.getName(), fromDataset.getRelationalCatalogService(), fromDataset.getRequiredItems(), fromDataset.getUsageIds(), state, timestamp, fromDataset.getManagedEntities(), workspace);
        copyADSMembers(fromDataset, dataset);
        trackDependencies(fromDataset, outDatasetId, workspace);
        return dataset;
    }

    /**
     * A Multi source provides only its analytic dataset and catalog to the new simple dataset; its
     * fields are not copied.
     */
    public static ADSDataset.Simple createADSDataset(ADSDataset.Multi fromDataset, String outDatasetId, Dataset.State state, Long timestamp, Workspace workspace){
        ADSDatasetImpl dataset =  (ADSDatasetImpl) createADSDataset(outDatasetId, fromDataset.getName(), fromDataset.getRelationalCatalogService(), fromDataset.getRequiredItems(), fromDataset.getUsageIds(), state, timestamp, fromDataset.getManagedEntities(), workspace);
        copyADSMembers(fromDataset, dataset);
        trackDependencies(fromDataset, outDatasetId, workspace);
        return dataset;
    }

    private static void trackDependencies(ADSDataset<? extends Dataset.Field> sourceDataset, String targetDatasetId,  Workspace workspace) {
        trackManagedEntities(sourceDataset.getManagedEntities(), targetDatasetId, workspace);
    }

    /**
     * A null collection adds no references. Otherwise each entity adds one ADS reference under
     * targetDatasetId, for example two entities give two addReference calls.
     */
    private static void trackManagedEntities(Iterable<String> managedEntities, String targetDatasetId, Workspace workspace) {
        if (managedEntities != null) {
            managedEntities.forEach(managedEntity -> workspace.addReference(targetDatasetId, new Reference(managedEntity, ReferenceType.ADS)));
          }
    }

    private static void copyADSMembers(ADSDataset.Simple sourceDataset, ADSDatasetImpl outDataset) {
        sourceDataset.getFields().forEach(sourceField -> {
            // Each field goes through DatasetFactory.clone before being added to the output.
            outDataset.addField(DatasetFactory.clone(sourceField));
        });
        // The feature layer query is copied with its copy constructor only when the source has
        // one, and otherwise stays as constructed.
        if (sourceDataset.getFeatureLayerQuery() != null)
            outDataset.setFeatureLayerQuery(new FeatureLayerQuery(sourceDataset.getFeatureLayerQuery()));

        outDataset.setAnalyticDataset(ADSConfigManager.cloneAnalyticDataset(sourceDataset.getAnalyticDataset()));
        // This replaces the catalog service passed at construction with the sourceCatalog of the
        // source's analytic dataset.
        outDataset.setRelationalCatalogService(sourceDataset.getAnalyticDataset().sourceCatalog);

        // A key such as "id" names one field and is set on the output by that field's name. A
        // comma-separated key such as "a,b" is skipped, so no key field is set.
        if(!sourceDataset.getAdsKeyField().contains(",")) {
            Dataset.Field.Simple keyField = sourceDataset.getField(sourceDataset.getAdsKeyField());
            outDataset.setKeyField(keyField.getName());
        }

    }

    private static void copyADSMembers(ADSDataset.Multi sourceDataset, ADSDatasetImpl outDataset) {

        outDataset.setAnalyticDataset(ADSConfigManager.cloneAnalyticDataset(sourceDataset.getAnalyticDataset()));
        outDataset.setRelationalCatalogService(sourceDataset.getAnalyticDataset().sourceCatalog);
    }

    private static void copyADSMembers(ADSDataset sourceDataset, ADSJoinDatasetImpl outDataset) {
        // Unlike the other overloads, this one passes the source's analytic dataset without
        // calling cloneAnalyticDataset.
        outDataset.setAnalyticDataset((sourceDataset.getAnalyticDataset()));
        outDataset.setRelationalCatalogService(sourceDataset.getAnalyticDataset().sourceCatalog);
    }

    /**
     * The constructor receives leftDataset's managed entities, but the workspace references are
     * added for the managedEntities argument. Because leftDataset is typed as a general
     * ADSDataset, the general copyADSMembers overload is the one called.
     */
    public static ADSDataset.Multi createADSJoinDataset(ADSDataset<? extends Dataset.Field> leftDataset, String outDatasetId, Collection<RequiredItem> requiredItems, Collection<String> usageIds, Dataset.State state, Long timestamp, List<String> joinKeyFields, Workspace workspace, Collection<String> managedEntities) {
        ADSJoinDatasetImpl dataset = new ADSJoinDatasetImpl(outDatasetId, leftDataset.getName(), null, null, timestamp, -1, null, null, state, null, null, joinKeyFields, requiredItems, usageIds, leftDataset.getManagedEntities(), workspace);
        copyADSMembers(leftDataset, dataset);
        trackManagedEntities(managedEntities, outDatasetId, workspace);
        return dataset;
    }

    public static ADSDataset.Multi createADSJoinDataset(ADSDataset.Multi dataset, String outDatasetId, Collection<RequiredItem> requiredItems, Collection<String> usageIds, Dataset.State state, Long timestamp, List<String> joinKeyFields, Workspace workspace, Collection<String> managedEntities) {
        // The new join dataset takes its name and its constructor-level managed entities from the
        // source, and everything else from the arguments.
        ADSJoinDatasetImpl outDataset = new ADSJoinDatasetImpl(outDatasetId, dataset.getName(), null, null, timestamp, -1, null, null, state, null, null, joinKeyFields, requiredItems, usageIds, dataset.getManagedEntities(), workspace);
        copyADSMembers(dataset, outDataset);
        trackManagedEntities(managedEntities, outDatasetId, workspace);

        return outDataset;
    }

    public static ADSDataset.Multi createADSMultiDataset(List<Dataset.Field.Multi> fields,
                                                        Map<String, Entity> entities,
                                                        List<AnalyticDataset.LocationDefinition> locationDefinitions,
                                                        AnalyticDataset ads,
                                                         String datasetName,
                                                        String outDatasetId,
                                                        Collection<RequiredItem> requiredItems,
                                                        Collection<String> usageIds, Dataset.State state,
                                                        Long timestamp,
                                                        List<String> keyFields,
                                                        Workspace workspace,
                                                        Set<String> disabledFieldsMap,
                                                         Entity flatViewEntity) {

        // Groups ADS fields by entity ID, and keeps at most one geometry field per entity, the
        // last one seen.
        Map<String, List<AnalyticDataset.Field> > fieldsMaps = new HashMap<>();
        Map<String, AnalyticDataset.GeometryField> geoFieldsMap = new HashMap<>();
        for (Dataset.Field.Multi field: fields) {
            for (String entityId : field.getEntities()) {
                // OID-typed fields are skipped for every entity.
                if (field.getType() != esriFieldType.esriFieldTypeOID) {
                    // A new list is used for an entity seen for the first time and is stored back
                    // by the put, so later fields append to it.
                    List<AnalyticDataset.Field> fieldsList = fieldsMaps.getOrDefault(entityId, new ArrayList<>());
                    AnalyticDataset.Field adsField = ads.getField(field.getName());
                    fieldsList.add(adsField);
                    fieldsMaps.put(entityId, fieldsList);

                    if (field.getType() ==  esriFieldType.esriFieldTypeGeometry) {
                        AnalyticDataset.CatalogField catalogField = (AnalyticDataset.CatalogField)adsField;
                        // A geometry field must have a location definition whose geoField matches
                        // its catalog name. Otherwise creation stops with a RuntimeException
                        // naming that field.
                        AnalyticDataset.LocationDefinition locDef = locationDefinitions.stream().filter(loc ->loc.geoField.equals(catalogField.name)).findFirst().orElseThrow(()-> new RuntimeException("GeometryField not found "+ catalogField.name));
                        AnalyticDataset.GeometryField geoField = ADSConfigManager.createGeoField( locDef, catalogField);
                        geoFieldsMap.put(entityId, geoField);
                    }
                }
            }
        }

        // A null flat-view entity gives a null flat-view ID.
        String flatViewEntityID = flatViewEntity != null? flatViewEntity.getId():null;
        // The hosted multi dataset is built with a null analytic dataset and catalog service, and
        // an empty map of entity key fields.
        return new ADSHostedMulti(outDatasetId, datasetName, fields, entities,  flatViewEntityID, timestamp, -1, null, null, state, null, null, keyFields, requiredItems, usageIds, disabledFieldsMap, workspace, Collections.emptyMap());
    }

    public static ADSDataset.Multi createADSMultiDataset(ADSHostedMulti adsHostedMulti, String dataset_name,
                                                         String outDatasetId,
                                                         Collection<RequiredItem> requiredItems,
                                                         Collection<String> usageIds, Dataset.State state,
                                                         Long timestamp,
                                                         List<String> keyFields,
                                                         Workspace workspace,
                                                         Set<String> disabledFieldsMap,
                                                         String flatViewEntityId) {
        // Takes fields, entities, analytic dataset, sourceCatalog and entity key fields from the
        // existing hosted dataset. Name, id, state, key fields, disabled fields and the flat-view
        // ID come from the arguments.
        return new ADSHostedMulti(outDatasetId, dataset_name, adsHostedMulti.getFields(), adsHostedMulti.entities,   flatViewEntityId, timestamp, -1, null, null, state, adsHostedMulti.getAnalyticDataset(), adsHostedMulti.getAnalyticDataset().sourceCatalog,  keyFields, requiredItems, usageIds, disabledFieldsMap, workspace, adsHostedMulti.entityKeyFields);
    }

}
