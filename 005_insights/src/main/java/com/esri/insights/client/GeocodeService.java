/*
 * Client for a geocoding service. Batches of addresses are posted to geocodeAddresses, and the
 * service root info is read to tell whether the service is the world locator and which spatial
 * reference it uses.
 */
package com.esri.insights.client;

import com.esri.insights.FeatureClass;
import com.esri.insights.utils.Request;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class GeocodeService extends Client {

  public GeocodeService(ServiceEndPoint url) {
    super(url);
  }

  public Request.JsonResponse geocode(Map<String, String> map) {
    return post("/geocodeAddresses", map);
  }

  public boolean isAGOLWorldGeocoder() {
    Request.JsonResponse info = get("");
    // A missing flag counts as false.
    return info.at("/locatorProperties/isAGOWorldLocator").asBoolean(false);
  }

  public FeatureClass.SpatialReference getSpatialReference() {
    try {
      Request.JsonResponse info = get("");
      ObjectMapper mapper = new ObjectMapper();
      // Checked parsing exceptions are wrapped in a RuntimeException.
      return mapper.readValue(info.at("/spatialReference").toString(), FeatureClass.SpatialReference.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }
}
