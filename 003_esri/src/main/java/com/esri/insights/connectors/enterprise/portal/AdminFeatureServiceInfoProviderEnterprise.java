/*
 * Resolves a hosted feature layer URL to the admin description of its feature service, read from
 * the server configuration store, and confirms through the portal that the service item points
 * back at the same service URL. getInfo parses the URL with the pattern, loads the service's JSON
 * properties, turns layers and tables into arrays, binds the result to AdminFeatureServiceInfo and
 * then runs the portal check. The config store comes from the SiteManager singleton at
 * construction time.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminFeatureServiceInfoProviderEnterprise implements AdminFeatureServiceInfoProvider {

  private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile(
      "^(?<serviceUrl>https?://.*?/rest/services/Hosted/(?<serviceName>.+?)/FeatureServer)/\\d+$",
      Pattern.CASE_INSENSITIVE
  );

  private final ConfigStore configStore;
  private final RequestService.PortalClient portalClient;

  public AdminFeatureServiceInfoProviderEnterprise(RequestService.PortalClient portalClient) {
    this.portalClient = portalClient;
    this.configStore = SiteManager.getInstance().getConfigStore();
  }

  /**
   * Removes the field and re-adds it as an array of the old node's child values, so an object
   * keyed by id becomes a plain list of its values. An array stays an array. An absent field is
   * not added.
   */
  private static void replaceMapWithArray(ObjectNode jsonNode, String fieldName) {
    JsonNode layers = jsonNode.remove(fieldName);
    if (layers != null) {
      ArrayNode layersArray = jsonNode.putArray(fieldName);
      layers.forEach(layersArray::add);
    }
  }

  @Override
  public AdminFeatureServiceInfo getInfo(String featureLayerUrl) {
    Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
    if (matcher.matches()) {
      String serviceName = matcher.group("serviceName");
      String serviceUrl = matcher.group("serviceUrl");
      try {
        // Only the name varies; folder "Hosted" and type "FeatureServer" are fixed, so non-hosted
        // services fail the lookup and end in the AdminException branch.
        Service service = configStore.getService("Hosted", serviceName, "FeatureServer");
        JSONObject jsonProperties = service.getJsonProperties();
        // The cast requires the stored properties to be a JSON object.
        ObjectNode jsonNode = (ObjectNode) JsonUtils.toJsonNode(jsonProperties.toString());
        replaceMapWithArray(jsonNode, "layers");
        replaceMapWithArray(jsonNode, "tables");

        AdminFeatureServiceInfo adminFeatureServiceInfo = JsonUtils.fromJson(jsonNode, AdminFeatureServiceInfo.class);
        // A null binding result fails here with NullPointerException instead of being returned.
        Objects.requireNonNull(adminFeatureServiceInfo);
        // Runs after binding because the check needs the service item id from the admin info.
        checkAuthorizationAndIfServiceIsSameAsRequested(adminFeatureServiceInfo.getServiceItemId(), serviceUrl);
        return adminFeatureServiceInfo;
      } catch (AdminException e) {
        throw new IllegalStateException("Not a hosted Feature Layer: " + featureLayerUrl, e);
      }
    }
    throw new IllegalStateException("Not a hosted Feature Layer: " + featureLayerUrl);
  }

  /**
   * Fetches the portal item by id through a cached request and compares its url to the URL from
   * the layer, ignoring case. With Jackson, a missing url reads as "", so it also fails with
   * IllegalStateException. Request failures are rethrown through InsightsException.propagate.
   */
  private void checkAuthorizationAndIfServiceIsSameAsRequested(String serviceItemId, String expectedServiceUrl) {
    try {
      JsonNode item = portalClient.get(String.format("/content/items/%s", serviceItemId))
          .cache()
          .send();

      String serviceUrl = item.at("/url").asText();
      if (!expectedServiceUrl.equalsIgnoreCase(serviceUrl)) {
        throw new IllegalStateException(
            String.format("Expected %s to be %s", serviceUrl, expectedServiceUrl));
      }
    } catch (RequestException e) {
      throw InsightsException.propagate(e);
    }
  }
}
