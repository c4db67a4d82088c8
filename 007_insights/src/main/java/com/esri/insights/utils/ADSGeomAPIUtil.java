/*
 * Rebuilds an ADS dataset's geometry by extracting its key and non-null geometry values, passing
 * each feature through a caller-supplied transformer, and copying the results into a new workspace
 * dataset in the requested spatial reference. execute drives the whole path: it derives an output
 * dataset from the input (simple or multi-entity), picks the key field, extracts with a temporary
 * not-null filter, then copies while the source carries a generated name. Unless joining is turned
 * off, joinToOriginal then rewires the output dataset's analytic definition in place, so its
 * geometry field, location definition and a renamed key come from the converted data.
 */
package com.esri.insights.utils;

import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDataset.Multi;
import com.esri.insights.datasets.ADSDataset.Simple;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Dataset.Field;
import com.esri.insights.datasets.Dataset.MultiEntity;
import com.esri.insights.datasets.Dataset.State;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.AnalyticDataset.AttrFilter;
import com.esri.insights.tools.ads.AnalyticDataset.CatalogField;
import com.esri.insights.tools.ads.AnalyticDataset.EntityDefinition;
import com.esri.insights.tools.ads.AnalyticDataset.Filter;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.copy.CopyParameters;
import com.esri.insights.tools.copy.CopyToolADS;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.esri.insights.datasets.ADSDatasetFactory.createADSDataset;
import static com.esri.insights.datasets.ADSDatasetFactory.createADSJoinDataset;
import static com.esri.insights.enums.ExtractType.ToolExtract;
import static com.esri.insights.log.LogCode.UNKNOWN;
import static com.esri.insights.tools.ads.ADSConfigManager.getLocDefKeyFields;
import static com.esri.insights.tools.ads.FilterTools.mergeFilters;
import static com.esri.insights.utils.StreamUtils.exactlyOne;
import static com.esri.insights.utils.Utils.getUniqueNameFor;

public class ADSGeomAPIUtil {

    private final ADSDataset dataset;
    private final String geometryField;
    private final Workspace workspace;
    private final int outSRID;
    private final Context context;

    private final boolean joinToOriginalDataset;
    private final boolean storeAsRoundEarth;
    /**
     * Applied to every extracted feature; it decides what geometry ends up in the copy.
     */
    private final Function<FeatureLayer.Feature, FeatureLayer.Feature> transformer;
    private final ExtractType extractType;

    public ADSGeomAPIUtil(ADSDataset dataset, Context context,
                          Function<FeatureLayer.Feature, FeatureLayer.Feature> transformer,
                          ADSGeomAPIUtilParameters parameters) {
        this.dataset = dataset;
        this.geometryField = parameters.geometryField;
        this.workspace = context.workspace;
        this.context = context;
        this.outSRID = parameters.outSRID;
        this.storeAsRoundEarth = parameters.storeAsRoundEarth;
        this.joinToOriginalDataset = parameters.joinToOriginalDataset;
        this.transformer = transformer;
        // A null extract type in the parameters falls back to ToolExtract.
        this.extractType = parameters.extractType == null ? ToolExtract : parameters.extractType;
    }

    /**
     * Returns the freshly copied dataset when joining is off; otherwise returns the derived output
     * dataset, whose analytic definition now points at the copied geometry.
     */
    public Dataset execute(String outDataset) {
        State state = dataset.getState();
        Long timestamp = dataset.getTimestamp();
        if (state == State.LIVE) { //live input -> output is mixed, stamped with the current time
            state = State.MIXED;
            timestamp = System.currentTimeMillis();
        }

        // Simple inputs go through createADSDataset; any other input is treated as Multi and built
        // as a join dataset by createDataset.
        ADSDataset<? extends Field> adsDataset = dataset instanceof Simple ? createADSDataset((Simple) dataset, outDataset, state, timestamp, workspace) : createDataset(outDataset, (Multi) dataset, state, timestamp);

        AnalyticDataset originalAnalyticDataset = adsDataset.getAnalyticDataset();
        // fields and fieldNames are filled in step, geometry first and key second, and are handed
        // to the copy together.
        List<Field> fields = Lists.newArrayList(dataset.getField(geometryField));
        CatalogField leftGeoField = (CatalogField) originalAnalyticDataset.getField(geometryField);
        List<String> fieldNames = Lists.newArrayList(geometryField);
        Field keyField;
        if ((adsDataset instanceof Simple)) {
            keyField = adsDataset.getField(((Simple) adsDataset).getAdsKeyField());
            fields.add(keyField);
            // The key field object is retyped to esriFieldTypeOID before copying, which changes
            // that Field instance itself.
            keyField.setType(esriFieldType.esriFieldTypeOID);
            fieldNames.add(keyField.getName());
        } else if (adsDataset instanceof MultiEntity) {
            AnalyticDataset.LocationDefinition locationDefinition = originalAnalyticDataset.getLocationDefinition(geometryField);
            // The location definition's key fields are resolved against the geometry field's
            // entity and collected with exactlyOne, so a single key column is expected here.
            List<String> locDefKeyFields = getLocDefKeyFields(locationDefinition.keyFields, originalAnalyticDataset.fields, leftGeoField.entityName);
            keyField = dataset.getField(locDefKeyFields.stream().collect(exactlyOne()));
            fields.add(keyField);
            fieldNames.add(keyField.getName());
            keyField.setType(esriFieldType.esriFieldTypeOID);
        } else
            throw new InsightsException(UNKNOWN);

        // Extraction asks for key then geometry, the reverse of the order kept in fieldNames.
        List<String> copyFieldNames = Lists.newArrayList(keyField.getName());
        copyFieldNames.add(geometryField);

        ExtractOptions extractOptions = new ExtractOptions(extractType, copyFieldNames);
        Filter originalFilter = originalAnalyticDataset.whereFilter;
        // The not-null geometry filter is merged into the shared where filter only for the extract
        // call, then the original filter is put back so the output dataset keeps its own
        // filtering.
        originalAnalyticDataset.whereFilter = mergeFilters(originalAnalyticDataset.whereFilter, createNotNullGeoFilter());
        TransferingQueue<FeatureLayer.Feature> transformedFeatures = adsDataset.extract(extractOptions).transform("agol transform geometries", transformer);
        originalAnalyticDataset.whereFilter = originalFilter;

        CopyParameters copyParameters = new CopyParameters(dataset, fieldNames, extractType, new Prefix("Geom"));
        copyParameters.storeAsRoundEarth = storeAsRoundEarth;
        CopyToolADS copyToolADS = new CopyToolADS(copyParameters, context, dataset.getRelationalCatalogService());
        // The target dataset id is reserved in the workspace before the copy writes into it.
        String copiedDatasetId = workspace.insertDataset();
        // the source dataset carries a generated name during the copy and gets its own name back afterwards
        String datasetName = dataset.getName();
        // The temporary name is a generated id passed through the Postgres field-name sanitizer;
        // the finally block restores the real name even if the copy throws.
        dataset.setName(PostgresSanitizer.getSanitizedFieldName(Utils.generateId()));
        ADSDataset convertedDataset;
        try {
            convertedDataset = copyToolADS.copyExtracted(copiedDatasetId, fields, fieldNames, transformedFeatures, outSRID);
        } finally {
            dataset.setName(datasetName);
        }
        if (!joinToOriginalDataset) {
            return convertedDataset;
        }
        return joinToOriginal(adsDataset, originalAnalyticDataset, leftGeoField, keyField, convertedDataset);

    }

    /**
     * Builds an "is not null" condition on the geometry field; the operator takes no values, so
     * the list stays empty.
     */
    private AttrFilter createNotNullGeoFilter() {
        AttrFilter attrFilter = new AttrFilter();
        attrFilter.field = geometryField;
        attrFilter.operator = "is not null";
        attrFilter.values = new ArrayList<>();
        return attrFilter;
    }

    /**
     * Mutates originalAnalyticDataset in place: it joins the converted geometry table on the left
     * key, swaps in the new geometry field and location definition, and appends the converted key
     * under a non-clashing name.
     */
    private Dataset joinToOriginal(ADSDataset adsDataset, AnalyticDataset originalAnalyticDataset, CatalogField leftGeoField, Field keyField, ADSDataset convertedDataset) {
        AnalyticDataset rightAnalyticDataset = convertedDataset.getAnalyticDataset();

        // Uses the converted dataset's first location definition, so that dataset must have at
        // least one.
        AnalyticDataset.LocationDefinition locDef = rightAnalyticDataset.locationDefinitions.get(0);

        CatalogField leftKeyAdsField = (CatalogField) originalAnalyticDataset.getField(keyField.getName());
        EntityDefinition leftEntity = ADSConfigManager.getEntityDefinition(originalAnalyticDataset, geometryField);
        // The join links the original key column to the converted table's entity through its
        // location definition.
        AggregateToolADS.joinToRawGeoTable(originalAnalyticDataset, rightAnalyticDataset.entity, locDef, Lists.newArrayList(leftKeyAdsField.name));
        // Registering the converted entity as related lets the original entity reach the joined
        // geometry.
        leftEntity.relatedEntities.add(rightAnalyticDataset.entity);

        originalAnalyticDataset.geometryField = rightAnalyticDataset.geometryField;

        // The old location definition for the geometry field is removed before the converted one
        // is added; if none matches, a RuntimeException stops the join.
        originalAnalyticDataset.locationDefinitions.remove(originalAnalyticDataset.locationDefinitions.stream().filter(l -> l.geoField.equals(geometryField)).findFirst().orElseThrow(() -> new RuntimeException("Location definition not found")));
        originalAnalyticDataset.locationDefinitions.add(rightAnalyticDataset.locationDefinitions.get(0));
        // Drops the original geometry field and adds the converted one, so the dataset never has
        // two fields with the geometry field's name.
        originalAnalyticDataset.fields.remove(leftGeoField);
        originalAnalyticDataset.fields.add(rightAnalyticDataset.getField(geometryField));

        AnalyticDataset.Field rightKeyField = rightAnalyticDataset.getField(rightAnalyticDataset.uniqueIdFields.get(0));
        List<String> originalFieldNames = originalAnalyticDataset.fields.stream().map(f -> f.name).collect(Collectors.toList());
        // The converted key takes a name from getUniqueNameFor with the VIEW suffixer, checked
        // against all current field names, so it cannot collide with the original key it was
        // copied from.
        rightKeyField.name = getUniqueNameFor(keyField.getName(), originalFieldNames, Utils.Suffixer.VIEW);
        originalAnalyticDataset.fields.add(rightKeyField);
        return adsDataset;
    }

    /**
     * Copies the key field list before passing it, so the join dataset does not share the input's
     * list.
     */
    private ADSDataset.Multi createDataset(String outDataset, ADSDataset.Multi dataset, State state, Long timestamp) {
        List<String> keyFields = Lists.newArrayList(dataset.getKeyFields());
        return createADSJoinDataset(dataset, outDataset, dataset.getRequiredItems(), dataset.getUsageIds(), state, timestamp, keyFields, workspace, dataset.getManagedEntities());
    }
}
