/*
 * Describes the createService request body that ADSFeatureServicePublisher serializes with
 * JsonUtils.toJson. It carries fixed values for type, description, capabilities, provider and
 * tags, plus a single layers entry. It also carries the service name, the source catalog, an
 * optional workspace id and the fields of the publisher's params. The runtime class of the params
 * decides whether the dataset is sent by reference or by value.
 */
package com.esri.insights.legacy;

import com.esri.insights.FeatureServicePublisher;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

class FeatureServiceCreateParameters {

  private final static String TYPE = "FeatureServer";
  private final static String DESCRIPTION = "";
  private final static String CAPABILITIES = "Query";
  private final static String PROVIDER = "ADS";
  private static final String LAYERS_JSON = "{\"0\": {\"id\": 0,\"name\": \"placeholder\",\"type\": \"Feature Layer\"}}";
  private static final String TAGS = "insights-feature-layer";

  private final String name;
  private final String workspaceId;
  private final String sourceCatalog;
  private final FeatureServicePublisher.Params parameters;

  public FeatureServiceCreateParameters(String name, @Nullable String workspaceId, String sourceCatalog, FeatureServicePublisher.Params parameters) {
    this.name = name;
    this.workspaceId = workspaceId;
    this.sourceCatalog = sourceCatalog;
    this.parameters = parameters;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("type")
  public String getType() {
    return TYPE;
  }

  @JsonProperty("description")
  public String getDescription() {
    return DESCRIPTION;
  }

  @JsonProperty("capabilities")
  public String getCapabilities() {
    return CAPABILITIES;
  }

  @JsonProperty("provider")
  public String getProvider() {
    return PROVIDER;
  }

  @JsonProperty("sourceCatalog")
  public String getSourceCatalog() {
    return sourceCatalog;
  }

  @JsonRawValue
  @JsonProperty("layers")
  public String getLayers() {
    return LAYERS_JSON;
  }

  /**
   * Null in the by-value case, where the publisher passes no workspace.
   */
  @Nullable
  @JsonProperty("workspaceId")
  public String getWorkspaceId() {
    return workspaceId;
  }

  @Nullable
  @JsonProperty("datasetId")
  public String getDatasetId() {
    // Set only for ByRefParams, holding the dataset id. For ByValParams this returns null and
    // getDataset carries the dataset instead, so at most one of the two is non-null.
    if (parameters instanceof FeatureServicePublisher.ByRefParams) {
      return ((FeatureServicePublisher.ByRefParams) parameters).getDataset();
    } else {
      return null;
    }
  }

  @Nullable
  @JsonProperty("dataset")
  public String getDataset() {
    if (parameters instanceof FeatureServicePublisher.ByValParams) {
      return ((FeatureServicePublisher.ByValParams) parameters).getDataset();
    } else {
      return null;
    }
  }

  /**
   * Field overrides and entity type indexes are read from whichever params kind was given.
   */
  @JsonProperty("fieldOverrides")
  public Collection<FeatureServicePublisher.FieldOverride> getFieldOverrides() {
    return parameters.getFieldOverrides();
  }

  @JsonProperty("entityTypes")
  public List<Integer> getEntityTypes() {
    return parameters.getEntityTypes();
  }

  @JsonProperty("tags")
  public String getTags() {
    return TAGS;
  }

}
