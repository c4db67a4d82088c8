/*
 * Connects the CSV upload flow to the ArcGIS Server relational data store. Each parsed table gets
 * a static hosted placeholder dataset under a freshly generated schema table name. Writing the
 * parsed rows is handed to AGSDataWriter.
 */
package com.esri.insights.upload;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.BaseTable;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;

import java.util.List;

public class UploadCSV extends FileUploadCSV<ArcGISServerRelationalDataStoreContext, HostedDataset.Simple> {
  public UploadCSV(ArcGISServerRelationalDataStoreContext context, String filePath) {
    super(context, filePath);
  }

  public List<Dataset> generateDatasets(List<ParseResultTable> resultTables) {
    return AGSDataWriter.generateDatasets(context, resultTables);
  }

  @Override
  protected HostedDataset.Simple createPlaceholderDatasetForTable(String datasetName, BaseTable table) {
    // A new schema table name per placeholder; AGSDataWriter later creates and fills the table
    // under this name.
    String schemaTableName = context.relationalDataStoreService.generateSchemaTableName();
    return AGSDatasetFactory.createHostedDataset(workspace.insertDataset(), datasetName, schemaTableName, null, false, Dataset.State.STATIC, null, workspace, context.relationalDataStoreService);
  }
}
