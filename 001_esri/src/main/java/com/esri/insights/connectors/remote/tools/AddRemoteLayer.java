/*
 * Builds a remote dataset description from a feature-layer URL and query parameters, then hands it
 * to the tool's result receiver. execute picks an HTTP client (one carrying the caller's token if
 * given, otherwise the shared service client) and fetches the layer's JSON metadata, retrying once
 * over https when the server says SSL is required. The layer info and the final URL then go to
 * createDataset. That method turns the comma-separated group-by string into a list, parses the
 * optional geometry and spatial reference, and passes all of it to the dataset builder.
 */
package com.esri.insights.connectors.remote.tools;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.http.HttpClientWithToken;
import com.esri.insights.portal.Layer;
import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AddRemoteLayer implements Tool {

  /**
   * Tells a bare numeric inSR such as "4326" apart from a JSON spatial reference.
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
   * Returns null for a blank geometry. Any parse failure, including a geometry with no spatial
   * reference and a blank inSR, is rethrown as IllegalArgumentException with this method's
   * message.
   */
  private static MapGeometry createMapGeometry(String geometry, String inSR) {
    if (StringUtils.isNotBlank(geometry)) {
      try {
        MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(geometry);
        // inSR is consulted only when the geometry JSON carries no spatial reference of its own.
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

  /**
   * "4326" matches IS_INTEGER and becomes a WKID-based reference; anything else, e.g.
   * {"wkid":4326}, is parsed as JSON. Blank input throws, because the caller has already decided a
   * reference is needed.
   */
  private static SpatialReference createSpatialReference(String inSR) {
    if (StringUtils.isNotBlank(inSR)) {
      if (IS_INTEGER.matcher(inSR).matches()) {
        return SpatialReference.create(Integer.parseInt(inSR));
      } else {
        return SpatialReference.fromJson(inSR);
      }
    } else {
      throw new IllegalArgumentException("Invalid inSR");
    }
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
    String url = params.getUrl();
    RequestService.HttpClient serviceClient;
    // A supplied token takes precedence over the shared service client.
    if (params.getToken() != null) {
      serviceClient = new HttpClientWithToken(params.getToken());
    } else {
      serviceClient = requestService.service();
    }

    Layer layerInfo;
    try {
      layerInfo = (Layer) serviceClient.get(url).send(LAYER_INFO_JSON_READER);
    } catch (RequestException e) {
      // Only this server message triggers a retry; every other request error is wrapped in an
      // unchecked exception by Throwables.propagate.
      if (e.getDetails().contains("SSL Required")) {
        // retry over https
        url = url.replaceAll("^(?i)http://", "https://");
        try {
          layerInfo = (Layer) serviceClient.get(url).send(LAYER_INFO_JSON_READER);
        } catch (RequestException ex) {
          throw Throwables.propagate(ex);
        }
      } else {
        throw Throwables.propagate(e);
      }
    }

    RemoteDataset dataset = createDataset(layerInfo, url);
    resultReceiver.update(dataset);
  }

  /**
   * "a,b" becomes ["a","b"] and "a, b" becomes ["a"," b"] because pieces are not trimmed; null or
   * empty gives an empty list.
   */
  private RemoteDataset createDataset(Layer layerInfo, String url) {
    String groupByFieldsForStatistics = params.getGroupByFieldsForStatistics();
    List<String> groupByFieldsForStatisticsList;
    if (StringUtils.isEmpty(groupByFieldsForStatistics)) {
      groupByFieldsForStatisticsList = Collections.emptyList();
    } else {
      groupByFieldsForStatisticsList = Arrays.asList(groupByFieldsForStatistics.split(","));
    }
    return new RemoteDataset.Builder(url, layerInfo)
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
