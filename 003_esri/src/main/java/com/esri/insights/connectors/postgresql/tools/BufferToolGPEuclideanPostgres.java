/*
 * Adapts the Euclidean buffer tool to PostgreSQL, with the base class running the analysis. This
 * class supplies the constructor's dataset as input and stores the returned features through
 * GPToolUtils. It uses a PostgreSQLRunner built from the given DataSource and has no feature-count
 * step.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.GPToolUtils;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferToolGPEuclidean;

import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

public class BufferToolGPEuclideanPostgres extends BufferToolGPEuclidean<PostgresField> {

    private final PostgreSQLRunner sqlRunner;
    private final ExtentService extentService;
    private final PostgresDataset inDataset;

    public BufferToolGPEuclideanPostgres(PostgresDataset inDataset, BufferParameters.Params toolParameters, DataSource dataSource, RequestService requestService, ExtentService extentService) {
        super(requestService, toolParameters);
        this.inDataset = inDataset;
        this.sqlRunner = new PostgreSQLRunner(dataSource);
        this.extentService = extentService;
    }

    @Override
    protected Dataset<PostgresField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
        // The raw cast returns the constructor dataset; neither argument is used.
        return (Dataset) inDataset;
    }

    @Override
    protected Result generateResult(Dataset<PostgresField> dataset, Collection<Field> featurelayerFields, FeatureLayerGeometryField serviceGeometryField, String layerKeyFieldName, Iterator<Feature> featureIterator, ResultReceiver resultReceiver) {
        // Both the shape field and the dataset passed to generateDataset come from the
        // constructor's dataset, not from the dataset argument.
        PostgresField shapeField = (PostgresField) inDataset.getField(parameters.getGeometryField());
        return GPToolUtils.generateDataset(featurelayerFields, serviceGeometryField, featureIterator, layerKeyFieldName, (Dataset) inDataset, sqlRunner, parameters.getOutField(), shapeField, inDataset.getName(), extentService, "", resultReceiver);
    }
}
