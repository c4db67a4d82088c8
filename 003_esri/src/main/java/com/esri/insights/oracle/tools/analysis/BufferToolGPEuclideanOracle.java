/*
 * Adapts the Euclidean buffer tool to Oracle by overriding two base-class hooks. getInputDataset
 * obtains an Oracle dataset through the importer. generateResult writes the buffered features as a
 * new dataset through the shared Oracle helper, which also gets the index service for the output.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.tools.toolutils.OracleGPToolUtils;

import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

public class BufferToolGPEuclideanOracle extends BufferToolGPEuclidean<OracleField> {
    private final DataSource dataSource;
    private final DatasetImporterOracle datasetImporter;
    private final OracleIndexService indexService;
    /**
     * Held unchanged so that generateResult can name the output after the original input.
     */
    private final Dataset<? extends Field> inDataset;

    public BufferToolGPEuclideanOracle(Dataset<? extends Field> inDataset, BufferParameters.Params params, DataSource dataSource,
                                       RequestService requestService, DatasetImporterOracle datasetImporter, OracleIndexService indexService) {
        super(requestService, params);
        this.inDataset = inDataset;
        this.dataSource = dataSource;
        this.datasetImporter = datasetImporter;
        this.indexService = indexService;
    }

    @Override
    protected Dataset<OracleField> getInputDataset(ResultReceiver resultReceiver,
                                                   QueryServiceProvider queryServiceProvider) {
        // Delegates to the importer's importIfNotOwned with the original input.
        return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
    }

    /**
     * Looks up the input geometry field by the configured name and passes it, with the features
     * and output field name, to the shared helper.
     */
    @Override
    protected Result generateResult(Dataset<OracleField> dataset,
                                    Collection<com.esri.insights.api.featurelayer.Field> layerFields, FeatureLayerGeometryField layerGeometryField,
                                    String layerKeyFieldName, Iterator<Feature> featureIterator, ResultReceiver resultReceiver) {
        OracleField shapeField = (OracleField) dataset.getField(parameters.getGeometryField());
        return OracleGPToolUtils.generateDataset(layerFields, layerGeometryField, featureIterator,
                layerKeyFieldName, dataset, dataSource, parameters.getOutField(), shapeField,
                inDataset.getName(), indexService, resultReceiver, "");
    }

}
