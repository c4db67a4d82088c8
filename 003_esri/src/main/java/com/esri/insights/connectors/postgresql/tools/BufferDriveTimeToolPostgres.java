/*
 * Adapts a drive-time buffer tool to PostgreSQL: the base class drives the analysis and calls back
 * into this class for the input dataset, a feature count and the writing of results. One
 * PostgreSQLRunner built from the DataSource is used both for the count query and for storing the
 * results through GPToolUtils.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.GPToolUtils;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferDriveTimeTool;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.sql.DataSource;

public class BufferDriveTimeToolPostgres extends BufferDriveTimeTool<PostgresField> {
    private final PostgreSQLRunner sqlRunner;
    private final ExtentService extentService;
    private final PostgresDataset dataset;

    public BufferDriveTimeToolPostgres(PostgresDataset inDataset, BufferParameters.Params toolParameters, DataSource dataSource, RequestService requestService, ExtentService extentService) {
        super(requestService, toolParameters);
        this.dataset = inDataset;
        // A new runner is built for each tool instance and is shared by getFeatureCount and
        // generateResult.
        this.sqlRunner = new PostgreSQLRunner(dataSource);
        this.extentService = extentService;
    }

    @Override
    protected Integer getFeatureCount(Dataset<? extends com.esri.insights.api.analysis.Field> dataset) {
        PostgresDataset postsgresDataset = (PostgresDataset) dataset;
        PostgresField geometryField = (PostgresField) postsgresDataset.getField(parameters.getGeometryField());
        EntityType<PostgresField> targetEntity = postsgresDataset.getEntityTypeForField(geometryField);
        String sql = postsgresDataset.getQuery(targetEntity, Collections.singletonList(geometryField));
        return getFeatureCount(sql);
    }

    private Integer getFeatureCount(String query) {
        // PostgreSQL requires an alias on a subquery in FROM, which is why d is given.
        String countSQL = String.format("SELECT Count(*) FROM (%s) d", query);
        return sqlRunner.query(countSQL, rs -> {
            // COUNT(*) with no GROUP BY always returns exactly one row, so the result of next() is
            // not checked.
            rs.next();
            return rs.getInt(1);
        });
    }

    @Override
    protected Dataset<PostgresField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
        // The raw cast hands back the dataset given to the constructor; the receiver and query
        // service provider are not used.
        return (Dataset) dataset;
    }

    @Override
    protected Result generateResult(Dataset<PostgresField> dataset, Collection<com.esri.insights.api.featurelayer.Field> featurelayerFields, FeatureLayerGeometryField serviceGeometryField, String layerKeyFieldName, Iterator<Feature> featureIterator, ResultReceiver resultReceiver) {
        // The shape field is looked up by the configured geometry field name, and the output field
        // name comes from the parameters.
        PostgresField shapeField = dataset.getField(parameters.getGeometryField());
        return GPToolUtils.generateDataset(featurelayerFields, serviceGeometryField, featureIterator, layerKeyFieldName, dataset, sqlRunner, parameters.getOutField(), shapeField, dataset.getName(), extentService, "",
                resultReceiver);
    }
}
