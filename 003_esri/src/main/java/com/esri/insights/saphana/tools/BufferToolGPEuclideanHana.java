/*
 * Fits the Euclidean buffer tool to SAP HANA in the same way as the drive-time version, through
 * two hooks of its base class. getInputDataset makes sure the buffer runs on a HANA dataset by
 * passing the input through the importer. generateResult hands the buffered features and layer
 * fields to HanaGPToolUtils.generateDataset, which writes them out with the injected runner.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferToolGPEuclidean;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaConnectionDetails;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.Collection;
import java.util.Iterator;

public class BufferToolGPEuclideanHana extends BufferToolGPEuclidean<HanaField> {
    private final HanaConnectionDetails hanaConnectionDetails;
    private final HanaSpatialReferenceService hanaSpatialReferenceService;
    private final DatasetImporterHana hanaDatasetImporter;
    private final HanaSQLRunner hanaSQLRunner;
    /**
     * Kept as given by the caller, which may not be a HANA dataset; only its name is used once the
     * imported dataset exists.
     */
    private final Dataset<? extends Field> inDataset;

    public BufferToolGPEuclideanHana(final Dataset<? extends Field> inDataset, BufferParameters.Params params, RequestService requestService,
                                     HanaConnectionDetails hanaConnectionDetails,
                                     HanaSpatialReferenceService hanaSpatialReferenceService,
                                     DatasetImporterHana hanaDatasetImporter,
                                     HanaSQLRunner runner) {
        super(requestService, params);
        this.inDataset = inDataset;
        this.hanaConnectionDetails = hanaConnectionDetails;
        this.hanaSpatialReferenceService = hanaSpatialReferenceService;
        this.hanaDatasetImporter = hanaDatasetImporter;
        this.hanaSQLRunner = runner;
    }

    @Override
    protected Dataset<HanaField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
        // The returned HanaDataset, not inDataset, is what the base tool buffers.
        return hanaDatasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
    }

    @Override
    protected Result generateResult(Dataset<HanaField> dataset, Collection<com.esri.insights.api.featurelayer.Field> layerFields, FeatureLayerGeometryField layerGeometryField, String layerKeyFieldName, Iterator<Feature> featureIterator,
                                    ResultReceiver resultReceiver) {

        // Takes the output field name from the buffer parameters and names the result after the
        // original input dataset.
        return HanaGPToolUtils.generateDataset(layerFields, layerGeometryField, featureIterator,
                layerKeyFieldName, dataset, hanaConnectionDetails,
                parameters.getOutField(), inDataset.getName(), "",
                hanaSpatialReferenceService,
                hanaSQLRunner, resultReceiver);
    }

}
