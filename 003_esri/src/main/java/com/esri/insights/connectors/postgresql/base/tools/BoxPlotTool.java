/*
 * Computes box plot statistics for a value field, optionally grouped by a category field, as a SQL
 * query over a Postgres dataset, and reports a new single-entity-type dataset built on that query.
 * The constructor checks that the named fields exist. execute imports the input when it is not
 * already a Postgres dataset, picks a SQL generator from BoxPlotUtils by category type, and names
 * the result key "category" or "objectid". It then wraps the SQL in a PostgresSourceSql chained to
 * the dataset's source and sends the dataset to the ResultReceiver.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.BoxPlotUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BoxPlotTool implements Tool {

  private final Dataset<? extends Field> inDataset;
  private final BoxPlotParameters.Params boxPlotParameters;
  private final DatasetImporterPostgres datasetImporter;

  public BoxPlotTool(
      Dataset<? extends Field> dataset,
      BoxPlotParameters.Params boxPlotParameters,
      DatasetImporterPostgres datasetImporter
  ) {
    this.boxPlotParameters = boxPlotParameters;
    this.inDataset = dataset;
    this.datasetImporter = datasetImporter;

    // Validation runs in the constructor, so a tool whose fields are missing fails before execute
    // is ever called.
    checkParameters();
  }

  private void checkParameters() {
    if (!inDataset.hasField(boxPlotParameters.getValueField())) {
      throw new IllegalArgumentException("BoxPlotParameters value field.");
    }
    // The category field is optional; null means no grouping, and only a non-null name must exist
    // in the dataset.
    if (boxPlotParameters.getCategoryField() != null && !inDataset.hasField(boxPlotParameters.getCategoryField())) {
      throw new IllegalArgumentException("BoxPlotParameters category field");
    }
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService
  ) {
    // From here on fields are looked up in the imported Postgres dataset, not in inDataset,
    // because internal names and queries come from it.
    PostgresDataset dataset =
        datasetImporter.importIfNotOwned(
            inDataset,
            resultReceiver,
            toolServices.getQueryServiceProvider(),
            cancellationService
        );

    String boxPlotSQL;
    PostgresField valueField = dataset.getField(boxPlotParameters.getValueField());

    String categoryFieldName = boxPlotParameters.getCategoryField();

    EntityType<PostgresField> sourceEntityType;
    PostgresField categoryField = null;

    String keyField; // key field of the resulting box plot entity
    if (categoryFieldName != null) {
      categoryField = dataset.getField(categoryFieldName);
      List<PostgresField> fields = Lists.newArrayList(valueField, categoryField);
      // The entity type must hold both fields so that one query can select value and category
      // together.
      sourceEntityType = dataset.getEntityTypeForFields(fields);
      String sourceQuery = dataset.getQuery(sourceEntityType, fields);
      // String categories use their own generator; any other category type goes through the
      // general generateSql.
      if (categoryField.getType() == FieldType.STRING) {
        boxPlotSQL = BoxPlotUtils.generateSqlStringCategory(
            sourceQuery,
            IdentifierEnquoterPostgres.ENQUOTER.enquote(categoryField.getInternalName()),
            IdentifierEnquoterPostgres.ENQUOTER.enquote(valueField.getInternalName()),
            boxPlotParameters.getWhiskerLength()
        );
      } else {
        boxPlotSQL = BoxPlotUtils.generateSql(
            sourceQuery,
            IdentifierEnquoterPostgres.ENQUOTER.enquote(categoryField.getInternalName()),
            IdentifierEnquoterPostgres.ENQUOTER.enquote(valueField.getInternalName()),
            boxPlotParameters.getWhiskerLength()
        );
      }
      // With a category, each result row is one category, so the key is the "category" column.
      keyField = "category";
    } else {
      sourceEntityType = dataset.getEntityTypeForField(valueField);
      String sourceQuery = dataset.getQuery(
          sourceEntityType,
          Collections.singleton(valueField)
      );
      // Passing the constant "1" as the category expression puts every row into a single group,
      // giving one box for the whole value field.
      boxPlotSQL = BoxPlotUtils.generateSql(
          sourceQuery,
          "1",
          IdentifierEnquoterPostgres.ENQUOTER.enquote(valueField.getInternalName()),
          boxPlotParameters.getWhiskerLength()
      );
      // Without a category, the single result row is keyed by the "objectid" column.
      keyField = "objectid";
    }
    // getFields receives null when there is no category and determines the output columns of the
    // box plot query.
    List<PostgresField> fields = BoxPlotUtils.getFields(categoryField);
    EntityType<PostgresField> entityType =
        SharedEntityTypeUtil.generateEntityType(sourceEntityType, Collections.singletonList(keyField), fields);
    // The output column list comes from the internal names of those fields, and the dataset's own
    // source is chained as the parent of the new SQL source.
    PostgresSourceSql source = new PostgresSourceSql(
        new PostgresQuerySpec(boxPlotSQL),
        fields.stream().map(PostgresField::getInternalName).collect(Collectors.toList()),
        dataset.getSource()
    );
    // The result has one entity type and no relationships, and it copies name, connector id,
    // source items, state and creation value from the imported dataset.
    resultReceiver.update(
        new PostgresDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withSource(source)
            .withSourceItems(dataset.getSourceItems())
            .withState(dataset.getState())
            .withCreated(dataset.getCreated())
            .withSource(source)
            .build()
    );
  }
}
