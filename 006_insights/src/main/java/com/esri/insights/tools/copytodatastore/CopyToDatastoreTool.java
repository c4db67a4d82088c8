/*
 * Submits a big-data dataset to the portal's GeoAnalytics CopyToDataStore service. `submit` hands
 * off to `submitService`, which builds the endpoint, wraps the held dataset as the input layer and
 * sends it along with the parameters' extent and processing spatial reference. The result-name,
 * result-class and source hooks all describe the held dataset, so the copy keeps its name and is
 * typed as `BDSDataset.Simple`.
 */
package com.esri.insights.tools.copytodatastore;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.CopyToDatastore;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.utils.InsightsException;

public class CopyToDatastoreTool extends GAServiceTool<CopyToDatastoreParameters> {

    private final BDFS dataset;

    public CopyToDatastoreTool(CopyToDatastoreParameters params, ArcGISServerRelationalDataStoreContext context, BDFS dataset) {
        super(params, context);
        this.dataset = dataset;
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        return submitService(outDataset);
    }

    private ServiceItem submitService(String outDataset) {
        // The endpoint is the portal's GeoAnalytics URL plus "/CopyToDataStore"; when the portal
        // returns no GeoAnalytics URL, an `InsightsException` with `GEO_ANALYTICS_UNAVAILABLE` is
        // thrown and nothing is submitted.
        ServiceEndPoint serviceUrlGA = serviceUrlProvider.constructUrl(portal.getGeoAnalyticsUrl(serviceUrlProvider).orElseThrow(() -> new InsightsException(LogCode.GEO_ANALYTICS_UNAVAILABLE)) + "/CopyToDataStore");
        CopyToDatastore service = new CopyToDatastore(serviceUrlGA, portal, workspace, featureServiceService);
        //noinspection unchecked
        GPService.GPFeatureRecordSetLayer inputLayer = createInputLayer(dataset, null);
        // The output name passed in becomes the service's output dataset.
        return service.submit(outDataset, inputLayer, params.extent, params.processSR);
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected Class getResultDatasetClass() {
        return BDSDataset.Simple.class;
    }

    @Override
    protected Dataset getSourceDataset() {
        return dataset;
    }
}
