/*
 * Client for the GeoEnrichment service. execute posts enrichment parameters and returns the raw
 * JSON reply. getDataCollections fetches one data collection for a country and maps it, through
 * Jackson, onto the nested DataCollection, DataCollections and DataCollectionItem types.
 */
package com.esri.insights.client;

import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GeoEnrichService extends Client {

  protected GeoEnrichService(ServiceEndPoint url) {
    super(url);
  }

  public Request.JsonResponse execute(Map<String, Object> parameters) {
    return post("/GeoEnrichment/Enrich", parameters, Request.JsonResponse.class);
  }

  public DataCollection getDataCollections(String country, String dataCollectionId) {
    try {

      // A null or empty country falls back to US: a null country with id abc requests
      // /GeoEnrichment/dataCollections/US/abc.
      country = (country != null && !country.isEmpty()) ? country : "US";
      Request.JsonResponse resp = get(String.format("/GeoEnrichment/dataCollections/%s/%s", country, dataCollectionId));

      ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

      // The reply is parsed again from its text form; the top-level DataCollections key fills the
      // list, and unknown keys are skipped at every level.
      return mapper.readValue(resp.toString(), DataCollection.class);

    } catch (Exception e) {
      // Any request or parsing failure surfaces as a RuntimeException with this fixed message.
      throw new RuntimeException("Unable to get Enrich Data Collection");
    }
  }


  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DataCollection {
    public List<DataCollections> dataCollections;

    public DataCollection(@JsonProperty("DataCollections") List<DataCollections> dataCollections) {
      this.dataCollections = dataCollections;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DataCollections {
    public List<DataCollectionItem> data = new ArrayList<>();

    /**
     * Jackson passes the data value here, replacing the initial empty list; the value is null when
     * the key is absent.
     */
    public DataCollections(@JsonProperty("data") List<DataCollectionItem> data) {
      this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataCollectionItem {
      public String  id;
      public String  alias;
      public esriFieldType type;

      public DataCollectionItem(@JsonProperty("id") String id, @JsonProperty("alias") String alias,
                                    @JsonProperty("type") esriFieldType type){
        this.alias = alias;
        this.id = id;
        this.type = type;
      }
    }
  }

}
