/*
 * Builds a histogram of one field as a SQL Server dataset. execute imports the input if the
 * importer does not already own it. It then builds a query that bins the chosen field into the
 * requested number of buckets. The result is a dataset with columns bucket, low, high and freq,
 * keyed by bucket. The SQL text comes from HistogramUtils, which is given a source query for that
 * field alone.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.tools.toolutils.HistogramUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HistogramTool implements Tool {
	private final Dataset<? extends Field> dataset;
	private final HistogramParameters params;
	private final DatasetImporterSqlServer datasetImporter;

	public HistogramTool(Dataset<? extends Field> dataset, HistogramParameters params, DatasetImporterSqlServer datasetImporter) {
		this.dataset = dataset;
		this.params = params;
		this.datasetImporter = datasetImporter;
	}

	@Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
		// Inputs the importer does not own are imported first, so the histogram query runs against
		// SQL Server data.
		SqlServerDataset inDataset = datasetImporter.importIfNotOwned(dataset, resultReceiver,
				toolServices.getQueryServiceProvider(), cancellationService);
		QuerySpecification querySpec = getResultQuerySpec(inDataset, this.params);
		List<SqlServerField> fields = createHistogramFields();
		// bucket is the entity key, so each result row stands for one bucket.
		EntityType<SqlServerField> resultEntity = new EntityType<>(Collections.singletonList("bucket"), fields);
		List<String> columns = fields.stream().map(SqlServerField::getInternalName)
				.collect(Collectors.toList());
		// The result source keeps a link to the input's source.
		SqlServerSourceSql sourceSql = new SqlServerSourceSql(querySpec, columns, inDataset.getSource());
		// Name, connector, source items and state come from the input; no creation time is set.
		SqlServerDataset resultDataset = new SqlServerDataset.Builder().withName(inDataset.getName())
				.withConnectorId(inDataset.getConnectorId())
				.withEntityTypes(Collections.singletonList(resultEntity))
				.withSourceItems(inDataset.getSourceItems()).withState(inDataset.getState())
				.withSource(sourceSql)
				.build();

		resultReceiver.update(resultDataset);
	}

	/**
	 * The column list uses these fields' internal names, so they must match the columns the
	 * histogram SQL selects. Bucket numbers and counts are INT and the bucket bounds are DOUBLE.
	 */
	private static List<SqlServerField> createHistogramFields() {
		SqlServerField fieldBucket = new SqlServerField.Builder("bucket", FieldType.INT).build();
		SqlServerField fieldLow = new SqlServerField.Builder("low", FieldType.DOUBLE).build();
		SqlServerField fieldHigh = new SqlServerField.Builder("high", FieldType.DOUBLE).build();
		SqlServerField fieldStatistics = new SqlServerField.Builder("freq", FieldType.INT).build();
		return Arrays.asList(fieldBucket, fieldLow, fieldHigh, fieldStatistics);
	}

	private static QuerySpecification getResultQuerySpec(SqlServerDataset inDataset, HistogramParameters params) {
		Integer bins = params.getParams().getBins();
		SqlServerField statField = inDataset.getField(params.getParams().getField());
		EntityType<SqlServerField> entityType = inDataset.getEntityTypeForField(statField);
		// The source query projects only the statistic field, within that field's entity type.
		QuerySpecification sourceQuery = inDataset.getQuerySpec(entityType,
				Collections.singletonList(statField));
		HistogramUtils.HistogramSQLNames sqlNames = new HistogramUtils.HistogramSQLNames(sourceQuery);
		String tableSource = HistogramUtils.getTableSource(sqlNames);
		List<String> withs = HistogramUtils.getWith(sqlNames, sourceQuery, statField, bins);
		// The specification combines the HistogramUtils table source and WITH clauses with the
		// source query's declares, so variables it declares stay available.
		return new QuerySpecification(tableSource, sourceQuery.getDeclares(), withs);
	}
}
