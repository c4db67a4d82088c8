/*
 * Helpers for tools that give an input ADS dataset the geometry of a cached dataset, either by
 * running a join or by editing analytic dataset configuration in place. The join path,
 * joinToCachedDataset, runs JoinToolADS as a LEFT join, marks the renamed right key as an OID,
 * hides renamed join fields and publishes a feature service. The configuration path,
 * generateSimpleDataset, first ensures an OID key (building a view if needed), then
 * configureSimpleDataset runs addToRelatedEntities, setEntityGeometry and renameAndAddKeyField,
 * then publishes. Multi-entity data goes through generateViewAndGetKeyField and
 * aggregateMultiDataset, which groups a joined dataset by the cached location key. Most helpers
 * mutate the AnalyticDataset objects they are given, and several move field and entity objects
 * from the cached dataset into the left one by reference, so the cached dataset changes too.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolADS;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.Utils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * S lets subclasses keep their own Context subtype while the same object is also passed up to
 * Tool.
 */
public abstract class AdvancedSpatialViewTool<T extends ToolParameters, S extends Context> extends ADSTool<T> {

    protected final ADSDataset<? extends Dataset.Field> inDataset;
    /**
     * Typed copy of the context passed to super, so subclasses can read context.workspace and
     * context.featureServiceService.
     */
    protected final S context;

    public AdvancedSpatialViewTool(T parameters, S context, ADSDataset<? extends Dataset.Field> inDataset) {
        super(parameters, context);
        this.context = context;
        this.inDataset = inDataset;
    }

    /**
     * Joins only on keyField = rightKeyField, because a null join field list selects the
     * single-key branch below.
     */
    protected ADSDataset joinToCachedDataset(String outDatasetId,
                                             ADSDataset inDataset,
                                             String keyField,
                                             ADSDataset cachedDataset,
                                             String rightKeyField,
                                             String outGeometryField,
                                             List<String> inputFieldNames) {
        return joinToCachedDataset(outDatasetId, inDataset, keyField, cachedDataset, rightKeyField, outGeometryField, inputFieldNames, null);
    }

    /**
     * Builds and runs a LEFT join from inDataset to cachedDataset, then edits the joined analytic
     * dataset and publishes it. inputFieldNames is the set of names to avoid when renaming
     * right-side fields.
     */
    protected ADSDataset joinToCachedDataset(String outDatasetId,
                                             ADSDataset inDataset,
                                             String keyField,
                                             ADSDataset cachedDataset,
                                             String rightKeyField,
                                             String outGeometryField,
                                             List<String> inputFieldNames,
                                             List<String> joinFieldList) {
        JoinParameters joinParameters = new JoinParameters();
        // the right key field may already exist on the left dataset, so rename it
        List<JoinParameters.FieldRename> renames = new ArrayList<>();
        AnalyticDataset cachedAnalyticDataset = cachedDataset.getAnalyticDataset();
        // The right key gets a VIEW-suffixed name not in inputFieldNames; this same name is later
        // looked up on the joined output and turned into an OID.
        String renamedOID = Utils.getUniqueNameFor(rightKeyField, inputFieldNames, Utils.Suffixer.VIEW);
        renames.add(new JoinParameters.FieldRename(rightKeyField, renamedOID));
        // The cached geometry field is renamed only when a target name is given and differs from
        // the cached name; with null, the cached name is kept.
        if (outGeometryField != null && !cachedAnalyticDataset.geometryField.name.equals(outGeometryField)) {
            renames.add(new JoinParameters.FieldRename(cachedAnalyticDataset.geometryField.name, outGeometryField));
        }
        List<String> addHiddenFields = new ArrayList<>();
        List<JoinParameters.JoinField> joinFields = new ArrayList<>();
        // With a list, each name is joined to the same-named field on both sides and keyField is
        // not used as a condition. Each right copy gets an underscore-suffixed unique name and is
        // hidden afterwards. An empty list adds no join condition.
        if (joinFieldList == null) {
            joinFields.add(new JoinParameters.JoinField(keyField, rightKeyField, JoinParameters.JoinOperator.EQUALS));
        } else {
            joinFieldList.forEach(joinField -> {
                joinFields.add(new JoinParameters.JoinField(joinField, joinField, JoinParameters.JoinOperator.EQUALS));
                String renamed = Utils.getUniqueNameFor(joinField, inputFieldNames, Utils.Suffixer.UNDERSCORE);
                renames.add(new JoinParameters.FieldRename(joinField, renamed));
                addHiddenFields.add(renamed);
            });
        }
        JoinParameters.Join join = new JoinParameters.Join(cachedDataset.getId(),
                JoinParameters.JoinType.LEFT, joinFields, renames);
        joinParameters.join = Collections.singletonList(join);
        joinParameters.leftDataset = inDataset.getId();
        ADSDataset joinedDataset = (ADSDataset) new JoinToolADS(joinParameters, context, inDataset,
                Collections.singletonList(cachedDataset)).execute(outDatasetId);
        // The output keeps the input dataset's name, which is also used below as the feature
        // service name.
        joinedDataset.setName(inDataset.getName());
        AnalyticDataset joinedAnalyticDataset = joinedDataset.getAnalyticDataset();
        // make the renamed key field a secondary OID
        ADSConfigManager.setFieldType(joinedAnalyticDataset.getField(renamedOID), esriFieldType.esriFieldTypeOID);
        joinedAnalyticDataset.hiddenFields.addAll(addHiddenFields);
        // Runs after the OID and hidden-field edits so it is called on the final configuration;
        // uses the inherited workspace and featureServiceService.
        joinedDataset.createFeatureService(joinedDataset.getName(), joinedDataset.getName(), workspace,
                featureServiceService, null, null, false);
        return joinedDataset;
    }

    /**
     * Order matters: the related entity is linked first, then the cached geometry replaces the
     * left one, then the cached unique id is added, so its unique name is checked against the left
     * fields that already include the new geometry field.
     */
    protected void configureSimpleDataset(ADSDataset outDataset,
                                          String name,
                                          String keyField,
                                          AnalyticDataset analyticDataset,
                                          AnalyticDataset cachedAnalyticDataset,
                                          String geometryField,
                                          boolean changeGranularity) {
        AnalyticDataset leftAnalyticDataset = analyticDataset;
        AnalyticDataset rightAnalyticDataset = cachedAnalyticDataset;

        addToRelatedEntities(leftAnalyticDataset, keyField, rightAnalyticDataset);

        setEntityGeometry(leftAnalyticDataset, rightAnalyticDataset, geometryField);

        renameAndAddKeyField(leftAnalyticDataset, rightAnalyticDataset);

        // Copying the cached unique id list makes the left dataset take the cached dataset's row
        // identity; the new ArrayList keeps the two lists separate.
        if (changeGranularity)
            leftAnalyticDataset.uniqueIdFields = new ArrayList<>(rightAnalyticDataset.uniqueIdFields);

        // Publishes under the given name for both name arguments.
        outDataset.createFeatureService(name, name, workspace, featureServiceService, null, null, false);

    }

    /**
     * Reuses the cached dataset's own entity definition object, not a copy, as a related entity of
     * the left entity, so the cached dataset's entity is rewritten here.
     */
    protected void addToRelatedEntities(AnalyticDataset leftAnalyticDataset,
                                        String leftKeyField,
                                        AnalyticDataset rightAnalyticDataset) {
        String rightKeyFieldName = rightAnalyticDataset.keyField.name;
        AnalyticDataset.EntityDefinition rightEntity = rightAnalyticDataset.entity;
        // Both key fields must be CatalogField instances, or the casts throw ClassCastException;
        // their source values, not display names, become the join keys.
        rightEntity.keyFields = Collections.singletonList(((AnalyticDataset.CatalogField)
                rightAnalyticDataset.getField(rightKeyFieldName)).getSource());
        rightEntity.parentKeyFields = Collections.singletonList(((AnalyticDataset.CatalogField)
                leftAnalyticDataset.getField(leftKeyField)).getSource());
        rightEntity.type = "LEFT";
        rightEntity.operator = "EQUALS";
        AnalyticDataset.EntityDefinition entityDefinition = ADSConfigManager.getEntityDefinition(leftAnalyticDataset, leftKeyField);
        // Creates the related entity list on first use so repeated calls append rather than
        // overwrite.
        entityDefinition.relatedEntities = (entityDefinition.relatedEntities == null) ? new ArrayList<>()
                : entityDefinition.relatedEntities;
        entityDefinition.relatedEntities.add(rightEntity);
    }

    protected void setEntityGeometry(AnalyticDataset leftAnalyticDataset,
                                     AnalyticDataset rightAnalyticDataset,
                                     String geometryField) {
        // Only the first cached location definition is used; an empty list makes get(0) throw.
        AnalyticDataset.LocationDefinition locationDefinition = rightAnalyticDataset.locationDefinitions.get(0);
        AnalyticDataset.CatalogField cachedGeoField = (AnalyticDataset.CatalogField)
                rightAnalyticDataset.getField(locationDefinition.geoField);
        // Removes the left dataset's existing geometry field of that name so the added cached
        // field does not duplicate it; a null or absent name skips removal.
        if (leftAnalyticDataset.hasField(geometryField)) {
            leftAnalyticDataset.fields.remove(leftAnalyticDataset.getField(geometryField));
        }
        leftAnalyticDataset.fields.add(cachedGeoField);
        ADSConfigManager.setGeo(leftAnalyticDataset, locationDefinition, cachedGeoField);
        // Assigns the cached list itself, so later edits to either dataset's location definitions
        // affect both.
        leftAnalyticDataset.locationDefinitions = rightAnalyticDataset.locationDefinitions;
    }

    protected void renameAndAddKeyField(AnalyticDataset leftAnalyticDataset, AnalyticDataset rightAnalyticDataset) {
        // rename the unique id in right entity and add it as a field on the left entity (as secondary oid)
        String rightKeyFieldName = rightAnalyticDataset.uniqueIdFields.stream().collect(StreamUtils.exactlyOne());
        AnalyticDataset.CatalogField rightKeyField = ((AnalyticDataset.CatalogField)
                rightAnalyticDataset.getField(rightKeyFieldName));
        // Renames the cached field object itself, so the cached dataset sees the new name too; the
        // VIEW suffix avoids any current left field name.
        rightKeyField.name = Utils.getUniqueNameFor(rightKeyFieldName,
                leftAnalyticDataset.fields.stream().map(f -> f.name).collect(Collectors.toList()), Utils.Suffixer.VIEW);
        leftAnalyticDataset.fields.add(rightKeyField);
        ADSConfigManager.setFieldType(rightKeyField, esriFieldType.esriFieldTypeOID);
    }

    /**
     * Makes a new output dataset from the input's type: Simple datasets get a simple copy, and
     * anything else is cast to Multi (ClassCastException otherwise), carrying over key fields,
     * required items, usage ids and managed entities. Both pass MIXED to computeState and keep the
     * input timestamp.
     */
    protected ADSDataset<? extends Dataset.Field> createDataset(String outDataset, ADSDataset dataset) {
        if (dataset instanceof ADSDataset.Simple) {
            return ADSDatasetFactory.createADSDataset((ADSDataset.Simple) dataset, outDataset,
                    dataset.computeState(Dataset.State.MIXED), dataset.getTimestamp(), workspace);
        } else {
            ADSDataset.Multi multiDataset = (ADSDataset.Multi) dataset;
            List<String> keyFields = Lists.newArrayList(multiDataset.getKeyFields());
            return ADSDatasetFactory.createADSJoinDataset(multiDataset, outDataset, multiDataset.getRequiredItems(),
                    multiDataset.getUsageIds(), dataset.computeState(Dataset.State.MIXED), dataset.getTimestamp(),
                    keyFields, workspace, multiDataset.getManagedEntities());
        }
    }

    /**
     * Simple datasets return their existing ADS key field unchanged. Multi-entity datasets get a
     * new view whose key field is returned after the view replaces the dataset's analytic dataset.
     * Any other type throws InsightsException with LogCode.UNKNOWN.
     */
    protected String generateViewAndGetKeyField(ADSDataset adsDataset, ADSViewCreator viewCreator,
                                                @Nullable String geoFieldName) {
        if (adsDataset instanceof ADSDataset.Simple) {
            return ((ADSDataset.Simple) adsDataset).getAdsKeyField();
        } else if (adsDataset instanceof Dataset.MultiEntity) {
            AnalyticDataset analyticDataset = viewCreator.create();
            String keyField = analyticDataset.keyField.name;
            // Records the view on the creator before any geometry edit.
            viewCreator.setADS(analyticDataset);
            if (geoFieldName != null) {
                setAnalyticDatasetGeometry(analyticDataset, geoFieldName);
            }
            adsDataset.setAnalyticDataset(analyticDataset);
            return keyField;
        }
        throw new InsightsException(LogCode.UNKNOWN);
    }

    /**
     * Finds the location definition whose geoField equals geoFieldName and re-applies geometry
     * with setGeo, falling back to complexSetGeo when setGeo returns null. Either missing
     * definition or both calls returning null throws RuntimeException.
     */
    private static void setAnalyticDatasetGeometry(AnalyticDataset analyticDataset, String geoFieldName) {
        AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField) analyticDataset.getField(geoFieldName);
        AnalyticDataset.LocationDefinition locDef = analyticDataset.locationDefinitions.stream()
                .filter(l -> l.geoField.equals(geoFieldName)).findFirst().orElseThrow(() -> new RuntimeException("Location definition not found"));
        AnalyticDataset.LocationDefinition outLocDef = ADSConfigManager.setGeo(analyticDataset, locDef, geoField);
        if (outLocDef == null) {
            outLocDef = AggregateToolADS.complexSetGeo(analyticDataset.fields, locDef, geoField, analyticDataset);
            if (outLocDef == null) {
                throw new RuntimeException("Location definition not found");
            }
        }
        // Swaps the old definition for the returned one; the replacement goes at the end of the
        // list, not at the old position.
        analyticDataset.locationDefinitions.remove(locDef);
        analyticDataset.locationDefinitions.add(outLocDef);
    }

    /**
     * Sets the related fields of updateAds's geometry location definition to every non-geometry
     * field name of fromAds. Field types are compared as strings against the enum name, and
     * nothing happens when updateAds has no geometry field.
     */
    protected static void setLocDefRelatedFields(ADSDataset updateAds, ADSDataset fromAds) {
        AnalyticDataset updateAnalytic = updateAds.getAnalyticDataset();
        AnalyticDataset fromAnalytic = fromAds.getAnalyticDataset();
        if (updateAnalytic.geometryField != null) { // there's a geo location
            AnalyticDataset.LocationDefinition locationDefinition =
                    updateAnalytic.getLocationDefinition(updateAnalytic.geometryField.name);
            locationDefinition.relatedFields = fromAnalytic.fields.stream()
                    .filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()))
                    .map(f -> f.name)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Mutates and returns leftDataset itself rather than a new dataset. If the given key field is
     * not an OID, a view is built first and its key field is used instead.
     */
    protected ADSDataset generateSimpleDataset(String outName,
                                               ADSDataset<? extends Dataset.Field> leftDataset,
                                               String outDatasetId,
                                               String keyField,
                                               ADSDataset cachedDataset,
                                               boolean changeGranularity) {
        AnalyticDataset cachedAnalyticDataset = cachedDataset.getAnalyticDataset();
        if (leftDataset.getField(keyField).getType() != esriFieldType.esriFieldTypeOID) {
            keyField = generateViewWithKeyField(leftDataset);
        }

        // Stays null when the left dataset has no geometry, and then setEntityGeometry removes
        // nothing before adding the cached geometry.
        String geometryField = null;
        AnalyticDataset leftAnalyticDataset = leftDataset.getAnalyticDataset();
        if (leftAnalyticDataset.geometryField != null) {
            geometryField = leftAnalyticDataset.geometryField.name;
        }

        configureSimpleDataset(leftDataset, outName, keyField, leftDataset.getAnalyticDataset(), cachedAnalyticDataset,
                geometryField, changeGranularity);

        // The id is replaced only after configuration, then a second feature service is published
        // under the dataset's own name in addition to the one under outName.
        leftDataset.setId(outDatasetId);
        leftDataset.createFeatureService(leftDataset.getName(), leftDataset.getName(), context.workspace,
                context.featureServiceService, null, null, false);

        return leftDataset;
    }

    /**
     * Wraps the dataset's current analytic dataset in a view, installs the view as its analytic
     * dataset and returns the view's key field name.
     */
    protected String generateViewWithKeyField(ADSDataset dataset) {
        ADSViewCreator viewCreator = new ADSViewCreator(dataset.getAnalyticDataset());
        AnalyticDataset viewAnalytic = viewCreator.create();
        String keyField = viewAnalytic.keyField.name;
        viewCreator.setADS(viewAnalytic);
        dataset.setAnalyticDataset(viewAnalytic);
        return keyField;
    }

    /**
     * Aggregates the joined dataset to one group per cached location key, keeping the cached
     * geometry field plus each non-geometry input field. For input fields Name, Sales and Shape,
     * with a cached geometry named Geo, outFields is Geo, Name, Sales.
     */
    protected Dataset aggregateMultiDataset(String outDatasetId,
                                            ADSDataset<Dataset.Field> inDataset,
                                            AnalyticDataset cachedAnalyticDataset,
                                            ADSDataset<Dataset.Field.Multi> joinedDataset) {
        AnalyticDataset.LocationDefinition newLocDef = cachedAnalyticDataset.locationDefinitions.get(0);
        AnalyticDataset joinedAnalyticDataset = joinedDataset.getAnalyticDataset();
        AnalyticDataset.CatalogField joinedGeoField =
                (AnalyticDataset.CatalogField) joinedAnalyticDataset.getField(newLocDef.geoField);
        // Maps the cached location definition's key fields onto the joined dataset's fields for
        // the geometry field's entity and takes the first match as the group-by field.
        String joinedKeyField = ADSConfigManager.getLocDefKeyFields(cachedAnalyticDataset.locationDefinitions.get(0).keyFields,
                joinedAnalyticDataset.fields, joinedGeoField.entityName).get(0);
        AggregateParameters aggregateParameters = new AggregateParameters();
        aggregateParameters.groupBy = Lists.newArrayList(joinedKeyField);
        aggregateParameters.outFields = Lists.newArrayList(joinedGeoField.name);
        aggregateParameters.outFields.addAll(inDataset.getFields().stream()
                .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                .map(Dataset.Field::getName)
                .collect(Collectors.toList()));

        return new AggregateToolADS(aggregateParameters, context, joinedDataset).run(outDatasetId);
    }

    /**
     * Renames the first geometry-typed field found to outField, throwing RuntimeException if none
     * exists.
     */
    protected static void renameGeometryField(ADSDataset.Simple dataset, String outField) {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField) analyticDataset.fields.stream()
                .filter(f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()))
                .findFirst().orElseThrow(() -> new RuntimeException("Shape field not found"));
        // Must run before the field rename, because the location definition is looked up by the
        // old geometry field name.
        analyticDataset.getLocationDefinition(geoField.name).geoField = outField;
        geoField.name = outField;
        geoField.alias = outField;
    }
}
