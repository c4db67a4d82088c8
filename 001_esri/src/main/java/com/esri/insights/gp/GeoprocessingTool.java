/*
 * Runs a remote analysis service against an Insights dataset and turns its output layer into a
 * Result. execute publishes the needed dataset fields as a temporary input feature service and
 * creates an empty output service item. It then submits and polls the job through GpService, reads
 * the output layer's schema and pages its features into generateResult. Subclasses supply the
 * dataset, fields, parameters, service name, result key and result building. Nested finally blocks
 * delete the output item and then the input item, whether the run succeeds or fails.
 */
package com.esri.insights.gp;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.gp.dsl.InputLayer;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.ServiceItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class GeoprocessingTool<F extends Field> implements Tool {

    /**
     * Matches, case-insensitively, a layer URL ending in /FeatureServer/ plus a layer number, and
     * captures the service part before the number. For example,
     * .../rest/services/X/FeatureServer/0 captures .../rest/services/X/FeatureServer.
     */
    private static final java.util.regex.Pattern FEATURE_LAYER_URL_PATTERN = java.util.regex.Pattern.compile("^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)/\\d+$", Pattern.CASE_INSENSITIVE);
    protected final RequestService requestService;

    public GeoprocessingTool(final RequestService requestService) {
        this.requestService = requestService;
    }

    public static AdminFeatureServiceInfo getInfo(final String featureLayerUrl, final RequestService requestService) {

        try {
            Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
            // This IllegalArgumentException is not a RequestException, so it reaches the caller
            // unwrapped.
            if (!matcher.matches()) throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayerUrl);

            String featureServiceUrl = matcher.group("featureServiceUrl");
            // Every occurrence of /rest/services/ is rewritten to /rest/admin/services/,
            // regardless of case, to reach the admin description.
            String adminUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
            return (AdminFeatureServiceInfo) requestService.service().get(adminUrl).send(JsonUtils.readerFor(AdminFeatureServiceInfo.class));
        } catch (RequestException e) {
            throw InsightsException.unknown("faled to request feature layer info as admin", e);
        }
    }

    protected static FeatureLayerGeometryField getLayerGeometryField(final Layer layer) {

        // A layer whose admin info has no geometry field is treated as a failed run.
        if (layer.getAdminLayerInfo().getGeometryField() != null) {
            return new FeatureLayerGeometryField(
                    layer.getAdminLayerInfo().getGeometryField().getName(),
                    layer.getGeometryType(),
                    layer.getExtent(),
                    layer.getDrawingInfo(),
                    layer.getDisplayField()
            );
        } else {
            throw InsightsException.unknown("Geoprocessing tool did not create geometry field");
        }
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
        Dataset<F> dataset = getInputDataset(resultReceiver, toolServices.getQueryServiceProvider());

        Collection<F> usedFields = getFieldsToInclude(dataset);

        // Drops each used field whose name equals an entry in any used field's child fields, so a
        // field already covered by a parent is not counted on its own. Example: with used fields A
        // and B, where A lists B as a child, only A remains.
        List<F> usedFieldsMinusChildFields = usedFields.stream().filter(
                usedField -> usedFields.stream()
                        .map(Field::getChildFields)
                        .flatMap(Collection::stream).noneMatch(f -> usedField.getName().equals(f))
        ).collect(Collectors.toList());

        // The entity type covering the remaining fields decides what is published as input.
        EntityType<F> sourceEntityType = dataset.getEntityTypeForFields(usedFieldsMinusChildFields);

        // The limit check runs after the fields are chosen and before anything is published.
        checkDatasetFeatureLimit(dataset);

        FeatureServiceStore featureServiceStore = new FeatureServiceStore(requestService);
        List<FeatureServicePublisher.FieldOverride> fieldOverrides = new ArrayList<>();
        List<F> allFields = dataset.getRelatedFields(sourceEntityType);
        // Every field related to the entity type gets an override keyed by its name; the first
        // argument is false for fields kept by the filter above and true for all others.
        for (int i = 0; i < allFields.size(); i++) {
            F field = allFields.get(i);
            if (usedFieldsMinusChildFields.contains(field)) {
                fieldOverrides.add(new FeatureServicePublisher.FieldOverride(
                        false,
                        null,
                        null,
                        field.getName()));
            } else {
                fieldOverrides.add(new FeatureServicePublisher.FieldOverride(
                        true,
                        null,
                        null,
                        field.getName()));
            }
        }

        // Publishing happens before the try, so a failure here leaves nothing to delete;
        // everything after it is covered by the finally that deletes the input item.
        ServiceItem inputServiceItem = publishFeatureService(dataset, sourceEntityType, fieldOverrides, toolServices.getFeatureServicePublisher());

        try {
            Map<String, Object> parameters = getParameters();
            // Layer 0 of the published input service is the input layer; this must follow
            // getParameters because it adds to the map that call returns.
            parameters.put("inputLayer", new InputLayer(inputServiceItem.getUrl() + "/0", null));

            // A millisecond timestamp suffix separates the output names of runs started at
            // different milliseconds, e.g. CalculateDensity_ followed by the time.
            String flName = getServiceName() + "_" + System.currentTimeMillis();

            ServiceItem outputServiceItem = featureServiceStore.createFeatureServiceItem(flName);
            String serviceUrl = featureServiceStore.getGPServiceUrl(getServiceName());

            try {
                // resultReceiver::exists is checked before each status poll; once it returns
                // false, GpService cancels the job and throws.
                GpService gpRunner = new GpService(requestService, resultReceiver::exists);
                ServiceItem gpResult = gpRunner.executeGpService(flName, parameters, outputServiceItem, serviceUrl, getResultParamKey());

                // The output layer's admin description is read here for its schema and read again
                // in extractResultFeatureSet for its page size.
                AdminFeatureServiceInfo adminFeatureServiceInfo = getInfo(gpResult.getUrl(), requestService);
                Layer layer = adminFeatureServiceInfo.getLayer(0);
                Collection<com.esri.insights.api.featurelayer.Field> layerFields = layer.getFields();
                FeatureLayerGeometryField layerGeometryField = getLayerGeometryField(layer);
                String layerKeyFieldName = layer.getObjectIdField();

                Iterator<Feature> featureIterator = extractResultFeatureSet(gpResult);
                try {
                    Result result = generateResult(dataset, layerFields, layerGeometryField, layerKeyFieldName, featureIterator, resultReceiver);
                    resultReceiver.update(result);
                } finally {
                    // The paging thread is interrupted after a full read as well as after a failed
                    // generateResult; any features not yet read are abandoned.
                    if (featureIterator instanceof FeatureLayerQuery.FeatureIterator) {
                        ((FeatureLayerQuery.FeatureIterator) featureIterator).close();
                    }
                }
            } finally {
                // If this deletion throws, the outer finally still attempts to delete the input
                // item.
                featureServiceStore.deleteFeatureServiceItems(Arrays.asList(outputServiceItem.getItemId()));
            }
        } finally {
            featureServiceStore.deleteFeatureServiceItems(Arrays.asList(inputServiceItem.getItemId()));
        }
    }

    private ServiceItem publishFeatureService(Dataset<F> dataset, EntityType<F> sourceEntitytype, List<FeatureServicePublisher.FieldOverride> fieldOverrides, FeatureServicePublisher featureServicePublisher) {
        // Input service names are also timestamped, with an insights_ prefix.
        String inputServiceName = "insights_" + System.currentTimeMillis();
        PublishedDatasetDetails details = featureServicePublisher.publishFeatureService(
                null,
                dataset,
                Collections.singletonList(sourceEntitytype),
                inputServiceName,
                fieldOverrides
        );

        return new ServiceItem(details.getUrl(), details.getItemId());
    }

    protected Iterator<Feature> extractResultFeatureSet(final ServiceItem serviceItem) {

        Map<String, Object> params = new HashMap<>();
        // The 1=1 filter with outFields * requests every feature and attribute, with the page size
        // taken from the layer's maxRecordCount.
        params.put("where", "1=1");
        params.put("outFields", "*");
        AdminFeatureServiceInfo adminFeatureServiceInfo = getInfo(serviceItem.getUrl(), requestService);
        Layer layer = adminFeatureServiceInfo.getLayer(0);
        int maxRecordCount = layer.getMaxRecordCount();
        return FeatureLayerQuery.queryWithPaging(requestService, serviceItem.getUrl(), params, maxRecordCount);
    }

    protected abstract void checkDatasetFeatureLimit(final Dataset<? extends Field> dataset);

    protected abstract Dataset<F> getInputDataset(final ResultReceiver resultReceiver, final QueryServiceProvider queryServiceProvider);

    protected abstract String getServiceName();

    protected abstract Map<String, Object> getParameters();

    protected abstract String getResultParamKey();

    protected abstract Result generateResult(final Dataset<F> dataset, final Collection<com.esri.insights.api.featurelayer.Field> layerFields, final FeatureLayerGeometryField layerGeometryField, final String layerKeyFieldName, final Iterator<Feature> featureIterator, final ResultReceiver resultReceiver);

    protected abstract Collection<F> getFieldsToInclude(Dataset<F> dataset);
}
