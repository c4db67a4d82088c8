/*
 * Describes a queryable dataset that is backed by an analytic dataset and can publish a feature
 * service. It comes in two shapes. Simple has one ADS key field and one extent. Multi keys both by
 * entity ID. The relational catalog service is a separate setting, which ADSDatasetFactory fills
 * from the analytic dataset's sourceCatalog.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

public interface ADSDataset<T extends Dataset.Field> extends QueryableDataset<T>, FeatureServiceHandler {

     /**
      * The name used for the object-id column.
      */
     String OID = "esri_oid";
     int MAX_FIELD_BYTE_LENGTH = 30;
     interface Simple extends ADSDataset<Dataset.Field.Simple>, SimpleDataset {

         String getAdsKeyField();

         /**
          * Jackson leaves the extent out of serialized output.
          */
         @JsonIgnore
         FeatureLayer.Extent getExistingExtent();
    }

     interface Multi extends ADSDataset<Dataset.Field.Multi>, MultiDataset {
         /**
          * Jackson serializes this only when the Internal view is active.
          */
         @JsonView(View.Internal.class)
         List<String> getKeyFields();

         String getAdsKeyField(String entityID);

         @JsonIgnore
         FeatureLayer.Extent getExistingExtent(String entityID);

     }

    /**
     * The persist flag and the extent are passed through to the service creation.
     */
    void createFeatureService(String serviceName, String  layerName, Workspace workspace, FeatureServiceService featureServiceService, String extractCatalogName, FeatureLayer.Extent extent, boolean persist);

    AnalyticDataset getAnalyticDataset();

    void setAnalyticDataset(AnalyticDataset analyticDataset);

     String getRelationalCatalogService();

     void setRelationalCatalogService(String analyticDataset);

    void generateFields(FeatureServiceService featureServiceService) throws Exception;
}
