/*
 * Copies an input dataset into SQL Server and hands the copy on: execute imports it through the
 * importer with no row limit, using the query service provider and cancellation service it is
 * given, then sends the imported dataset to the result receiver.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;

public class CopyTool implements Tool {
	private Dataset<? extends Field> inDataset;
	private final DatasetImporterSqlServer datasetImporter;

	public CopyTool(Dataset<? extends Field> inDataset, DatasetImporterSqlServer datasetImporter) {
		this.inDataset = inDataset;
		this.datasetImporter = datasetImporter;
	}

	@Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
			CancellationService cancellationService) {
		SqlServerDataset sourceSqlServerDataset = datasetImporter.importNoLimit(inDataset, resultReceiver,
				toolServices.getQueryServiceProvider(), cancellationService);
		// The receiver gets the imported dataset rather than the input one, so later steps read
		// the copy.
		resultReceiver.update(sourceSqlServerDataset);
	}
}
