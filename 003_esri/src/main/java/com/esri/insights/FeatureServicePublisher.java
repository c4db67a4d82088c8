/*
 * Defines the contract for publishing a dataset as a feature service, along with the parameter
 * shapes for a publish request and the per-field override used in publishing and export. Both
 * parameter forms share a name, field overrides and a list of integer entity types. One form
 * refers to a dataset by a string; the other embeds the dataset encoded by JsonUtils.toJson64. A
 * field override is a JSON-mapped value that can hide a field, give it an alias or attach drawing
 * info.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public interface FeatureServicePublisher {

  /**
   * datasetId and entityTypes may be null.
   */
  PublishedDatasetDetails publishFeatureService(
      String itemName,
      @Nullable String datasetId,
      Dataset<? extends Field> dataset,
      @Nullable List<? extends EntityType> entityTypes,
      Collection<FieldOverride> fieldOverrides,
      CancellationService cancellationService
  );

  /**
   * All getters are marked JsonIgnore, so Jackson does not serialize these properties through
   * them.
   */
  class Params {
    private final String name;
    private final Collection<FieldOverride> fieldOverrides;
    private final List<Integer> entityTypes;

    public Params(String name, Collection<FieldOverride> fieldOverrides, List<Integer> entityTypes) {
      this.name = name;
      this.fieldOverrides = ListUtils.newList(fieldOverrides);
      this.entityTypes = ListUtils.newList(entityTypes);
    }

    @JsonIgnore
    public Collection<FieldOverride> getFieldOverrides() {
      return ListUtils.newList(fieldOverrides);
    }

    @JsonIgnore
    public String getName() {
      return name;
    }

    @JsonIgnore
    public List<Integer> getEntityTypes() {
      return ListUtils.newList(entityTypes);
    }
  }

  class ByRefParams extends Params {

    /**
     * Stored as the string the caller gives, whereas ByValParams encodes a Dataset object.
     */
    private final String dataset;

    public ByRefParams(String dataset, String name, Collection<FieldOverride> fieldOverrides, List<Integer> entityTypes) {
      super(name, fieldOverrides, entityTypes);
      this.dataset = dataset;
    }

    @JsonIgnore
    public String getDataset() {
      return dataset;
    }
  }

  class ByValParams extends Params {

    private final String dataset;

    public ByValParams(Dataset dataset, String name, Collection<FieldOverride> fieldOverrides, List<Integer> entityTypes) {
      super(name, fieldOverrides, entityTypes);
      // The dataset is encoded at construction, so later changes to the Dataset object do not
      // reach the stored string.
      this.dataset = JsonUtils.toJson64(dataset);
    }

    @JsonIgnore
    public String getDataset() {
      return dataset;
    }
  }




  class FieldOverride {
    private final boolean hide;
    private final String alias;
    /**
     * Kept as a raw JSON tree; its structure is not checked here.
     */
    private final JsonNode drawingInfo;
    private final String field;

    /**
     * The annotated constructor lets Jackson build instances from JSON keys hide, alias,
     * drawingInfo and field; under Jackson's default settings a missing hide becomes false.
     */
    public FieldOverride(@JsonProperty("hide") boolean hide, @JsonProperty("alias") String alias, @JsonProperty("drawingInfo") JsonNode drawingInfo, @JsonProperty("field") String field) {
      this.hide = hide;
      this.alias = alias;
      this.drawingInfo = drawingInfo;
      this.field = field;
    }

    @JsonProperty("hide")
    public boolean isHide() {
      return hide;
    }

    @JsonProperty("alias")
    public String getAlias() {
      return alias;
    }

    @JsonProperty("drawingInfo")
    public JsonNode getDrawingInfo() {
      return drawingInfo;
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }
  }

}
