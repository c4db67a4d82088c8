/*
 * Converts a single BDS dataset into a hosted dataset through the shared FeatureLayerImporter
 * process. It adds only a constructor that fixes some options.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.workspace.Workspace;

import java.util.List;

public class BDSDatasetImporter extends FeatureLayerImporter<BDSDataset.Simple> {

    public BDSDatasetImporter(
            Workspace workspace,
            ServiceUrlProvider serviceUrlProvider,
            RelationalDataStoreService relationalDataStoreService,
            FeatureServiceServiceAGS featureServiceService,
            BDSDataset.Simple sourceDataset,
            List<String> includeFields,
            boolean replaceSource,
            ExtractType extractType) {
        // The literal false and the three trailing nulls are always passed, so callers of this
        // class cannot set those superclass options.
        super(
            workspace, 
            serviceUrlProvider,
            relationalDataStoreService, 
            featureServiceService,
            sourceDataset, 
            includeFields, 
            replaceSource,
            false,
            extractType,
            null,
            null,
            null);
    }
        
}
