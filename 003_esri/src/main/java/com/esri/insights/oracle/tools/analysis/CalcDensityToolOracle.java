/*
 * Runs the shared density calculation tool on Oracle data and stores its output as a new Oracle
 * dataset. The input is imported into Oracle first if needed, and the features the calculation
 * returns are written out by OracleGPToolUtils.generateDataset. That helper also receives the
 * Oracle field named as the geometry field, the output field name, the input's name, the index
 * service and the filter clause.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.tools.toolutils.OracleGPToolUtils;

import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

public class CalcDensityToolOracle extends CalcDensityTool<OracleField> {

	private final DatasetImporterOracle datasetImporter;
	private final DataSource dataSource;
	private final OracleIndexService indexService;

	public CalcDensityToolOracle(RequestService requestService, Dataset<? extends Field> inDataset,
								 CalcDensityParameters toolParameters,
								 DatasetImporterOracle datasetImporter,
								 DataSource dataSource, OracleIndexService indexService) {
		super(requestService, inDataset, toolParameters);
		this.datasetImporter = datasetImporter;
		this.dataSource = dataSource;
		this.indexService = indexService;
	}

	/**
	 * Brings the input into this connector when it is not already owned, so generateResult always
	 * gets an Oracle dataset.
	 */
	@Override
	protected Dataset<OracleField> getInputDataset(ResultReceiver resultReceiver,
												   QueryServiceProvider queryServiceProvider,
												   CancellationService cancellationService) {
		return datasetImporter.importIfNotOwned(inDataset, resultReceiver,
												queryServiceProvider, cancellationService);
	}

	@Override
	protected Result generateResult(Dataset<OracleField> dataset,
									Collection<com.esri.insights.api.featurelayer.Field> featurelayerFields,
									FeatureLayerGeometryField serviceGeometryField,
									String layerKeyFieldName, Iterator<Feature> featureIterator,
									ResultReceiver resultReceiver,
									CancellationService cancellationService) {

		// Looked up on the imported dataset, since the input may have come from another source.
		OracleField shapeField = dataset.getField(parameters.getGeometryField());
		// Writes the returned features as a new dataset through the data source. The clause WHERE
		// "class" != 1 goes to the helper as a literal, so any change to it must keep valid Oracle
		// SQL and the quoted column name.
		return OracleGPToolUtils.generateDataset(featurelayerFields, serviceGeometryField,
												 featureIterator,
												 layerKeyFieldName, dataset,
												 dataSource, parameters.getOutField(), shapeField,
												 inDataset.getName(), indexService,
												 resultReceiver, "WHERE \"class\" != 1", cancellationService);
	}
}
