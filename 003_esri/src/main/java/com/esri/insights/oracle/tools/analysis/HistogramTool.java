/*
 * Computes a histogram of one field in Oracle and returns it as a new dataset. execute imports the
 * input when this connector does not own it, builds the query through HistogramUtils, and
 * describes the result as one entity type with the columns bucket, low, high and freq. The result
 * keeps the input's name, connector and state and is handed to the receiver once.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.HistogramUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HistogramTool implements Tool {
  private final Dataset<? extends Field> inDataset;
  private final HistogramParameters params;
  private final DatasetImporterOracle datasetImporter;

  public HistogramTool(Dataset<? extends Field> dataset,
                       HistogramParameters params,
                       DatasetImporterOracle datasetImporter) {
    this.inDataset = dataset;
    this.params = params;
    this.datasetImporter = datasetImporter;
  }

  public void execute(ResultReceiver resultReceiver,
                      ToolServices toolServices,
                      CancellationService cancellationService) {

    // The import comes first because the query is built from the Oracle dataset's query
    // specification and fields.
    OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    QuerySpecification querySpec = getResultQuerySpec(dataset, params);
    List<OracleField> fields = createHistogramFields();
    EntityType<OracleField> resultEntity = new EntityType<>(Collections.singletonList("bucket"), fields);
    // Column names follow the field list order, so the result columns are read as bucket, low,
    // high, freq.
    List<String> columns = fields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(querySpec, columns, dataset.getSource());
    OracleDataset result = new OracleDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(Collections.singletonList(resultEntity))
        .withState(dataset.getState())
        .withSource(source)
        .build();
    resultReceiver.update(result);
  }

  /**
   * This order sets the result's column order; bucket and freq are integers, the bounds doubles.
   */
  private static List<OracleField> createHistogramFields() {
    OracleField fieldBucket = new OracleField.Builder("bucket", FieldType.INT).build();
    OracleField fieldLow = new OracleField.Builder("low", FieldType.DOUBLE).build();
    OracleField fieldHigh = new OracleField.Builder("high", FieldType.DOUBLE).build();
    OracleField fieldStatistics = new OracleField.Builder("freq", FieldType.INT).build();
    return Arrays.asList(fieldBucket, fieldLow, fieldHigh, fieldStatistics);
  }

  /**
   * Narrows the source query to the entity type holding the chosen field and to that field alone,
   * then has HistogramUtils produce the outer table source and WITH clauses for the requested bin
   * count; the source query's parameters are carried into the new specification.
   */
  private static QuerySpecification getResultQuerySpec(OracleDataset inDataset, HistogramParameters params) {
    Integer bins = params.getParams().getBins();
    OracleField statField = inDataset.getField(params.getParams().getField());
    EntityType<OracleField> entityType = inDataset.getEntityTypeForField(statField);
    QuerySpecification sourceQuery = inDataset.getQuerySpec(entityType, Collections.singletonList(statField));
    HistogramUtils.HistogramSQLNames sqlNames = new HistogramUtils.HistogramSQLNames(sourceQuery);
    String tableSource = HistogramUtils.getTableSource(sqlNames);
    List<String> withs = HistogramUtils.getWith(sqlNames, sourceQuery, statField, bins);
    return new QuerySpecification(tableSource, withs, sourceQuery.getParams(), true);
  }
}
