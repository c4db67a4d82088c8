/*
 * Pairs a view id with its AdsView definition, both read by Jackson through the annotated
 * constructor. Any other JSON properties are ignored.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewDefinition {
  private final String id;
  private final AdsView definition;

  public ViewDefinition(@JsonProperty("id") String id,
                        @JsonProperty("definition") AdsView definition) {
    this.id = id;
    this.definition = definition;
  }

  public String getId() {
    return id;
  }

  public AdsView getDefinition() {
    return definition;
  }
}
