/*
 * Immutable holder for a portal item's url, type and owner, built by Jackson through the annotated
 * constructor from JSON fields of those same names and read back only through getters.
 */
package com.esri.insights.portal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceItem {
  private final String url;
  private final String type;
  private final String owner;

  @JsonCreator
  public ServiceItem(@JsonProperty("url") String url, @JsonProperty("type") String type, @JsonProperty("owner") String owner) {
    this.url = url;
    this.type = type;
    this.owner = owner;
  }

  public String getUrl() {
    return url;
  }

  public String getType() {
    return type;
  }

  public String getOwner() {
    return owner;
  }
}
