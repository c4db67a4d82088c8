/*
 * Jackson-serialized body that FeatureServiceRequestHandler returns for a service description. It
 * holds the extension name, the description as contents, and a two-level resources tree. Each
 * outer entry groups inner entries, and each inner entry pairs a layer or table name with its full
 * FeatureLayerDescription.
 */
package com.esri.insights.legacy;

import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

class AGSResponseContainer {
  private final String name;
  private final Object contents;
  private final List<OuterResource> resources;

  /**
   * Without resources, the container serializes an empty resources list.
   */
  public AGSResponseContainer(String name, Object contents) {
    this.name = name;
    this.contents = contents;
    this.resources = new ArrayList<>();
  }

  public AGSResponseContainer(String name, Object contents, List<OuterResource> resources) {
    this.name = name;
    this.contents = contents;
    // Lists are copied on construction and again by each getter, so later changes to a caller's
    // list object do not reach the container, and the container's list cannot be changed through a
    // returned list.
    this.resources = new ArrayList<>(resources);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("resources")
  public List<OuterResource> getResources() {
    return new ArrayList<>(resources);
  }

  @JsonProperty("contents")
  public Object getContents() {
    return contents;
  }

  /**
   * Named group, such as the layers or tables group built by the request handler, holding its
   * inner entries.
   */
  public static class OuterResource {
    private final String name;
    private final List<InnerResource> resources;

    public OuterResource(String name, List<InnerResource> resources) {
      this.name = name;
      this.resources = new ArrayList<>(resources);
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("resources")
    public List<InnerResource> getResources() {
      return new ArrayList<>(resources);
    }
  }

  /**
   * One layer or table: its name and the description produced for it.
   */
  public static class InnerResource {
    private final String name;
    private final FeatureLayerDescription contents;

    public InnerResource(String name, FeatureLayerDescription contents) {
      this.name = name;
      this.contents = contents;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("contents")
    public FeatureLayerDescription getContents() {
      return contents;
    }
  }


}
