/*
 * Decides whether an address belongs to SharePoint/OneDrive by checking it against IPv4 subnets
 * published by Microsoft's Office endpoints web service. isAllowed refreshes a process-wide cached
 * subnet list through fetchEndpoints when the list is empty or stale, then tests the address
 * against it. All instances share this cache under a class-level lock.
 */
package com.esri.insights;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class OneDriveEndpointValidator {

  private static final Logger LOG = LoggerFactory.getLogger(OneDriveEndpointValidator.class);

  /**
   * One random id per JVM, sent as ClientRequestId with every fetch.
   */
  private static final UUID CLIENT_REQUEST_ID = UUID.randomUUID();

  private static final int CACHE_HOURS = 24;
  /**
   * Set at class load time, so staleness is measured from then until the first successful fetch;
   * the empty list alone is what forces that first fetch.
   */
  private static Instant lastFetch = Instant.now();
  private static Collection<SubnetUtils.SubnetInfo> allowedIPs = Set.of();

  public boolean isAllowed(InetAddress address) {
    // The class lock serializes fetches and reads of the static cache across all instances.
    synchronized (OneDriveEndpointValidator.class) {

      String hostAddress = address.getHostAddress();

      // A failed fetch is logged and the old list is kept; if that list is empty, the next call
      // tries again.
      if (allowedIPs.isEmpty() || isStale()) {
        try {
          allowedIPs = fetchEndpoints();
          lastFetch = Instant.now();
        } catch (IOException e) {
          LOG.error("Failed to retrieve allowed SharePoint/OneDrive IPs", e);
        }
      }

      // Only IPv4 addresses can match.
      return address instanceof Inet4Address && allowedIPs.stream().anyMatch(info -> info.isInRange(hostAddress));
    }
  }

  @VisibleForTesting
  protected Collection<SubnetUtils.SubnetInfo> fetchEndpoints() throws IOException {
    final Stopwatch stopwatch = Stopwatch.createStarted();
    JsonNode versions = get(String.format("https://endpoints.office.com/version?ClientRequestId=%s", CLIENT_REQUEST_ID));
    final Set<String> ips = new HashSet<>();

    // Each listed instance is queried for its SharePoint endpoints. An instance whose reply fails
    // or is not JSON is logged and skipped, so the result may be partial.
    for (JsonNode version : versions) {
      String instance = version.get("instance").asText();
      String url = String.format("https://endpoints.office.com/endpoints/%s?ServiceAreas=SharePoint&ClientRequestId=%s", instance, CLIENT_REQUEST_ID);
      try {
        JsonNode json = get(url);
        for (JsonNode e : json) {
          ips.addAll(getIPs(e));
        }
      } catch (Exception e) {
        LOG.info("response is not json for:" + url, e);
      }
    }

    LOG.trace("Fetched SharePoint/OneDrive IP addresses from https://endpoints.office.com in {}", stopwatch);

    // Each entry is parsed in CIDR notation, and entries that SubnetUtils rejects, such as IPv6
    // ranges, are dropped.
    return ips.stream().map(ip -> {
      try {
        return new SubnetUtils(ip).getInfo();
      } catch (IllegalArgumentException e) {
        LOG.trace(e.getMessage());
      }
      return null;
    }).filter(Objects::nonNull).collect(Collectors.toList());
  }

  private JsonNode get(String url) throws IOException {
    // A new client is created for each request and closed once the body is parsed.
    try (CloseableHttpClient client = getClient()) {
      HttpGet get = new HttpGet(url);
      HttpResponse response = client.execute(get);
      try (InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
        return JsonUtils.fromJson(reader);
      }
    }
  }

  /**
   * Entries without an "ips" array contribute nothing.
   */
  private static List<String> getIPs(JsonNode res) {
    List<String> ips = new ArrayList<>();
    JsonNode ipAddresses = res.get("ips");
    if (ipAddresses != null) {
      for (JsonNode ip : ipAddresses) {
        ips.add(ip.asText());
      }
    }
    return ips;
  }

  @VisibleForTesting
  CloseableHttpClient getClient() {
    return HttpClients.createSystem();
  }

  @VisibleForTesting
  boolean isStale() {
    // toHours truncates, so the cache goes stale only after 25 full hours: 24 hours 59 minutes
    // gives 24, which is not greater than 24.
    return Duration.between(lastFetch, Instant.now()).toHours() > CACHE_HOURS;
  }

}
