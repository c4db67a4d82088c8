/*
 * Adds layers and tables to a feature service through its admin endpoint. Signed and Unsigned are
 * two Client variants that derive the same admin URL in their constructors and return it from
 * getUrl. Both delegate to the shared static addToDefinition, which can retry with a pause before
 * each attempt. Each attempt posts one JSON definition holding all tables and layers and checks
 * the success flag. On success it writes the server-assigned ids back into the given
 * LayerDefinition objects.
 */
package com.esri.insights.client;

import com.esri.insights.LayerDefinition;
import com.esri.insights.ServiceUrl;
import com.esri.insights.utils.Request;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class FeatureServiceRESTAdmin {

  /**
   * Milliseconds slept before each attempt when retrying.
   */
  private static final int ADD_TO_DEFINITION_RETRY_TIMEOUT = 500;
  /**
   * Retries after the first attempt, so up to six attempts in total.
   */
  private static final int ADD_TO_DEFINITION_RETRIES = 5;

  public static class Signed extends Client {

    private final String adminUrl;

    public Signed(ServiceEndPoint featureService) {
      super(featureService);
      adminUrl = getAdminUrl(featureService);
    }

    @Override
    protected String getUrl() {
      return adminUrl;
    }

    /**
     * @param layerDefinitions layers and tables to add
     * @param retryIfFailed    retry a failed request a few times
     */
    public void addToDefinition(List<LayerDefinition> layerDefinitions, boolean retryIfFailed) {
      FeatureServiceRESTAdmin.addToDefinition(layerDefinitions, retryIfFailed, this);
    }

    public void addToDefinition(List<LayerDefinition> layerDefinitions) {
      FeatureServiceRESTAdmin.addToDefinition(layerDefinitions, false, this);
    }
  }

  public static class Unsigned extends Client {

    private final String requestUrl;

    public Unsigned(ServiceEndPoint url) {
      super(url);
      requestUrl = getAdminUrl(url);
    }

    @Override
    protected String getUrl() {
      return requestUrl;
    }

    /**
     * @param layerDefinitions layers and tables to add
     * @param retryIfFailed    retry a failed request a few times
     */
    public void addToDefinition(List<LayerDefinition> layerDefinitions, boolean retryIfFailed) {
      FeatureServiceRESTAdmin.addToDefinition(layerDefinitions, retryIfFailed, this);
    }

    public void addToDefinition(List<LayerDefinition> layerDefinitions) {
      addToDefinition(layerDefinitions, false);
    }
  }

  /**
   * Rejects any URL that does not parse as a FeatureServer. Example: base "B", folder "/Hosted",
   * name "Roads" and layer 2 give "B/rest/admin/services/Hosted/Roads/FeatureServer/2", and
   * without a layer the "/2" is left off. No separator is added before the folder value.
   */
  private static String getAdminUrl(ServiceEndPoint featureService) {
    ServiceUrl serviceUrl = new ServiceUrl(featureService.getPrivateUrl());
    if (serviceUrl.getType() != ServiceUrl.Type.FeatureServer) {
      throw new RuntimeException("not a FeatureServer");
    }
    if (featureService.getRequestSigner() == null) {
      Request.get(featureService.getPrivateUrl(),
          ImmutableMap.of("token", featureService.getToken()),
          ImmutableMap.of("referer", featureService.getReferer()),
          featureService.isIgnoreSSL());
    }
    String adminUrl = String.format("%s/rest/admin/services%s/%s/FeatureServer",
                                    serviceUrl.getBase(), serviceUrl.getFolder(),
                                    serviceUrl.getName());
    Integer layer = serviceUrl.getLayer();
    if (layer != null) {
      adminUrl += "/" + layer;
    }
    return adminUrl;
  }

  /**
   * Assigns ids by position: the i-th node's "id" goes to the i-th definition, so the response
   * array is read in the order the definitions were sent. An empty list returns without reading
   * the nodes.
   */
  private static void updateIds(List<LayerDefinition> layers, JsonNode nodes) {
    if (layers.isEmpty()) {
      return;
    }

    for (int i = 0; i < nodes.size(); ++i) {
      layers.get(i).id = nodes.get(i).get("id").asInt();
    }
  }

  public static void addToDefinition(List<LayerDefinition> layerDefinitions, boolean retryIfFailed,
                                     Client service) {
    // Without retry there is no pause and a single attempt, and any failure propagates as thrown.
    if (retryIfFailed) {
      addToDefinition(layerDefinitions, ADD_TO_DEFINITION_RETRIES, service);
    } else {
      addToDefinition(layerDefinitions, service);
    }

  }

  /**
   * Each call sleeps first, then tries once; on failure it recurses with retry-1, and at 0 the
   * last failure is rethrown wrapped. Starting from 5 this gives six attempts, each preceded by a
   * 500 ms pause. An interrupted sleep stops at once as a RuntimeException.
   */
  private static void addToDefinition(List<LayerDefinition> layerDefinitions, int retry,
                                      Client service) {
    // pause before every attempt
    try {
      Thread.sleep(ADD_TO_DEFINITION_RETRY_TIMEOUT);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    try {
      addToDefinition(layerDefinitions, service);
    } catch (Exception ex) {
      if (retry <= 0) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
      addToDefinition(layerDefinitions, retry - 1, service);
    }
  }

  private static void addToDefinition(List<LayerDefinition> layerDefinitions, Client service) {
    List<LayerDefinition> tables =
        layerDefinitions.stream().filter(LayerDefinition::isTable).collect(Collectors.toList());
    List<LayerDefinition> layers =
        layerDefinitions.stream().filter(l -> !l.isTable()).collect(Collectors.toList());
    // Parsing through JSONObject checks that the joined LayerDefinition JSON is well formed before
    // anything is posted. Example: one table T and layers A and B give {"tables":[T],
    // "layers":[A,B]}.
    JSONObject def = new JSONObject(String.format("{\"tables\":[%s], \"layers\":[%s]}",
                                                  tables.stream().map(LayerDefinition::toJson)
                                                      .collect(Collectors.joining(",")),
                                                  layers.stream().map(LayerDefinition::toJson)
                                                      .collect(Collectors.joining(","))));
    Request.JsonResponse response =
        service.post("/addToDefinition", ImmutableMap.of("addToDefinition", def.toString()));
    // A response whose success is not true raises an exception carrying the whole response JSON.
    if (!response.path("success").asBoolean()) {
      throw new RuntimeException(Utils.toJson(response));
    }

    // Ids are written back only after success, with layers and tables matched against their own
    // response arrays.
    updateIds(layers, response.path("layers"));
    updateIds(tables, response.path("tables"));
  }
}
