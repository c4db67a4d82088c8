/*
 * Computes a histogram of one field of a dataset as a HANA query. execute imports the input into
 * HANA when it isn't already owned, then uses HistogramUtils to resolve the bin count and build
 * the WITH clauses and table source. The resulting query is wrapped as a dataset with bucket, low,
 * high and freq columns keyed on bucket, which is sent to the result receiver.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.HistogramUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HistogramTool implements Tool {
  private final Dataset<? extends Field> dataset;
  private final HistogramParameters params;
  private final HanaSQLRunner sqlRunner;
  private final DatasetImporterHana hanaDatasetImporter;

  public HistogramTool(Dataset<? extends Field> dataset, HanaSQLRunner sqlRunner, HistogramParameters params, DatasetImporterHana hanaDatasetImporter) {
    this.dataset = dataset;
    this.params = params;
    this.sqlRunner = sqlRunner;
    this.hanaDatasetImporter = hanaDatasetImporter;
  }

  /**
   * Result schema: bucket and freq are INT, and low and high are DOUBLE; their internal names
   * become the column list the SQL source expects from the histogram query.
   */
  private static List<HanaField> createHistogramFields() {
    HanaField fieldBucket = new HanaField.Builder("bucket", FieldType.INT).build();
    HanaField fieldLow = new HanaField.Builder("low", FieldType.DOUBLE).build();
    HanaField fieldHigh = new HanaField.Builder("high", FieldType.DOUBLE).build();
    HanaField fieldStatistics = new HanaField.Builder("freq", FieldType.INT).build();

    return Arrays.asList(fieldBucket, fieldLow, fieldHigh, fieldStatistics);
  }

  /**
   * Builds a source query restricted to the single statistic field named in the parameters, within
   * that field's entity type. The parameters argument shadows the params field of the same name.
   */
  private HanaQuery getResultQuerySpec(HanaDataset inDataset, HistogramParameters params, CancellationService cancellationService) {
    HanaField statField = inDataset.getField(params.getParams().getField());

    EntityType<HanaField> entityType = inDataset.getEntityTypeForField(statField);
    HanaQuery sourceQuery = inDataset.getQuerySpec(entityType, Collections.singletonList(statField));

    HistogramUtils.HistogramSQLNames sqlNames = new HistogramUtils.HistogramSQLNames(sourceQuery);
    // The bin count is resolved from the requested bins before the WITH clauses are built, because
    // getWith needs that count.
    Integer bins = HistogramUtils.getNumberOfBins(sqlNames, sourceQuery, statField, sqlRunner, params.getParams().getBins(), cancellationService);
    String tableSource = HistogramUtils.getTableSource(sqlNames);
    List<String> withs = HistogramUtils.getWith(sqlNames, sourceQuery, statField, bins);
    return new HanaQuery(tableSource, withs);
  }

  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    HanaQuery querySpec = getResultQuerySpec(inDataset, params, cancellationService);

    List<HanaField> fields = createHistogramFields();

    // Bucket is the key, so each histogram row is one bucket.
    EntityType<HanaField> resultEntity = new EntityType<>(Collections.singletonList("bucket"), fields);
    List<String> columns = fields.stream().map(HanaField::getInternalName).collect(Collectors.toList());
    // The input dataset's source is kept as the underlying source of the histogram query.
    HanaSourceSql source = new HanaSourceSql(querySpec, columns, inDataset.getSource());

    // Name, connector id and state are copied from the imported input, so only the schema and
    // source differ.
    HanaDataset result = new HanaDataset.Builder()
            .withName(inDataset.getName())
            .withConnectorId(inDataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(resultEntity))
            .withState(inDataset.getState())
            .withSource(source)
            .build();

    resultReceiver.update(result);
  }
}
