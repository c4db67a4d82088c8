/*
 * Wraps portal requests that create, look up and delete hosted feature service items for the
 * signed-in user. The constructor asks the portal for the current user once. That username then
 * forms the path of every create and delete request. Request failures are rethrown as
 * InsightsException.
 */
package com.esri.insights.gp;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

public class FeatureServiceStore {
  private final RequestService requestService;
  private final String username;

  public FeatureServiceStore(RequestService requestService) {
    this.requestService = requestService;
    try {
      //look up current user
      final JsonNode self = requestService.portal().get("/portals/self").send();
      username = self.at("/user/username").asText();
    } catch (RequestException e) {
      throw InsightsException.propagate(e);
    }
  }

  public GPFeatureService createFeatureServiceItem(String name) {
    try {
      // The name is sanitized before it is concatenated into the JSON createParameters text.
      final String sanitizedName = ServiceNameSanitizer.sanitize(name);
      final String url = String.format("/content/users/%s/createService", username);
      JsonNode response = requestService.portal().post(url)
              .param("targetType", "featureService")
              .param("createParameters", "{\"name\":\"" + sanitizedName + "\"}")
              .send();

      final String serviceUrl = response.path("encodedServiceURL").asText();
      final String serviceItemId = response.path("serviceItemId").asText();
      // Creation counts as successful only when both the service URL and the item id are present.
      // Otherwise the whole response is put into the error message.
      if (StringUtils.isNotEmpty(serviceUrl) && StringUtils.isNotEmpty(serviceItemId)) {
        return new GPFeatureService(serviceUrl, serviceItemId);
      } else {
        throw InsightsException.unknown("failed to create service: " + response.toString());
      }
    } catch (RequestException e) {
      throw InsightsException.unknown("failed to create feature service:" + name, e);
    }
  }

  public void deleteFeatureServiceItems(Iterable<String> serviceItemIds) {
    // Items are deleted one at a time, and the first failure stops the loop, so later ids are not
    // deleted.
    for (String id : serviceItemIds) {
      final String url = String.format("/content/users/%s/items/%s/delete", username, id);
      try {
        requestService.portal().post(url).send();
      } catch (RequestException e) {
        throw InsightsException.unknown("failed to delete portal item:" + id, e);
      }
    }
  }

  public String getServiceItemId(String featureServiceUrl) {
    try {
      JsonNode response = requestService.service().get(featureServiceUrl).send();
      // A missing serviceItemId gives an empty string rather than null.
      return response.path("serviceItemId").asText();
    } catch (RequestException e) {
      throw InsightsException.unknown("failed to obtain portal item id for: " + featureServiceUrl, e);
    }
  }

  public String getGPServiceUrl(String serviceType) {
    // The portal is asked again on every call; nothing is cached.
    JsonNode portalSelf = getSelfInfo();
    final String analysisUrl = portalSelf.at("/helperServices/analysis/url").asText();
    if (StringUtils.isNotEmpty(analysisUrl)) {
      // The service type is added as the last path segment of the analysis helper URL, for example
      // "/CalculateDensity".
      return analysisUrl + "/" + serviceType;
    } else {
      throw Errors.SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE.exception();
    }
  }

  private JsonNode getSelfInfo() {
    try {
      return requestService.portal().get("/portals/self").send();
    } catch (RequestException e) {
      throw InsightsException.unknown("Error retrieving portal info.", e);
    }
  }


}
