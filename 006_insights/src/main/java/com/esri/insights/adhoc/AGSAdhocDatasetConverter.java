/*
 * Copies hosted datasets into ADS datasets in the managed store and publishes a feature service
 * for each copy. convert dispatches on the dataset type: ADS datasets pass through, while simple
 * and multi hosted datasets are first translated by running AddManagedADS against the hosted
 * table. The location definitions for that run come from the geometry fields, and afterwards
 * internal field names are mapped back to the hosted display names before the service is created.
 * The multi path wraps the translated analytic dataset in a new multi dataset that keeps the
 * hosted fields, entities and flat view.
 */
package com.esri.insights.adhoc;

import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.Utils;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.adddata.ADSSource;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddManagedADS;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCatalogIDUtil;
import com.esri.insights.utils.PostgresSanitizer;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Hosted dataset to ADS dataset converter.
 * Copy service to ADS
 */
public class AGSAdhocDatasetConverter implements DatasetConverter {
    public static final String ESRI_POSTGRESQL = "esri.postgresql";
    /**
     * Service name recorded as the source in the ADSSource built during translation.
     */
    public static final String HOSTED_SERVICE_NAME = "insights-datastore";

    public AGSAdhocDatasetConverter() {
    }


    public ADSDataset convert(Dataset input, Context context) {
        // ADS datasets need no copy and are returned as the same instance.
        if (input instanceof ADSDataset) {
            return (ADSDataset) input;
        }
        if (input instanceof HostedDataset.Simple) {
            return convert((HostedDataset.Simple) input, context);
        }
        if (input instanceof HostedDataset.Multi) {
            return convert((HostedDataset.Multi) input, context);
        }
        // Any other dataset type, including null, ends here with a RuntimeException.
        throw new RuntimeException("unsupported dataset type");
    }

    public ADSDataset.Simple convert(HostedDataset.Simple hostedDataset, Context context) {
        ADSDataset.Simple result = translateHostedToSimple(hostedDataset, context);
        String origOIDName = hostedDataset.getKeyFieldName();
        // A comma-separated key name denotes a composite key, so "a,b" gives the unique id fields
        // [a, b], while a plain name gives a single field; a null key name fails here with
        // NullPointerException.
        if (origOIDName.contains(",")) {
            result.getAnalyticDataset().uniqueIdFields = Arrays.asList(origOIDName.split(","));
        } else {
            result.getAnalyticDataset().uniqueIdFields = Collections.singletonList(origOIDName);
        }
        // Renaming happens before the feature service is created, so the service exposes the
        // hosted field names rather than the internal ones.
        renameFieldsToOriginal(hostedDataset, result.getAnalyticDataset());
        // The hosted dataset's name is passed as both names, and the extent is the one the
        // translated copy already holds.
        result.createFeatureService(hostedDataset.getName(), hostedDataset.getName(), context.workspace, context.featureServiceService,  null, result.getExistingExtent(), false);
        return result;
    }

    public ADSDataset.Multi convert(HostedDataset.Multi hostedDataset, Context context) {
        ADSDataset.Simple result = translateHostedToSimple(hostedDataset, context);

        AnalyticDataset analyticDataset = result.getAnalyticDataset();
        renameFieldsToOriginal(hostedDataset, analyticDataset);
        // The new multi dataset gets a fresh id but keeps the hosted fields, entities, state,
        // timestamp and flat view entity, and it takes its location definitions from the
        // translated analytic dataset.
        ADSDataset.Multi adsMultiDataset = ADSDatasetFactory.createADSMultiDataset(hostedDataset.getFields(),
                hostedDataset.getEntities(),
                analyticDataset.locationDefinitions, analyticDataset,
                hostedDataset.getName(), Utils.generateId(),
                hostedDataset.getRequiredItems(), hostedDataset.getUsageIds(), hostedDataset.getState(),
                hostedDataset.getTimestamp(), null, hostedDataset.getWorkspace(),
                null, hostedDataset.getFlatViewEntity());

        adsMultiDataset.setAnalyticDataset(analyticDataset);
        // The service name gets a "Joined_" prefix, so a dataset named Sales yields Joined_Sales,
        // and the extent comes from the translated simple result.
        adsMultiDataset.createFeatureService("Joined_" + adsMultiDataset.getName(),  adsMultiDataset.getName(),  adsMultiDataset.getWorkspace(), context.featureServiceService,  null, result.getExistingExtent(), false);
        return adsMultiDataset;
    }

    /**
     * Each analytic field whose name equals a hosted field's internal name takes that field's
     * display name; fields with no match keep their names, and when internal names repeat the
     * first match wins.
     */
    private void renameFieldsToOriginal(HostedDataset<? extends Dataset.Field> hostedDataset, AnalyticDataset analyticDataset) {
        analyticDataset.fields.forEach(f -> {
            Dataset.Field dsField = (Dataset.Field) hostedDataset.getFields().stream()
                    .filter(dsf -> dsf.getInternalName().equals(f.name)).findFirst().orElse(null);
            if (dsField != null) {
                f.name = dsField.getName();
            }
        });
    }

    private static ADSDataset.Simple translateHostedToSimple(
            final HostedDataset<? extends Dataset.Field> hostedDataset, Context context
    ) {

        AddDataParameters parameters = new AddDataParameters();
        // The hosted table name doubles as the catalog id that prefixes each geometry and key
        // field reference in the location definitions.
        String catalogId = hostedDataset.getTable();
        List<AnalyticDataset.LocationDefinition> locationDefinitions = getLocationDefinition(catalogId, hostedDataset);
        ADSSource adsSource = new ADSSource(HOSTED_SERVICE_NAME, catalogId, locationDefinitions, hostedDataset.getRequiredItems(), hostedDataset.getUsageIds());
        parameters.data = adsSource;
        FeatureLayer.Extent extent = null;
        // Only the first geometry field supplies the extent; with no geometry field the tool gets
        // a null extent.
        Dataset.Field geometryField = (Dataset.Field) hostedDataset.getFields().stream()
                .filter(f -> f.getType() == esriFieldType.esriFieldTypeGeometry)
                .findFirst().orElse(null);
        if (geometryField != null) {
            extent = ((Dataset.GeometryField)geometryField).getExtent();
        }
        // The dataset name is sanitized for PostgreSQL and then used for both name arguments of
        // the tool.
        String entityName = PostgresSanitizer.getSanitizedFieldName(hostedDataset.getName());
        AddManagedADS addADS = new AddManagedADS(parameters, context, entityName, entityName, hostedDataset.getState(), false, extent);
        String outDatasetId = Utils.generateId();
        // The tool runs under a freshly generated dataset id, and its result is cast to a simple
        // ADS dataset; a result of any other type fails the cast.
        return (ADSDataset.Simple) addADS.execute(outDatasetId);
    }

    /**
     * Any dataset that is not a simple hosted dataset is treated as multi, so a different subtype
     * fails the cast.
     */
    private static List<AnalyticDataset.LocationDefinition> getLocationDefinition(String catalogId, HostedDataset<? extends Dataset.Field> hostedDataset) {
        if (hostedDataset instanceof HostedDataset.Simple) {
            return getLocationDefinition(catalogId, (HostedDataset.Simple) hostedDataset);
        } else {
            return getLocationDefinition(catalogId, (HostedDataset.Multi) hostedDataset);
        }
    }

    private static List<AnalyticDataset.LocationDefinition> getLocationDefinition(String catalogId, HostedDataset.Simple hostedDataset) {
        List<Dataset.Field> geoFields = (List) hostedDataset.getFields().stream().filter(f ->
                f.getType().equals(esriFieldType.esriFieldTypeGeometry))
                .collect(Collectors.toList());
        List<AnalyticDataset.LocationDefinition> locationDefinitions = new ArrayList<>();
        // One location definition is built for each geometry field, so a dataset without geometry
        // fields yields an empty list.
        if (!geoFields.isEmpty()) {
            for (Dataset.Field geoField : geoFields) {
                // Every definition shares the dataset's single key field, referenced by its
                // internal name, while the geometry field is referenced by its display name.
                Dataset.Field geoKeyField = hostedDataset.getKeyField();
                AnalyticDataset.LocationDefinition locationDefinition = new AnalyticDataset.LocationDefinition();
                locationDefinition.geoField = ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoField.getName());
                locationDefinition.keyFields = Lists.newArrayList(ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoKeyField.getInternalName()));

                // The related fields are the unprefixed display names of all non-geometry fields,
                // so they are identical in every definition.
                locationDefinition.relatedFields = (List) hostedDataset.getFields().stream()
                        .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                        .map(Dataset.Field::getName)
                        .collect(Collectors.toList());

                locationDefinitions.add(locationDefinition);
            }
        }
        return locationDefinitions;
    }

    private static List<AnalyticDataset.LocationDefinition> getLocationDefinition(String catalogId, HostedDataset.Multi hostedDataset) {
        List<Dataset.Field> geoFields = (List) hostedDataset.getFields().stream().filter(f ->
                f.getType().equals(esriFieldType.esriFieldTypeGeometry))
                .collect(Collectors.toList());
        hostedDataset.getFields();
        List<AnalyticDataset.LocationDefinition> locationDefinitions = new ArrayList<>();
        if (!geoFields.isEmpty()) {
            for (Dataset.Field geoField : geoFields) {
                // Unlike the simple case, each geometry field is paired with the key field of the
                // entity it belongs to.
                String geoKeyField = getKeyField((Dataset.Field.Multi) geoField, hostedDataset);
                AnalyticDataset.LocationDefinition locationDefinition = new AnalyticDataset.LocationDefinition();
                locationDefinition.geoField = ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoField.getName());
                locationDefinition.keyFields = Lists.newArrayList(ADSCatalogIDUtil.createCatalogIdForField(catalogId, geoKeyField));

                locationDefinition.relatedFields = (List) hostedDataset.getFields().stream()
                        .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                        .map(Dataset.Field::getName)
                        .collect(Collectors.toList());

                locationDefinitions.add(locationDefinition);
            }
        }
        return locationDefinitions;
    }

    private static String getKeyField(Dataset.Field.Multi geoField, HostedDataset.Multi dataset) {
        // The first entity the geometry field is associated with, in the map's iteration order, is
        // taken, and the method throws if there is none; that entity's key field is then looked
        // up, and its internal name is returned.
        Entity entity = (Entity) ((Map.Entry) dataset.getEntities().entrySet().stream()
                .filter(e -> geoField.isAssociatedWithEntity(e.getKey()))
                .findFirst().orElseThrow(() -> new RuntimeException("Can't find keyfield"))).getValue();
        return ((Dataset.Field.Multi)dataset.getField(entity.getKeyField())).getInternalName();
    }
}
