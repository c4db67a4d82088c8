/*
 * Sends one geoenrichment request: enrich gathers its arguments into a FluentMap under the
 * service's parameter names and hands it to the inherited execute, returning that JSON response.
 * The nested BufferSpecs, Country and EnrichStudyArea types are plain public-field holders that
 * travel inside that map as the values of studyAreasOptions, useData and studyAreas.
 */
package com.esri.insights.client.geoenrich;

import com.esri.insights.FeatureLayer;
import com.esri.insights.client.GeoEnrichService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.enums.travelMode;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.utils.Request;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The EnrichLayer service, used to enrich an input layer with additional variables from various data collections.
 */
public class EnrichLayer extends GeoEnrichService {

  public EnrichLayer(ServiceEndPoint url) {
    super(url);
  }

  /**
   * outSR is a primitive int, so 0 is treated as not given and mapped to null, while any other
   * value is boxed and sent as is.
   */
  public Request.JsonResponse enrich(List<String> variables, List<EnrichStudyArea> features, @Nullable Country country, @Nullable Boolean returnBoundaries, @Nullable int outSR, @Nullable BufferSpecs bufferSpecs) {
    FluentMap<String, Object> params = new FluentMap<String, Object>()
        .add("analysisVariables", variables)
        .add("useData", country)
        .add("returnGeometry", returnBoundaries)
        .add("outSR", outSR != 0 ? Integer.valueOf(outSR) : null)
        .add("studyAreas", features)
        .add("studyAreasOptions", bufferSpecs);

    return execute(params);
  }

  /**
   * Under Jackson's NON_NULL rule, fields left null are omitted from the JSON, so an instance
   * built with the three-argument constructor produces no travel_mode entry.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class BufferSpecs {
    public String areaType;
    public String bufferUnits;
    public List<Double> bufferRadii;
    public travelMode travel_mode;

    public BufferSpecs(String type, String units, List<Double> radii) {
      this.areaType = type;
      this.bufferUnits = units;
      this.bufferRadii = radii;
    }

    public BufferSpecs(String type, String units, List<Double> radii, travelMode travel) {
      this.areaType = type;
      this.bufferUnits = units;
      this.bufferRadii = radii;
      this.travel_mode = travel;
    }
  }

  public static class Country {
    public String sourceCountry;

    public Country(String country) {
      this.sourceCountry = country;
    }
  }

  public static class EnrichStudyArea extends FeatureLayer.Feature {
    /**
     * Every study area starts with this flag set to true unless a caller clears it.
     */
    public boolean aggregateMultipleCountries = true;
  }
}
