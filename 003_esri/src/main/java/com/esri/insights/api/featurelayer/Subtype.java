/*
 * Holds a subtype's code, name and per-field coded value domains as deserialized from JSON, and
 * exposes them under the REST visible view.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

public class Subtype {
  private final Object code;
  private final String name;
  private final Map<String, CodedValueDomain> domains;

  public Subtype(
    @JsonProperty("id") Object code,
    @JsonProperty("name") String name,
    @JsonProperty("domains") Map<String, CodedValueDomain> domains) {
    this.code = code;
    this.name = name;

    this.domains = ListUtils.newMap(domains);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("id")
  public long getId() {
    // The code arrives as any JSON value; only numeric codes convert, via longValue, so 3.7 would
    // yield 3, and any other type throws IllegalStateException.
    if (code instanceof Number) {
      return ((Number) code).longValue();
    }
    throw new IllegalStateException("subtype code can only be integer or long value");
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonInclude
  @JsonProperty("domains")
  public Map<String, CodedValueDomain> getDomains() {
    return domains;
  }
}
