/*
 * Adapts the drive-time buffer tool to Oracle by overriding its base-class hooks. getInputDataset
 * supplies an Oracle dataset through the importer. getFeatureCount counts rows with a query on the
 * geometry field. generateResult writes the buffered features back to Oracle as a new dataset. The
 * geometry field and output field names come from the inherited parameters.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferDriveTimeTool;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.tools.toolutils.OracleGPToolUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.sql.DataSource;

public class BufferDriveTimeToolOracle extends BufferDriveTimeTool<OracleField> {
    private final DataSource dataSource;
    private final OracleRunner sqlrunner;
    private final DatasetImporterOracle datasetImporter;
    private final OracleIndexService indexService;
    /**
     * The dataset as passed in, before any import; its name is used for the output in
     * generateResult.
     */
    private final Dataset<? extends Field> inDataset;

    public BufferDriveTimeToolOracle(Dataset<? extends Field> inDataset, BufferParameters.Params params, DataSource dataSource,
                                     OracleRunner sqlrunner, RequestService requestService, DatasetImporterOracle datasetImporter, OracleIndexService indexService) {
        super(requestService, params);
        this.inDataset = inDataset;
        this.dataSource = dataSource;
        this.sqlrunner = sqlrunner;
        this.datasetImporter = datasetImporter;
        this.indexService = indexService;
    }

    @Override
    protected Dataset<OracleField> getInputDataset(ResultReceiver resultReceiver,
                                                   QueryServiceProvider queryServiceProvider) {
        // Delegates to the importer's importIfNotOwned with the original input, so the base tool
        // works on an Oracle-backed dataset.
        return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
    }

    /**
     * Expects an OracleDataset; any other implementation fails with a ClassCastException at the
     * cast.
     */
    @Override
    protected Integer getFeatureCount(Dataset<? extends Field> dataset) {
        OracleDataset oracleDataset = (OracleDataset) dataset;
        OracleField geometryField = (OracleField) oracleDataset.getField(parameters.getGeometryField());
        EntityType<OracleField> entityType = oracleDataset.getEntityTypeForField(geometryField);
        // The count query covers only the entity type holding the geometry field and selects just
        // that field.
        QuerySpecification querySpec = oracleDataset.getQuerySpec(entityType, Collections.singletonList(geometryField));
        return OracleGPToolUtils.getFeatureCount(sqlrunner, querySpec);
    }

    /**
     * Hands the buffered features to the shared Oracle helper. The output's base name comes from
     * inDataset, not from the possibly imported dataset. The shape field passed is the input
     * geometry field, looked up by the configured name.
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
