/*
 * Runs a density calculation on a hosted dataset through the remote spatial analysis service and
 * turns its output into a filtered hosted dataset. submit builds the CalculateDensity endpoint,
 * wraps the chosen geometry field of the source dataset as the input layer, and passes that
 * field's extent and spatial reference along with the parameter values. finish lets the base class
 * register the output without a layer, points the result at a new view over the output table, and
 * only then creates the feature layer.
 */
package com.esri.insights.tools.calcdensity;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.SpatialContext;
import com.esri.insights.client.spatialanalysis.CalculateDensity;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.GPServiceTool;
import com.esri.insights.utils.SQLUtils;

public class CalcDensityTool extends GPServiceTool<CalcDensityParameters> {

    private final HostedDataset dataset;

    public CalcDensityTool(CalcDensityParameters parameters, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(parameters, context);
        this.dataset = dataset;
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        // The endpoint is the portal's spatial analysis URL with "/CalculateDensity" appended.
        final ServiceEndPoint serviceUrlSA = serviceUrlProvider.constructUrl(portal.getSpatialAnalysisUrl(serviceUrlProvider) + "/CalculateDensity");
        final CalculateDensity service = new CalculateDensity(serviceUrlSA, portal, workspace, featureServiceService);

        final GPService.GPFeatureRecordSetLayer inputLayer = createInputLayer(dataset, params.geometryField);
        // The cast requires params.geometryField to name a geometry field of the dataset.
        final Dataset.GeometryField geometryField = (Dataset.GeometryField) dataset.getField(params.geometryField);
        final SpatialContext spatialContext = new SpatialContext(geometryField.getExtent(), geometryField.getSpatialReference());

        return service.submit(
                outDataset,
                inputLayer,
                spatialContext,
                params.field,
                params.radius,
                params.radiusUnits,
                params.areaUnits,
                params.classificationType,
                params.numClasses
        );
    }

    @Override
    protected void updateParameterFieldNames() {
        // The count field is optional; when it is null there is nothing to rename.
        if (params.field != null) {
            params.field = getUpdatedFieldName(dataset, dataset.getField(params.field));
        }
    }

    @Override
    protected HostedDataset getSourceDataset() {
        return dataset;
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected String getGeometryOutField() {
        return params.outField;
    }

    @Override
    protected Dataset finish(String outDataset, ServiceItem serviceItem, boolean createLayer) {
        // Always passes false rather than createLayer, because the layer is created at the end of
        // this method once the table has been switched.
        final HostedDataset hostedResult = (HostedDataset) super.finish(outDataset, serviceItem, false);

        // expose the result through a view that leaves out density class 1
        final String sql = String.format("SELECT * FROM %s WHERE class <> 1", SQLUtils.escapeIdentifier(hostedResult.getTable()));
        final String filteredTable = relationalDataStoreService.generateSchemaTableName();
        // The SQL above was built from the original output table before this call, so the view
        // reads the unfiltered table while the dataset now points at the view.
        hostedResult.setTable(filteredTable);
        relationalDataStoreService.createView(hostedResult.getTable(), sql);

        // Created after the table switch so the layer is built over the view.
        hostedResult.createAndSetFeatureLayer(featureServiceService);

        return hostedResult;
    }
}
