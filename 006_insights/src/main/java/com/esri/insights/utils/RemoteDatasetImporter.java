/*
 * Feature layer importer typed for remote datasets that adds no behaviour of its own, only two
 * constructors. The short constructor passes null for the maximum record count, drawing info and
 * display field. With those nulls, createDataset leaves the drawing info unset and clears the
 * display field. The long constructor forwards all three values to FeatureLayerImporter unchanged.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class RemoteDatasetImporter extends FeatureLayerImporter<RemoteDataset> {

  public RemoteDatasetImporter(Workspace workspace,
                              ServiceUrlProvider serviceUrlProvider,
                                RelationalDataStoreService relationalDataStoreService,
                                FeatureServiceServiceAGS featureServiceService,
                                RemoteDataset sourceDataset,
                                List<String> fields,
                                boolean replaceSource,
                                boolean extractDateComponents,
                                ExtractType extractType) {
    // The last three nulls are maxRecordCount, drawingInfo and displayField, in that order.
    super(workspace, serviceUrlProvider, relationalDataStoreService, featureServiceService, sourceDataset, fields, replaceSource, extractDateComponents,extractType, null, null,null);
  }

  public RemoteDatasetImporter(Workspace workspace,
                               ServiceUrlProvider serviceUrlProvider,
                               RelationalDataStoreService relationalDataStoreService,
                               FeatureServiceServiceAGS featureServiceService,
                               RemoteDataset sourceDataset,
                               List<String> fields,
                               boolean replaceSource,
                               boolean extractDateComponents,
                               ExtractType extractType,
                               int maxRecordCount,
                               JsonNode drawingInfo,
                               String displayField
           ) {
    // maxRecordCount is an int boxed to Integer here, so this constructor never passes a null
    // record limit.
    super(workspace, serviceUrlProvider, relationalDataStoreService, featureServiceService, sourceDataset, fields, replaceSource, extractDateComponents,extractType, maxRecordCount, drawingInfo,displayField);
  }
}
