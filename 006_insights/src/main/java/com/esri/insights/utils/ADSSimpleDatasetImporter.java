/*
 * Imports one analytic dataset into a single hosted simple dataset. The constructor creates that
 * target dataset under the superclass's datasetId, so getResultDataset has a value before the
 * import runs. doImport then copies the features into it.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.workspace.Workspace;

import java.util.List;

public class ADSSimpleDatasetImporter extends ADSDatasetImporter<HostedDataset.Simple> {

    /**
     * Built in the constructor, so finish returns this same object whether or not doImport copied
     * anything.
     */
    HostedDataset.Simple resultDataset;

    public ADSSimpleDatasetImporter(Workspace workspace, RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService,
                                    ServiceUrlProvider serviceUrlProvider, AnalyticDataset ads, String datasetId, List<String> fields,
                                    Long timestamp, ExtractType extractType) {
        super(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, ads, datasetId, fields, extractType);
        resultDataset = createHostedFromADS(workspace, relationalDataStoreService, ads, this.datasetId, timestamp);
    }

    public ADSSimpleDatasetImporter(Workspace workspace, RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService,
                                    ServiceUrlProvider serviceUrlProvider, AnalyticDataset ads, String datasetId, List<String> fields,
                                    Long timestamp, boolean hasCopyLimit, ExtractType extractType) {
        // The delegated constructor runs first, so the value set here replaces the hasCopyLimit
        // that the superclass set.
        this(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, ads, datasetId, fields, timestamp, extractType);
        this.hasCopyLimit = hasCopyLimit;
    }

    @Override
    public HostedDataset.Simple getResultDataset() {
        return resultDataset;
    }

    @Override
    protected void doImport(FeatureLayerQuery featureLayerQuery) {
        // The copy receives the flag as it was on entry, and the field itself is left true once
        // this call returns.
        boolean supplFeatImpl = supplementFeatures;
        supplementFeatures = true;
        copyFeatureLayerADSNative(getResultDataset(), featureLayerQuery.geometry, hasCopyLimit, supplFeatImpl);
    }
}
