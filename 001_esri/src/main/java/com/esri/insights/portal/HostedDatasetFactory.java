/*
 * Decides whether a map or feature layer URL can be added as a hosted dataset, and returns empty
 * when it should be treated as remote instead. create parses the service URL and layer id and
 * fetches the admin description. The subclass judges isHosted, checkSupported vets the chosen
 * layer, and the subclass builds the dataset in addAsHosted. Failures while fetching the admin
 * description mean remote. Failures after isHosted accepts the service propagate to the caller.
 */
package com.esri.insights.portal;

import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.StreamUtils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class HostedDatasetFactory<T extends Dataset<? extends Field>> {

  private static final Logger LOG = LoggerFactory.getLogger(HostedDatasetFactory.class);

  /**
   * Requires a numeric layer id and accepts MapServer as well as FeatureServer. For
   * .../Parcels/FeatureServer/3, url is .../Parcels/FeatureServer and id is 3.
   */
  private static final Pattern FEATURE_LAYER_URL_PATTERN =
      Pattern.compile(
          "^(?<url>https?://.*/rest/services/.*/(Map|Feature)Server)/(?<id>\\d+)$",
          Pattern.CASE_INSENSITIVE);

  protected final AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider;

  private final FeatureLayerItemProvider featureLayerItemProvider;

  public HostedDatasetFactory(
      AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider,
      FeatureLayerItemProvider featureLayerItemProvider) {
    this.adminFeatureServiceInfoProvider = adminFeatureServiceInfoProvider;
    this.featureLayerItemProvider = featureLayerItemProvider;
  }

  // return optional to decide one way or another if to add as remote if optional comes empty
  public Optional<HostedDataset<T>> create(String featureLayerUrl, boolean lowerCaseFieldNames) {

    Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not a Feature Layer URL");
    }

    String featureServiceUrl = matcher.group("url");
    int layerId = Integer.parseInt(matcher.group("id"));

    AdminFeatureServiceInfo featureServiceInfo = null;
    try {
      // The full layer URL is passed here. Any exception, including a not-owned error or a
      // MapServer URL rejected by AbstractAdminFeatureServiceInfoProvider's pattern, leaves
      // featureServiceInfo null, which leads to Optional.empty().
      featureServiceInfo = adminFeatureServiceInfoProvider.getInfo(featureLayerUrl);
    } catch (Exception e) {
      LOG.debug("Cannot access layer endpoint {}; treating as remote", featureLayerUrl, e);
    }

    if (featureServiceInfo != null && isHosted(featureServiceInfo, featureServiceUrl)) {

      checkSupported(featureServiceInfo, layerId, featureLayerUrl);

      // A null from addAsHosted also yields Optional.empty().
      return Optional.ofNullable(
          addAsHosted(featureServiceInfo, lowerCaseFieldNames, featureLayerUrl, layerId));
    }

    return Optional.empty();
  }

  protected abstract HostedDataset<T> addAsHosted(
      AdminFeatureServiceInfo featureServiceInfo,
      boolean lowerCaseFieldNames,
      String featureLayerUrl,
      int layerId);

  protected abstract boolean isHosted(
      AdminFeatureServiceInfo featureServiceInfo, String featureServiceUrl);

  /**
   * The checks run in order and the first failure throws. The portal item request is made only
   * after the query, definition query and access checks pass, and only when the layer has a
   * service item id.
   */
  private void checkSupported(
      AdminFeatureServiceInfo featureServiceInfo, int layerId, String featureLayerUrl) {

    // getLayer throws IllegalArgumentException for an unknown id. This call is outside the try
    // in create, so the exception reaches the caller.
    Layer layer = featureServiceInfo.getLayer(layerId);

    if (layer != null) {

      if (!layer.supportsQuery()) {
        throw Errors.NO_QUERY_CAPABILITY.exception("url", featureLayerUrl);
      }

      if (layer.getDefinitionQuery() != null) {
        throw Errors.DEFINITIONQUERY_NOT_SUPPORTED.exception("url", featureLayerUrl);
      }

      // A null access-control block means no restriction; only an explicit setting that disallows
      // other users' queries is rejected.
      if (layer.getOwnershipBasedAccessControlForFeatures() != null
          && !layer.getOwnershipBasedAccessControlForFeatures().isAllowOthersToQuery()) {

        throw Errors.QUERY_BY_OTHERS_NOT_SUPPORTED.exception();
      }

      if (layer.getServiceItemId() != null) {
        checkItemDataForDefinitionExpression(layer, featureLayerUrl);
      }
    }
  }

  /**
   * The expression is looked up in the item data entry with this layer's id. A missing entry, or
   * an expression that is null, empty or whitespace only, passes.
   */
  private void checkItemDataForDefinitionExpression(Layer layer, String featureLayerUrl) {
    FeatureLayerItemProvider.FeaturerLayerItemData itemData =
        featureLayerItemProvider.getFeaturerLayerItemData(layer.getServiceItemId());

    if (itemData != null) {
      FeatureLayerItemProvider.LayerDefinition layerDefinition =
          itemData.getLayers().stream()
              .filter(l -> l.getId() == layer.getId())
              .map(FeatureLayerItemProvider.Layer::getLayerDefinition)
              .reduce(StreamUtils.onlyOne())
              .orElse(null);

      if (layerDefinition != null
          && StringUtils.isNotBlank(layerDefinition.getDefinitionExpression())) {
        throw Errors.DEFINITIONQUERY_NOT_SUPPORTED.exception("url", featureLayerUrl);
      }
    }
  }

  /**
   * Pairs the built dataset with the admin Layer description it was built from.
   */
  public static class HostedDataset<T> {

    private final T dataset;
    private final Layer layer;

    public HostedDataset(T dataset, Layer layer) {
      this.dataset = dataset;
      this.layer = layer;
    }

    public T getDataset() {
      return this.dataset;
    }

    public Layer getLayer() {
      return this.layer;
    }
  }
}
