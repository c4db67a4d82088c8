/*
 * Base tool for adding a portal feature layer. The constructor rejects URLs that do not name a
 * numbered layer of a Map or Feature server. execute asks the hosted dataset factory for a
 * dataset, and when the factory returns none it falls back to a remote layer over the URL.
 */
package com.esri.insights.connectors.portal.tools;

import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.connectors.remote.RemoteLayer;
import com.esri.insights.portal.HostedDatasetFactory;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AddPortalFeatureLayerTool implements Tool {

    /**
     * Matches case-insensitively: an http(s) URL ending in /rest/services/Roads/FeatureServer/3
     * passes, while one ending in FeatureServer or FeatureServer/3/query fails.
     */
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile("^(?<url>https?://.*/rest/services/.*/(Map|Feature)Server)/(?<id>\\d+)$", Pattern.CASE_INSENSITIVE);

    protected final String featureLayerUrl;
    protected final boolean lowerCaseFieldNames;

    private final HostedDatasetFactory<? extends Dataset> hostedDatasetFactory;

    public AddPortalFeatureLayerTool(
            String featureLayerUrl,
            boolean lowerCaseFieldNames,
            HostedDatasetFactory<? extends Dataset> hostedDatasetFactory
    ) {
        this.hostedDatasetFactory = hostedDatasetFactory;

        Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a Feature Layer URL");
        }

        this.featureLayerUrl = featureLayerUrl;
        this.lowerCaseFieldNames = lowerCaseFieldNames;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
        Optional<? extends HostedDatasetFactory.HostedDataset<? extends Dataset>> dataset = hostedDatasetFactory.create(featureLayerUrl, lowerCaseFieldNames);

        if (dataset.isPresent()) {
            resultReceiver.update(dataset.get().getDataset());
        } else {
            // A layer that is not hosted is reported as a remote layer over the original URL, with
            // the other three arguments null.
            resultReceiver.update(new RemoteLayer(featureLayerUrl, null, null, null));
        }
    }
}
