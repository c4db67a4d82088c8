/*
 * Describes where an analytic dataset comes from: a relational catalog service, one entity's
 * catalog id, the location definitions to map, and the required items and usage ids to carry
 * along. Jackson builds it from JSON through the annotated constructor. AddADS reads it through
 * the getters.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ADSSource extends AddDataSource {
   private final String          relationalCatalogService;
   private final String          catalogId;
   private final List<AnalyticDataset.LocationDefinition> locationDefinitions;
   private final Collection<RequiredItem> requiredItems;
   private final Collection<String> usageIds;

   public ADSSource(@JsonProperty("relationalCatalogService") String relationalCatalogService,
                    @JsonProperty("catalogId") String catalogId,
                    @JsonProperty("locationDefinitions") List<AnalyticDataset.LocationDefinition> locationDefinitions,
                    @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                    @JsonProperty("usageIds") Collection<String> usageIds) {
      this.relationalCatalogService = relationalCatalogService;
      this.catalogId = catalogId;
      // Stored and returned as the same list, so AddADS's in-place renaming of each definition's
      // geoField is visible to every later reader.
      this.locationDefinitions = locationDefinitions;
      // A null requiredItems or usageIds becomes an empty list, and a non-null one is copied, so
      // later changes to the caller's collection do not reach this object.
      this.requiredItems       =  requiredItems!=null?new ArrayList<>(requiredItems):new ArrayList<>();
      this.usageIds       =  usageIds!=null?new ArrayList<>(usageIds):new ArrayList<>();
   }

   public String getRelationalCatalogService() {
      return relationalCatalogService;
   }

   public String getCatalogId() {
      return catalogId;
   }

   public List<AnalyticDataset.LocationDefinition> getLocationDefinitions() {
      return locationDefinitions;
   }

   public Collection<RequiredItem> getRequiredItems() {
      // Each call returns a fresh copy, so callers cannot change the stored items.
      return new ArrayList<>(requiredItems);
   }

   public Collection<String> getUsageIds() {
      return new ArrayList<>(usageIds);
   }
}
