/*
 * Builds admin-service URLs for feature layers and posts definition additions to them, reporting
 * the outcome as a boolean rather than an exception. addToDefinition appends "/addToDefinition" to
 * the URL it is given and sends the definition as a signed request with f=json.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.fasterxml.jackson.databind.JsonNode;

public final class FeatureLayerUtils {
  private static final Logger LOG = LoggerFactory.getLogger(FeatureLayerUtils.class);

  private FeatureLayerUtils() {}

  public static String getAdminFeatureLayerUrl(String featureLayerUrl) {
    // Every occurrence is rewritten, matched case-insensitively, so
    // ".../arcgis/REST/Services/x/FeatureServer" becomes
    // ".../arcgis/rest/admin/services/x/FeatureServer"; a URL without the segment comes back
    // unchanged.
    return featureLayerUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
  }

  // TODO: Return type of boolean? Or throw exception if fails? Or ignore and continue?
  public static boolean addToDefinition(
      RequestService requestService, String adminFeatureLayerUrl, JsonNode def) {
    try {
      requestService
          .service()
          .post(String.format("%s/addToDefinition", adminFeatureLayerUrl))
          .param("addToDefinition", def)
          .param("f", "json")
          .signed()
          .send(); // TODO: Should we validate response code to be 2xx?
      // Success means only that send() did not throw a RequestException; the response itself is
      // not read here.
      return true;
    } catch (RequestException e) {
      // Failures are logged at trace level only and surface to the caller solely as the false
      // return.
      LOG.trace(
          "can not addToDefinition: {}, {}",
          adminFeatureLayerUrl + def.toString(),
          e.getMessage() + "\n" + e.getDetails().get(0));
    }
    return false;
  }
}
