/*
 * Fetches the JSON description of one feature layer and decodes it as Layer. The URL must name a
 * layer. When a service token is given, the GET goes through an HttpClientWithToken built from it;
 * otherwise it goes through requestService.service(). Request failures are rethrown unchecked
 * through Throwables.propagate.
 */
package com.esri.insights.portal;

import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.http.HttpClientWithToken;
import com.google.common.base.Throwables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class FeatureServiceAndLayerInfoProvider {

  /**
   * Unlike the pattern in AbstractAdminFeatureServiceInfoProvider, this one requires the layer id:
   * .../FeatureServer/0 matches, but a bare .../FeatureServer throws IllegalArgumentException.
   */
  private static final Pattern FEATURE_LAYER_URL_PATTERN =
      Pattern.compile(
          "^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)/\\d+$",
          Pattern.CASE_INSENSITIVE);

  private static final JsonUtils.JsonReader LAYER_INFO_JSON_READER =
      JsonUtils.readerFor(Layer.class);

  private final RequestService requestService;

  public FeatureServiceAndLayerInfoProvider(RequestService requestService) {
    this.requestService = requestService;
  }

  public Layer getFeatureLayerInfo(String featureLayer) {
    // A null token selects requestService.service() below.
    return getFeatureLayerInfo(featureLayer, null);
  }

  public Layer getFeatureLayerInfo(String featureLayer, @Nullable String serviceToken) {

    Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayer);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayer);
    }

    try {
      RequestService.HttpClient httpClient;
      if (serviceToken != null) {
        // use service token
        httpClient = new HttpClientWithToken(serviceToken);
      } else {
        // use regular requestService
        httpClient = requestService.service();
      }
      return (Layer) httpClient.get(featureLayer).send(LAYER_INFO_JSON_READER);
    } catch (RequestException e) {
      throw Throwables.propagate(e);
    }
  }
}
