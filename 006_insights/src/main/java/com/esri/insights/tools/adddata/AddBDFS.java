/*
 * Builds a dataset description from service metadata: it fetches service info from the URL in the
 * parameters, creates the dataset with the service's name and time, and adds every reported field
 * with its name also used as its alias. A geometry field is appended only when the service reports
 * a geometry type.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.BDSService;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.BDSServiceClient;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.AGSTool;
import com.esri.insights.utils.PostgresSanitizer;

public class AddBDFS extends AGSTool<AddDataParameters<BDFSSource>> {

    public AddBDFS(AddDataParameters params, Context context) {
        super(params, context);
    }

    public Dataset execute(String outDataset) {
        BDSServiceClient bdsClient = new BDSServiceClient(serviceUrlProvider.constructUrl(params.data.url));
        BDSService service = bdsClient.getInfo();

        BDFS dataset = AGSDatasetFactory.createBDFS(outDataset, service.name, params.data.url, workspace);
        dataset.setTime(service.time);

        // Fields are added before the geometry field so the shape name below is sanitized against
        // all of them.
        service.fields.forEach(f -> dataset.addField(f.name, f.name, f.type));
        if (service.geometryType != null) {
            // Extent bounds are left null; only the service's spatial reference is carried.
            FeatureLayer.Extent extent = new FeatureLayer.Extent(null, null, null, null, service.spatialReference);
            String geometryField = PostgresSanitizer.getSanitizedFieldName("shape", dataset.getFields());
            dataset.addField(geometryField, "Location", service.geometryType, extent);
        }

        return dataset;
    }
}
