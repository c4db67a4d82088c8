/*
 * Runs the buffer tool as a GeoAnalytics CreateBuffers job. submit sends the dataset's geometry
 * layer with the distance, units and dissolve flag, and the overridden getters tell the
 * GAServiceTool base how to shape the result. Dissolved output keeps no source key and no
 * attributes, while undissolved output keeps the adjusted source fields and the geometry key.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.Buffer;
import com.esri.insights.client.geoanalytics.GAContext;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.utils.AGSUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class BufferToolGA extends GAServiceTool<BufferParameters> {

    private final String serviceUrlGA;

    protected Dataset dataset;

    public BufferToolGA(String serviceUrlGA, BufferParameters parameters, ArcGISServerRelationalDataStoreContext relDSContext, Dataset dataset) {
        super(parameters, relDSContext);
        this.serviceUrlGA = serviceUrlGA;
        this.dataset = dataset;
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        GPService.GPFeatureRecordSetLayer inputLayer = createInputLayer(dataset, params.geometryField);
        ServiceEndPoint url = serviceUrlProvider.constructUrl(serviceUrlGA + "/CreateBuffers");
        Buffer service = new Buffer(url, portal, workspace, context.featureServiceService,
                AGSUtils.bigDataType(dataset) ? GAContext.DataStore.spatiotemporal : GAContext.DataStore.relational);
        return service.submit(outDataset, inputLayer, params.distance, params.units, params.dissolve);
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected Dataset getSourceDataset() {
        return dataset;
    }

    @Override
    protected String getSourceKeyField() {
        // Dissolving merges buffers, so no output row maps back to a single source row and no key
        // field is given.
        return params.dissolve ? null : getGeometryKeyField(dataset, params.geometryField);
    }

    @Override
    protected String getGeometryOutField() {
        return params.outField;
    }

    @Override
    protected Map<String, Dataset.Field> getResultFields() {
        return params.dissolve ? new LinkedHashMap<>() : getDatasetAdjustedFields(dataset);
    }

    @Override
    protected Class getResultDatasetClass() {
        // Matches the store chosen in submit: big-data sources yield a BDSDataset, and others
        // yield a hosted dataset.
        return AGSUtils.bigDataType(dataset) ? BDSDataset.Simple.class : HostedDataset.Simple.class;
    }

}
