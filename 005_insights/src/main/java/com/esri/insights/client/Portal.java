/*
 * Client for a portal's sharing REST API, tied to one user whose name goes into user content
 * paths. It creates folders and services; moves, updates and tags items; and searches items and
 * groups. It also reads the portal's self description to find helper service urls and the
 * organization id. Each helper lookup calls getSelf again instead of reusing an earlier reply.
 * Every service creation goes through createService, which treats an empty encodedServiceURL as
 * failure; the typed helpers differ only in target type and JSON parameters. Subclasses decide how
 * access is checked.
 */
package com.esri.insights.client;

import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Request;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class Portal extends Client {

  private static final String WORKSPACE_SERVICE_TARGET_TYPE = "workspaceService";
  public static final String FEATURE_SERVICE_TARGET_TYPE = "featureService";
  private final String username;

  public Portal(ServiceEndPoint endPoint, String username) {
    super(endPoint);
    this.username = username;
  }

  public String createFolder(String folderName, String description) {
    final String url = String.format("/%s/services/createFolder", getUsername());
    final Request.JsonResponse response = post(url,
        ImmutableMap.of("folderName", folderName, "description", description));
    final String itemId = response.path("itemId").asText();
    // An empty or absent itemId in the reply counts as failure, and the whole reply goes into the
    // error.
    if (!itemId.isEmpty()) {
        return itemId;
    } else {
        throw new RuntimeException("failed to create folder: " + Utils.toJson(response));
    }
  }

  public void moveItem(String itemId, String toFolderId) {
    // The item's current folder is needed because the item url contains it; items in the root
    // folder have no ownerFolder and use the root path.
    Request.JsonResponse item = getItem(itemId);

    String folder = null;
    if (item.hasNonNull("ownerFolder")) {
        folder = item.path("ownerFolder").asText();
    }

    String url = getItemUrl(itemId, folder) + "/move";
    final Request.JsonResponse response = post(url, ImmutableMap.of("folder", toFolderId));
    // A reply without success set to true raises a RuntimeException.
    assertSuccess(response);
  }

  public void updateItem(String itemId, String folderId, Map<String, String> content) {
      String url = getItemUrl(itemId, folderId) + "/update";
      post(url, content);
  }

  public Request.JsonResponse getItem(String itemId) {
      return get(String.format("/content/items/%s", itemId));
  }

  public Request.JsonResponse getItemData(String itemId) {
    return get(String.format("/content/items/%s/data", itemId));
  }

  public void addTags(String itemId, String... tags) {
    Request.JsonResponse item = getItem(itemId);
    List<String> tagList = new ArrayList<>();
    // Existing tags are read first because the update replaces the whole tag list. New tags are
    // appended with no duplicate removal, so existing a,b plus c and a gives a,b,c,a.
    for (JsonNode node: item.path("tags")) {
      String tag = node.asText();
      tagList.add(tag);
    }

    Collections.addAll(tagList, tags);

    Map<String, String> content = ImmutableMap.of("tags",
        tagList.stream().collect(Collectors.joining(",")));
    // asText(null) yields null when the item has no ownerFolder, which selects the root item path.
    updateItem(itemId, item.path("ownerFolder").asText(null), content);
  }

  public Request.JsonResponse getSelf() {
    return get("/portals/self");
  }

  /**
   * Returns empty when the geoanalytics helper is not configured or not reachable; the
   * geoenrichment and analysis lookups throw instead.
   */
  public Optional<String> getGeoAnalyticsUrl(ServiceUrlProvider serviceUrlProvider) {
      return getHelperServiceUrl("geoanalytics", serviceUrlProvider);
  }

  public String getGeoEnrichmentUrl(ServiceUrlProvider serviceUrlProvider) {
      Optional<String> url = getHelperServiceUrl("geoenrichment", serviceUrlProvider);
      if (url.isPresent())
          return url.get();
      else
          throw new InsightsException(LogCode.GE_NOT_AVAILABLE);
  }

    public String getSpatialAnalysisUrl(ServiceUrlProvider serviceUrlProvider) {
        Optional<String> url = getHelperServiceUrl("analysis", serviceUrlProvider);
        if (url.isPresent())
            return url.get();
        else
            throw new InsightsException(LogCode.SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE);
    }

    public void checkCanPerformNetworkAnalysis() {
      JsonNode helperServices = getHelperServices();
      // Both asynchronous network services must have urls; if either is missing, the method
      // throws.
      String asyncClosestFacility = helperServices.at("/asyncClosestFacility/url").asText(null);
      String asyncServiceArea = helperServices.at("/asyncServiceArea/url").asText(null);
      if (asyncClosestFacility == null || asyncServiceArea == null)
        throw new InsightsException(LogCode.NA_SERVICE_NOT_AVAILABLE);
    }

    // Returns the helper service url only if it is configured and reachable.
    private Optional<String> getHelperServiceUrl(String helperServiceKey, ServiceUrlProvider serviceUrlProvider) {
        Request.JsonResponse resp = getSelf();
        // A missing key at any level yields an empty string, which counts as not configured.
        final String url = resp.path("helperServices").path(helperServiceKey).path("url").asText();
        if (!url.isEmpty()) {
            // Reachability is tested on the url built by the provider, but the url returned is the
            // one listed by the portal.
            Client client = new Client(serviceUrlProvider.constructUrl(url));
            try {
                client.get("");
                return Optional.of(url);
            } catch (Exception e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

  private JsonNode getHelperServices() {
    return getSelf().path("helperServices");
  }

  public boolean isServiceNameAvailable(String name) {
    Request.JsonResponse self = getSelf();
    // The account id is preferred, with the org id as fallback; with neither, the check cannot be
    // made.
    String orgId = self.at("/user/accountId").asText(null);
    if (orgId == null)
      orgId = self.at("/user/orgId").asText(null);

    if (orgId != null) {
      String url = String.format("/portals/%s/isServiceNameAvailable", orgId);
      // Availability is checked only for Feature Service names.
      return get(url, ImmutableMap.of("name", name, "type", "Feature Service")).get("available").asBoolean();
    } else {
      throw new RuntimeException("accountId not found");
    }
  }

  public ServiceItem createService(String type, String createParameters) {
    String url = String.format("/content/users/%s/createService", getUsername());
    Request.JsonResponse response = post(url,
        ImmutableMap.of("targetType", type, "createParameters", createParameters));

    String serviceUrl = response.path("encodedServiceURL").asText();

    // Success is judged only by a non-empty encodedServiceURL; the item id is taken as given, even
    // if it is empty.
    if (!serviceUrl.isEmpty()) {
      return new ServiceItem(response.path("serviceItemId").asText(), serviceUrl);
    } else {
      throw new RuntimeException("failed to create service: " + Utils.toJson(response));
    }
  }

  public ServiceItem createFeatureService(Map<String, Object> parameters) {
    String createParameters;
    try {
      ObjectMapper mapper = new ObjectMapper();
      // The map is written out as JSON text, so a map holding only name Buffer_ds1 becomes
      // {"name":"Buffer_ds1"}.
      createParameters = mapper.writeValueAsString(parameters);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    return createService(FEATURE_SERVICE_TARGET_TYPE, createParameters);
  }

  public ServiceItem createFeatureService(String name) {
      return createService(FEATURE_SERVICE_TARGET_TYPE,
          new ObjectMapper().createObjectNode().put("name", name).toString());
  }

  /**
   * Pages and workbooks are both workspace services; a page also carries the itemType Insights
   * Page.
   */
  public ServiceItem createPage(String name) {
    return createService(WORKSPACE_SERVICE_TARGET_TYPE,
        new ObjectMapper().createObjectNode().put("name", name).put("itemType", "Insights Page").toString());
  }

  public ServiceItem createWorkbook(String name) {
    return createService(WORKSPACE_SERVICE_TARGET_TYPE,
        new ObjectMapper().createObjectNode().put("name", name).toString());
  }

  private String getItemUrl(String itemId, String folderId) {
      // Example: user u1, item abc and folder f9 give /content/users/u1/f9/items/abc, while a null
      // or empty folder gives /content/users/u1/items/abc.
      if (folderId == null || folderId.isEmpty())
          return String.format("/content/users/%s/items/%s", getUsername(), itemId);
      else
          return String.format("/content/users/%s/%s/items/%s", getUsername(), folderId, itemId);
  }

  private static void assertSuccess(JsonNode response) {
      if (!response.path("success").asBoolean())
          throw new RuntimeException("failed");
  }

  public abstract void checkAccess(String clientId);

  protected String getUsername() {
      return username;
  }

  public SearchResponse search(String query, int maxNumberOrResults) {
      return search(query, maxNumberOrResults, null);
  }

  public SearchResponse search(String query, int maxNumberOrResults, Integer start) {
      return get("/search", ImmutableMap.of("q", query, "num", maxNumberOrResults,
          "start", start == null ? 1 : start.intValue()), SearchResponse.class);
  }

  public SearchResponse searchGroups(String query, int maxNumberOrResults) {
      return get("/community/groups", ImmutableMap.of("q", query, "num", maxNumberOrResults), SearchResponse.class);
  }

  /**
   * Paging data from search replies: total matches, the start index of the next page, and the ids
   * found.
   */
  public static class SearchResponse extends Request.BaseResponse {
    public int total;
    public int nextStart;
    public List<Result> results;
  }

  public static class Result {
    public String id;
  }
}
