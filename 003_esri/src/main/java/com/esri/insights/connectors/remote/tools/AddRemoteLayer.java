/*
 * Adds a remote feature layer as a dataset: execute fetches the layer's description from the given
 * URL, retrying over HTTPS when the server reports that SSL is required. It then builds a
 * RemoteDataset from that description and the tool parameters and hands it to the result receiver.
 * Geometry and spatial-reference text from the parameters become a MapGeometry along the way. A
 * token, when present, is used both by the request client and in the built dataset.
 */
package com.esri.insights.connectors.remote.tools;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.http.ServiceClientWithToken;
import com.esri.insights.portal.Layer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AddRemoteLayer implements Tool {

  /**
   * Matches digit-only text, which createSpatialReference treats as a numeric spatial-reference id
   * rather than as JSON.
   */
  private static final Pattern IS_INTEGER = Pattern.compile("^\\d+$");
  private static final JsonUtils.JsonReader LAYER_INFO_JSON_READER = JsonUtils.readerFor(Layer.class);
  private final AddRemoteLayerParameters.Params params;
  private final RequestService requestService;

  public AddRemoteLayer(AddRemoteLayerParameters.Params params, RequestService requestService) {
    this.params = params;
    this.requestService = requestService;
  }

  /**
   * Returns null for blank geometry. A geometry whose JSON carries no spatial reference takes one
   * from inSR; if inSR is blank too, the IllegalArgumentException from createSpatialReference is
   * caught below and rethrown with the generic geometry message.
   */
  private static MapGeometry createMapGeometry(String geometry, String inSR) {
    if (StringUtils.isNotBlank(geometry)) {
      try {
        final MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(geometry);
        if (mapGeometry.getSpatialReference() == null) {
          mapGeometry.setSpatialReference(createSpatialReference(inSR));
        }
        return mapGeometry;
      } catch (Exception e) {
        throw new IllegalArgumentException("not a valid geometry/spatial references", e);
      }
    }
    return null;
  }

  private static SpatialReference createSpatialReference(String inSR) {
    if (StringUtils.isNotBlank(inSR)) {
      // For example "3857" goes to SpatialReference.create(3857), while text such as {"wkid":3857}
      // is parsed as JSON.
      if (IS_INTEGER.matcher(inSR).matches()) {
        return SpatialReference.create(Integer.parseInt(inSR));
      }
      return SpatialReference.fromJson(inSR);
    }
    throw new IllegalArgumentException("Invalid inSR");
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    String url = params.getUrl();
    final RequestService.ServiceClient serviceClient;
    if (params.getToken() != null) {
      serviceClient = new ServiceClientWithToken(requestService.service(), params.getToken());
    } else {
      serviceClient = requestService.service();
    }

    Layer layerInfo;

    // verify we can connect
    try {
      layerInfo = (Layer) serviceClient.get(url).send(LAYER_INFO_JSON_READER);
    } catch (RequestException e) {
      // Any failure other than the SSL-required one is propagated at once, without a retry.
      if (!e.getDetails().contains("SSL Required")) {
        throw InsightsException.propagate(e);
      }

      // the server requires HTTPS, so retry with it
      url = url.replaceAll("^(?i)http://", "https://");
      try {
        layerInfo = (Layer) serviceClient.get(url).send(LAYER_INFO_JSON_READER);
      } catch (RequestException ex) {
        throw InsightsException.propagate(ex);
      }
    }

    final RemoteDataset dataset = createDataset(layerInfo, url, params.getOutFields());

    // add the result
    resultReceiver.update(dataset);
  }

  private RemoteDataset createDataset(Layer layerInfo, String url, Set<String> includedFields) {

    final List<String> groupByFieldsForStatisticsList;
    final String groupByFieldsForStatistics = params.getGroupByFieldsForStatistics();
    // Null or empty text yields an empty list; otherwise the text is split on commas without
    // trimming, so "a, b" gives "a" and " b".
    if (StringUtils.isEmpty(groupByFieldsForStatistics)) {
      groupByFieldsForStatisticsList = Collections.emptyList();
    } else {
      groupByFieldsForStatisticsList = Arrays.asList(groupByFieldsForStatistics.split(","));
    }

    return new RemoteDataset.Builder(url, layerInfo)
            .withIncludedFields(includedFields)
            .withGeometry(createMapGeometry(params.getGeometry(), params.getInSR()))
            .withSpatialRel(params.getSpatialRel())
            .withGeometryType(params.getGeometryType())
            .withGroupByFieldsForStatistics(groupByFieldsForStatisticsList)
            .withOutStatistics(params.getOutStatistics())
            .withToken(params.getToken())
            .withWhere(params.getWhere())
            .build();
  }

}
