/*
 * Runs a remote geoprocessing service over a dataset and turns its output layer into a Result.
 * execute loads the dataset and chooses the fields the tool uses. It publishes the dataset as a
 * temporary hosted service, with the used fields set apart by the override flag. It creates an
 * empty output service, runs the job through GpService, and reads the result layer's admin
 * metadata. It pages the result features into generateResult. Both temporary services are deleted
 * in finally blocks whether the run succeeds or fails. Subclasses supply the dataset, the
 * feature-limit check, the service name, the request parameters, the result key and the result
 * building.
 */
package com.esri.insights.gp;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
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
   * Captures the feature service URL without its layer index. A URL ending in
   * /rest/services/<path>/FeatureServer/3 yields everything up to FeatureServer, with /3 dropped.
   */
  private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile(
          "^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)/\\d+$", Pattern.CASE_INSENSITIVE);
  protected final RequestService requestService;

  protected GeoprocessingTool(RequestService requestService) {
    this.requestService = requestService;
  }

  public static AdminFeatureServiceInfo getInfo(String featureLayerUrl, RequestService requestService) {
    try {
      final Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
      if (!matcher.matches()) {
        // Only RequestException is wrapped, so a non-matching URL reaches the caller as this
        // IllegalArgumentException.
        throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayerUrl);
      }
      final String featureServiceUrl = matcher.group("featureServiceUrl");
      // The admin endpoint is reached by replacing /rest/services/ with /rest/admin/services/,
      // ignoring letter case.
      final String adminUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
      return (AdminFeatureServiceInfo) requestService.service().get(adminUrl).send(JsonUtils.readerFor(AdminFeatureServiceInfo.class));
    } catch (RequestException e) {
      throw InsightsException.unknown("faled to request feature layer info as admin", e);
    }
  }


  protected static FeatureLayerGeometryField getLayerGeometryField(Layer layer) {
    // The result layer must report a geometry field in its admin info, otherwise no geometry field
    // can be built for the result.
    if (layer.getAdminLayerInfo().getGeometryField() == null) {
      throw InsightsException.unknown("Geoprocessing tool did not create geometry field");
    }
    return new FeatureLayerGeometryField(
            layer.getAdminLayerInfo().getGeometryField().getName(),
            layer.getGeometryType(),
            layer.getExtent(),
            layer.getDrawingInfo(),
            layer.getDisplayField()
    );
  }

  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    final Dataset<F> dataset = getInputDataset(resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    Collection<F> usedFields = getFieldsToInclude(dataset);
    // Drops any used field whose name appears among the child fields of any used field, so a child
    // is not listed beside its parent.
    List<F> usedFieldsMinusChildFields = usedFields.stream().filter(usedField -> usedFields.stream().map(Field::getChildFields).flatMap(Collection::stream).noneMatch(f -> usedField.getName().equals(f))).collect(Collectors.toList());
    final EntityType<F> sourceEntityType = dataset.getEntityTypeForFields(usedFieldsMinusChildFields);

    // The limit is checked before anything is published or created on the portal.
    checkDatasetFeatureLimit(dataset, cancellationService);

    final FeatureServiceStore featureServiceStore = new FeatureServiceStore(requestService);
    final String serviceUrl = featureServiceStore.getGPServiceUrl(getServiceName());
    final List<FeatureServicePublisher.FieldOverride> fieldOverrides = new ArrayList<>();
    final List<F> allFields = dataset.getRelatedFields(sourceEntityType);
    // Every related field gets one override. The first flag is false for fields the tool uses and
    // true for all others.
    for (int i = 0; i < allFields.size(); i++) {
      F field = allFields.get(i);
      if (usedFieldsMinusChildFields.contains(field)) {
        fieldOverrides.add(new FeatureServicePublisher.FieldOverride(false, null, null, field.getName()));
      } else {
        fieldOverrides.add(new FeatureServicePublisher.FieldOverride(true, null, null, field.getName()));
      }
    }
    // Publishing happens before the try, so if it fails there is no input item to delete.
    final GPFeatureService inputServiceItem = publishFeatureService(dataset, sourceEntityType, fieldOverrides, toolServices.getFeatureServicePublisher(), cancellationService);
    try {
      final Map<String, Object> parameters = getParameters();
      // The published service's layer 0 becomes the input layer. It is set after getParameters and
      // replaces any inputLayer a subclass put there.
      parameters.put("inputLayer", new InputLayer(inputServiceItem.getUrl() + "/0", null));
      // The same timestamped name is used for the output service item and for the job.
      final String flName = getServiceName() + "_" + System.currentTimeMillis();
      final GPFeatureService outputServiceItem = featureServiceStore.createFeatureServiceItem(flName);
      try {
        GpService gpRunner = new GpService(requestService, resultReceiver::exists);
        String gpResult = gpRunner.executeGpService(flName, parameters, outputServiceItem, serviceUrl, getResultParamKey());
        // The job's result must be a feature layer URL that matches the layer URL pattern.
        AdminFeatureServiceInfo adminFeatureServiceInfo = GeoprocessingTool.getInfo(gpResult, requestService);
        final Layer layer = adminFeatureServiceInfo.getLayer(0);
        Collection<com.esri.insights.api.featurelayer.Field> layerFields = layer.getFields();
        FeatureLayerGeometryField layerGeometryField = getLayerGeometryField(layer);
        String layerKeyFieldName = layer.getObjectIdField();
        final Iterator<Feature> featureIterator = extractResultFeatureSet(gpResult);
        try {
          Result result = generateResult(dataset, layerFields, layerGeometryField, layerKeyFieldName, featureIterator, resultReceiver, cancellationService);
          resultReceiver.update(result);
        } finally {
          // Closing the paging iterator stops its producer thread when generateResult stops early
          // or throws.
          if (featureIterator instanceof FeatureLayerQuery.FeatureIterator) {
            ((FeatureLayerQuery.FeatureIterator) featureIterator).close();
          }
        }
      } finally {
        // The output item is deleted before the input item, and the input item is still deleted
        // when output creation or the job fails.
        featureServiceStore.deleteFeatureServiceItems(Arrays.asList(outputServiceItem.getItemId()));
      }
    } finally {
      featureServiceStore.deleteFeatureServiceItems(Arrays.asList(inputServiceItem.getItemId()));
    }
  }

  private GPFeatureService publishFeatureService(Dataset<F> dataset,
                                                 EntityType<F> sourceEntitytype,
                                                 List<FeatureServicePublisher.FieldOverride> fieldOverrides,
                                                 FeatureServicePublisher featureServicePublisher,
                                                 CancellationService cancellationService) {
    final String inputServiceName = "insights_" + System.currentTimeMillis();
    final PublishedDatasetDetails details = featureServicePublisher.publishFeatureService(inputServiceName, null, dataset, Collections.singletonList(sourceEntitytype), fieldOverrides, cancellationService);
    return new GPFeatureService(details.getUrl(), details.getItemId());
  }

  /**
   * Asks for every feature with all fields, in pages of the layer's maxRecordCount. The admin info
   * for this URL is requested again here.
   */
  protected Iterator<Feature> extractResultFeatureSet(String featureLayerUrl) {
    final Map<String, Object> params = new HashMap<>();
    params.put("where", "1=1");
    params.put("outFields", "*");
    final AdminFeatureServiceInfo adminFeatureServiceInfo = getInfo(featureLayerUrl, requestService);
    final Layer layer = adminFeatureServiceInfo.getLayer(0);
    final int maxRecordCount = layer.getMaxRecordCount();
    return FeatureLayerQuery.queryWithPaging(requestService, featureLayerUrl, params, maxRecordCount);
  }

  protected abstract void checkDatasetFeatureLimit(Dataset<? extends Field> dataset, CancellationService cancellationService);

  protected abstract Dataset<F> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryService, CancellationService cancellationService);

  protected abstract String getServiceName();

  protected abstract Map<String, Object> getParameters();

  protected abstract String getResultParamKey();

  /**
   * The iterator may block while later pages load, and execute closes it after this method returns
   * or throws.
   */
  protected abstract Result generateResult(Dataset<F> dataset, Collection<com.esri.insights.api.featurelayer.Field> layerFields, FeatureLayerGeometryField layerGeometryField, String layerKeyFieldName, Iterator<Feature> featureIterator, ResultReceiver resultReceiver, CancellationService cancellationService);

  /**
   * Fields returned here are the used fields, given the false override flag in the published
   * input; all other related fields get true.
   */
  protected abstract Collection<F> getFieldsToInclude(Dataset<F> dataset);
}
