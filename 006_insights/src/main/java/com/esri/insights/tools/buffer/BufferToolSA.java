/*
 * Runs the buffer tool through the portal's spatial analysis service, either as straight-distance
 * buffers or as drive-time areas for a travel mode. submit builds the input layer and a spatial
 * context from the geometry field's extent and spatial reference, then chooses the task by buffer
 * type. Any other type raises an INVALID_PARAMETER InsightsException. The getters tell the
 * GPServiceTool base which dataset and output field the result belongs to.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.SpatialContext;
import com.esri.insights.client.spatialanalysis.Buffer;
import com.esri.insights.client.spatialanalysis.DriveTimeAreas;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.GPServiceTool;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class BufferToolSA extends GPServiceTool<BufferParameters> {

    protected final Dataset dataset;

    public BufferToolSA(BufferParameters parameters, ArcGISServerRelationalDataStoreContext relDSContext, Dataset dataset) {
        super(parameters, relDSContext);
        this.dataset = dataset;
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        String serviceUrlSA = portal.getSpatialAnalysisUrl(serviceUrlProvider);
        GPService.GPFeatureRecordSetLayer inputLayer = createInputLayer(dataset, params.geometryField);
        // The cast expects the named field to be a geometry field, whose extent and spatial
        // reference become the processing context for either task.
        Dataset.GeometryField geometryField = (Dataset.GeometryField) dataset.getField(params.geometryField);
        SpatialContext spatialContext = new SpatialContext(geometryField.getExtent(), geometryField.getSpatialReference());
        if (params.type == BufferType.euclidean) {
            ServiceEndPoint url = serviceUrlProvider.constructUrl(serviceUrlSA + "/CreateBuffers");
            Buffer service = new Buffer(url, portal, workspace, featureServiceService);
            return service.submit(outDataset, inputLayer, params.distance, params.units, params.dissolve, spatialContext);
        }
        else if (params.type == BufferType.travelmode) {
            // Network analysis permission is checked before the drive-time URL is built or any job
            // is submitted.
            portal.checkCanPerformNetworkAnalysis();
            ServiceEndPoint url = serviceUrlProvider.constructUrl(serviceUrlSA + "/CreateDriveTimeAreas");
            DriveTimeAreas service = new DriveTimeAreas(url, portal, workspace, featureServiceService);
            // Drive-time parameters are assembled into a map first and then submitted, whereas the
            // euclidean path passes its values to submit directly.
            Map<String, Object> parameters = service.getParameters(inputLayer, params.distance, params.units, params.dissolve, params.travelMode, spatialContext);
            return service.submit(outDataset, parameters);
        }
        else
            throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of(
                    "parameter", "type",
                    "value", String.valueOf(params.type),
                    "tool", "buffer"
            ));
    }

    @Override
    protected String getGeometryOutField() {
        return params.outField;
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected Dataset getSourceDataset() {
        return dataset;
    }
}
