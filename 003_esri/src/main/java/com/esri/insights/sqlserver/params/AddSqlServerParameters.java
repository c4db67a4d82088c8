/*
 * Holds the settings for the add-sqlserver tool as read from JSON: the relational catalog service,
 * the catalog id of the source, and location definitions that each pair a geometry field with key
 * fields. Jackson builds instances through the annotated constructors. The constructors and
 * getters copy the collections, so a caller that changes its own list or set does not change the
 * stored one.
 */
package com.esri.insights.sqlserver.params;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.catalog.CatalogId;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jackson ignores a "name" property when reading JSON but still writes one from a getter, and the
 * tool type annotation carries the NAME constant below.
 */
@JsonIgnoreProperties(value = "name", allowGetters = true)
@JsonDeserialize(as = AddSqlServerParameters.class)
@ToolType(name = AddSqlServerParameters.NAME)
public class AddSqlServerParameters extends ToolParameters {
  public static final String NAME = "add-sqlserver";

  private final String relationalCatalogService;

  private final CatalogId catalogId;

  private final List<LocationDefinition> locationDefinitions;

  public AddSqlServerParameters(
      @JsonProperty("outDataset") String outDataset,
      @JsonProperty("relationalCatalogService") String relationalCatalogService,
      @JsonProperty("catalogId") CatalogId catalogId,
      @JsonProperty("locationDefinitions") List<LocationDefinition> locationDefinitions
  ) {
    super(outDataset);
    this.relationalCatalogService = relationalCatalogService;
    this.catalogId = catalogId;
    // Copying the list means that a missing or null locationDefinitions value throws
    // NullPointerException here, while the object is being built.
    this.locationDefinitions = new ArrayList<>(locationDefinitions);
  }

  @Override
  public List<String> getInputIds() {
    // Returns an immutable empty list, so these parameters name no input datasets.
    return Collections.emptyList();
  }

  public String getRelationalCatalogService() {
    return relationalCatalogService;
  }

  public CatalogId getCatalogId() {
    return catalogId;
  }

  public List<LocationDefinition> getLocationDefinitions() {
    return new ArrayList<>(locationDefinitions);
  }

  @Override
  public String toString() {
    return "AddSqlServerParameters{" +
        "relationalCatalogService='" + relationalCatalogService + '\'' +
        ", catalogId=" + catalogId +
        ", locationDefinitions=" + locationDefinitions +
        "} " + super.toString();
  }

  /**
   * Pairs one geometry field name with a set of key field names. The HashSet copy collapses
   * duplicate names, and a null set throws NullPointerException.
   */
  public static class LocationDefinition {
    private final String geoField;

    private final Set<String> keyFields;

    public LocationDefinition(
        @JsonProperty("geoField") String geoField,
        @JsonProperty("keyFields") Set<String> keyFields
    ) {
      this.geoField = geoField;
      this.keyFields = new HashSet<>(keyFields);
    }

    public String getGeoField() {
      return geoField;
    }

    public Set<String> getKeyFields() {
      return new HashSet<>(keyFields);
    }

    @Override
    public String toString() {
      return "LocationDefinition{" +
          "geoField='" + geoField + '\'' +
          ", keyFields=" + keyFields +
          '}';
    }
  }
}
