/*
 * Supplies the PostgreSQL-specific parts of the moving-average analysis through overrides of
 * MovingAverageToolBase. These parts are how a query spec is wrapped, which table source to read,
 * the SQL for each aggregate, how output fields and the result dataset are built, and how new
 * field names are made valid. The dataset, parameters, importer and the Postgres identifier
 * enquoter go to the base class when the tool is constructed.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.MovingAverageToolBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MovingAverageTool
    extends MovingAverageToolBase<
        PostgresField,
        PostgresDataset,
        SpatialReferenceSde,
        PostgreSQLRunner,
        PostgresQuerySpec> {

  public MovingAverageTool(
      Dataset<? extends Field> dataset,
      MovingAverageParameters parameters,
      DatasetImporterPostgres datasetImporter) {
    super(
        dataset,
        parameters,
        datasetImporter,
        IdentifierEnquoterPostgres.ENQUOTER);
  }

  @Override
  protected PostgresQuerySpec buildQuerySpec(PostgresDataset dataset, String from) {
    return new PostgresQuerySpec(from);
  }

  @Override
  protected String getSource(PostgresDataset dataset) {
    return dataset.getQuerySpec().getTableSource();
  }

  /**
   * tableAlias is ignored; the field is referred to only by its quoted internal name, and
   * AggregateUtils builds the aggregate SQL with its alias.
   */
  @Override
  protected String getAggregateFunction(
      StatisticType type,
      PostgresField aggregateField,
      String aggregateFunctionAlias,
      String tableAlias) {
    return AggregateUtils.getSQLAggregateFunction(
        type,
        null,
        enquote(aggregateField.getInternalName()),
        aggregateFunctionAlias,
        null);
  }

  @Override
  protected PostgresField createField(String outFieldName, String outFieldInternalName) {
    // Every output field is a DOUBLE, with its display alias equal to its name.
    return new PostgresField.Builder(outFieldName, FieldType.DOUBLE)
        .withInternalName(outFieldInternalName)
        .withAlias(outFieldName)
        .build();
  }

  @Override
  protected PostgresDataset createDataset(
      PostgresDataset dataset,
      List<EntityType<PostgresField>> entityTypes,
      PostgresQuerySpec querySpec,
      List<String> columns) {
    // The result keeps the input's name, state and creation time. Relationships are recomputed
    // with CardinalityService for the new entity types.
    PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());
    return new PostgresDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(entityTypes)
        .withSourceItems(dataset.getSourceItems())
        .withState(dataset.getState())
        .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes))
        .withCreated(dataset.getCreated())
        .withSource(source)
        .build();
  }

  /**
   * Sanitizes the name first. When there are no other names to avoid, the sanitized name is
   * returned as is; otherwise it is made valid against a fresh copy of otherNames, so the caller's
   * set is passed unchanged.
   */
  @Override
  protected String getValidFieldName(String field, Set<String> otherNames) {
    String sanitizedField = PostgresIdentifierUtils.getSanitizedFieldName(field);
    if (otherNames.isEmpty()) {
      return sanitizedField;
    }

    return PostgresIdentifierUtils.getValidUnescapedFieldName(
        sanitizedField, new HashSet<>(otherNames));
  }
}
