/*
 * Checks at construction that a URL names a numbered layer of a Map or Feature server. When run,
 * it asks a hosted-dataset factory for a dataset built from that URL and sends it to the result
 * receiver, or sends a remote layer wrapping the URL when the factory returns none.
 */
package com.esri.insights.connectors.portal.tools;

import com.esri.insights.api.CancellationService;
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
   * The URL must be http or https, contain /rest/services/, and end in MapServer or FeatureServer
   * plus a numeric id, in any case; e.g. .../rest/services/Roads/FeatureServer/0 matches,
   * .../FeatureServer alone does not.
   */
  private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile("^(?<url>https?://.*/rest/services/.*/(Map|Feature)Server)/(?<id>\\d+)$", Pattern.CASE_INSENSITIVE);
  protected final String featureLayerUrl;
  protected final boolean lowerCaseFieldNames;
  private final HostedDatasetFactory<? extends Dataset> hostedDatasetFactory;

  public AddPortalFeatureLayerTool(String url,
                                   boolean lowerCaseFieldNames,
                                   HostedDatasetFactory<? extends Dataset> hostedDatasetFactory) {
    this.hostedDatasetFactory = hostedDatasetFactory;
    Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(url);
    // matches() tests the whole string; the named groups go unused and the full URL is kept.
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not a Feature Layer URL");
    }
    this.featureLayerUrl = url;
    this.lowerCaseFieldNames = lowerCaseFieldNames;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The field-name flag is passed straight to the factory.
    Optional<? extends HostedDatasetFactory.HostedDataset<? extends Dataset>> hosted = hostedDatasetFactory.create(featureLayerUrl, lowerCaseFieldNames);
    if (hosted.isPresent()) {
      resultReceiver.update(hosted.get().getDataset());
    } else {
      // not hosted or unable to add as hosted
      resultReceiver.update(new RemoteLayer(featureLayerUrl, null, null, null));
    }
  }
}
