/*
 * SQL Server binding of the generic density tool. The base class drives the work. This subclass
 * supplies the input dataset, imported into SQL Server when it isn't already held there. It also
 * supplies generateResult, which turns the feature stream produced by the base class into a SQL
 * Server dataset through SqlServerGPToolUtils.generateDataset. That call is given a fixed filter
 * clause, the output field name and the input dataset's name.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.CalcDensityTool;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.Collection;
import java.util.Iterator;

public class CalcDensityToolSqlServer extends CalcDensityTool<SqlServerField> {

    /**
     * Used only to bring a dataset from another connector into SQL Server before the density run.
     */
    private final DatasetImporterSqlServer datasetImporter;
    private final SQLServerSQLRunner sqlRunner;

    public CalcDensityToolSqlServer(
            RequestService requestService,
            Dataset<? extends Field> inDataset,
            CalcDensityParameters toolParameters,
            DatasetImporterSqlServer datasetImporter,
            SQLServerSQLRunner sqlRunner) {
        super(requestService, inDataset, toolParameters);
        this.datasetImporter = datasetImporter;
        this.sqlRunner = sqlRunner;
    }

    /**
     * Called by the base class to get the dataset it works on. Imports happen through the shared
     * importer, with the receiver and cancellation passed along.
     */
    @Override
    protected Dataset<SqlServerField> getInputDataset(ResultReceiver resultReceiver,
                                                      QueryServiceProvider queryServiceProvider,
                                                      CancellationService cancellationService) {
        return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
    }

    /**
     * The layer fields, geometry field, key field name and feature iterator come from the base
     * class. They are passed on unchanged, together with the imported dataset and the runner.
     */
    @Override
    protected Result generateResult(Dataset<SqlServerField> dataset,
                                    Collection<com.esri.insights.api.featurelayer.Field> layerFields,
                                    FeatureLayerGeometryField layerGeometryField,
                                    String layerKeyFieldName,
                                    Iterator<Feature> featureIterator,
                                    ResultReceiver resultReceiver,
                                    CancellationService cancellationService) {
        // The output field name comes from the tool parameters and the dataset name from the
        // input, not from the imported copy. The fixed clause "WHERE class <> 1" is handed to
        // generateDataset with the other arguments.
        return SqlServerGPToolUtils.generateDataset(layerFields,
                layerGeometryField,
                featureIterator,
                layerKeyFieldName,
                dataset,
                sqlRunner,
                parameters.getOutField(),
                inDataset.getName(),
                "WHERE class <> 1",
                null,
                resultReceiver,
                cancellationService);
    }
}
