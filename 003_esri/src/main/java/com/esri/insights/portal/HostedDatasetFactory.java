/*
 * Decides whether a feature or map layer URL belongs to a hosted service and, if so, has a
 * subclass build a dataset for it. create splits the URL into a service URL and a layer id,
 * fetches the admin service info, and asks the isHosted hook. It then runs the support checks, and
 * only after they pass calls the addAsHosted hook. Unreachable admin info or a non-hosted service
 * gives an empty Optional, while a hosted but unsupported layer throws. The item-data provider is
 * consulted only inside those checks.
 */
package com.esri.insights.portal;

import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.esri.insights.api.utils.StreamUtils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class HostedDatasetFactory<T extends Dataset<? extends Field>> {

    private static final Logger LOG = LoggerFactory.getLogger(HostedDatasetFactory.class);
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile("^(?<url>https?://.*/rest/services/.*/(Map|Feature)Server)/(?<id>\\d+)$", Pattern.CASE_INSENSITIVE);
    protected final AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider;
    private final FeatureLayerItemProvider featureLayerItemProvider;

    public HostedDatasetFactory(AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider, FeatureLayerItemProvider featureLayerItemProvider) {
        this.adminFeatureServiceInfoProvider = adminFeatureServiceInfoProvider;
        this.featureLayerItemProvider = featureLayerItemProvider;
    }

    /**
     * Throws IllegalArgumentException when the pattern rejects the URL. Because the result is
     * wrapped with Optional.ofNullable, a null from addAsHosted also ends as empty.
     */
    public Optional<HostedDataset<T>> create(String featureLayerUrl, boolean lowerCaseFieldNames) {
        Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a Feature Layer URL");
        }
        String featureServiceUrl = matcher.group("url");
        int layerId = Integer.parseInt(matcher.group("id"));

        AdminFeatureServiceInfo featureServiceInfo = null;
        try {
            featureServiceInfo = adminFeatureServiceInfoProvider.getInfo(featureLayerUrl);
        } catch (Exception e) {
            // Any failure of the lookup is only logged at debug level. featureServiceInfo stays
            // null, so the layer is treated as not hosted rather than failing the call.
            LOG.debug("Cannot access layer endpoint {}; treating as remote", featureLayerUrl, e);
        }
        if (featureServiceInfo != null && isHosted(featureServiceInfo, featureServiceUrl)) {
            // The checks run before addAsHosted, so an unsupported hosted layer throws instead of
            // being added.
            checkSupported(featureServiceInfo, layerId, featureLayerUrl);
            return Optional.ofNullable(addAsHosted(featureServiceInfo, lowerCaseFieldNames, featureLayerUrl, layerId));
        }
        return Optional.empty();
    }

    protected abstract HostedDataset<T> addAsHosted(AdminFeatureServiceInfo featureServiceInfo, boolean lowerCaseFieldNames, String featureLayerUrl, int layerId);

    protected abstract boolean isHosted(AdminFeatureServiceInfo featureServiceInfo, String featureServiceUrl);

    /**
     * A layer id absent from the service info skips every check. Otherwise the first failing
     * condition throws, in this order: no query capability, an INVALID view definition, then
     * ownership control that blocks queries by others. The item-data check runs only when all of
     * these pass and both the layer and the service carry an item id.
     */
    private void checkSupported(AdminFeatureServiceInfo featureServiceInfo, int layerId, String featureLayerUrl) {
        Layer layer = featureServiceInfo.getLayer(layerId);
        if (layer != null) {
            if (!layer.supportsQuery()) {
                throw Errors.NO_QUERY_CAPABILITY.exception("url", featureLayerUrl);
            } else if (layer.getViewLayerDefinition() == ViewLayerDefinition.INVALID) {
                throw Errors.UNSUPPORTED_LAYER.exception();
            } else if (layer.getOwnershipBasedAccessControlForFeatures() != null && !layer.getOwnershipBasedAccessControlForFeatures().isAllowOthersToQuery()) {
                throw Errors.QUERY_BY_OTHERS_NOT_SUPPORTED.exception();
            } else if (layer.getServiceItemId() != null && featureServiceInfo.getServiceItemId() != null) {
                checkItemDataForDefinitionExpression(featureServiceInfo.getServiceItemId(), layer, featureLayerUrl);
            }
        }
    }

    /**
     * Looks up the item data by the service's item id and takes the entry whose id equals the
     * layer's. Missing item data, no matching entry or a blank definition expression passes; any
     * non-blank expression throws DEFINITIONQUERY_NOT_SUPPORTED.
     */
    private void checkItemDataForDefinitionExpression(String serviceItemId, Layer layer, String featureLayerUrl) {
        FeatureLayerItemProvider.FeaturerLayerItemData itemData = featureLayerItemProvider.getFeaturerLayerItemData(serviceItemId);
        if (itemData != null) {
            FeatureLayerItemProvider.LayerDefinition layerDefinition = itemData.getLayers().stream()
                    .filter(l -> l.getId() == layer.getId())
                    .reduce(StreamUtils.onlyOne())
                    .map(FeatureLayerItemProvider.Layer::getLayerDefinition)
                    .orElse(null);
            if (layerDefinition != null && StringUtils.isNotBlank(layerDefinition.getDefinitionExpression())) {
                throw Errors.DEFINITIONQUERY_NOT_SUPPORTED.exception("url", featureLayerUrl);
            }
        }
    }

    /**
     * Pairs the dataset a subclass built with the Layer it came from.
     */
    public static class HostedDataset<T> {

        private final T dataset;
        private final Layer layer;

        public HostedDataset(T dataset, Layer layer) {
            this.dataset = dataset;
            this.layer = layer;
        }

        public T getDataset() {
            return dataset;
        }

        public Layer getLayer() {
            return layer;
        }
    }
}
