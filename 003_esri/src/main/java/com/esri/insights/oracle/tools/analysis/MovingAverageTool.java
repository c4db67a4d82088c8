/*
 * Provides the Oracle pieces of the moving average tool: wrapping SQL in query specs, writing
 * aggregate expressions with quoted aliases, and building the output DOUBLE field. It also builds
 * a new dataset over an OracleSourceSql. Dates are truncated to the day by a template fragment
 * whose field placeholder is filled later.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.AggregateUtils;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.MovingAverageToolBase;

import java.util.List;
import java.util.Set;

public class MovingAverageTool extends MovingAverageToolBase<OracleField, OracleDataset, SpatialReferenceSde, OracleRunner, QuerySpecification> {

  public MovingAverageTool(Dataset<? extends Field> dataset,
                           MovingAverageParameters movingAverageParameters,
                           DatasetImporterOracle datasetImporter) {
    super(dataset, movingAverageParameters, datasetImporter, IdentifierEnquoterOracle.ENQUOTER);
  }

  @Override
  protected QuerySpecification buildQuerySpec(OracleDataset dataset, String from) {
    // The FROM text becomes a spec built with newInstance(from, dataset.getQuerySpec()), combining
    // it with the input dataset's own spec.
    return QuerySpecification.newInstance(from, dataset.getQuerySpec());
  }

  @Override
  protected String getSource(OracleDataset dataset) {
    return dataset.getQuerySpec().getTableSource();
  }

  @Override
  protected String getAggregateFunction(StatisticType type, OracleField aggregateField, String aggregateFunctionAlias, String tableAlias) {
    String function = AggregateUtils.getStatisticFunction(type, aggregateField, tableAlias);
    // AggregateUtils supplies the statistic expression for the field and table alias. The alias is
    // appended quoted, e.g. alias MA_1 gives "<expression> as <enquoted MA_1>".
    return function + " as " + enquote(aggregateFunctionAlias);
  }

  @Override
  protected OracleField createField(String outFieldName, String outFieldInternalName) {
    // Moving average output is always DOUBLE, and the output name also serves as its alias.
    return new OracleField.Builder(outFieldName, FieldType.DOUBLE)
            .withInternalName(outFieldInternalName)
            .withAlias(outFieldName)
            .build();
  }

  @Override
  protected OracleDataset createDataset(OracleDataset dataset, List<EntityType<OracleField>> entityTypes, QuerySpecification query, List<String> columns) {
    // The source takes the given query and columns, with the input dataset's source as third
    // argument.
    OracleSourceSql source = new OracleSourceSql(
            query,
            columns,
            dataset.getSource());

    // Name, connector, state and created time are copied from the input; relationships are
    // recomputed for the new entity types.
    return new OracleDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(entityTypes)
            .withState(dataset.getState())
            .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes, null))
            .withCreated(dataset.getCreated())
            .withSource(source)
            .build();
  }

  @Override
  protected String getValidFieldName(String field, Set<String> otherNames) {
    return OracleUtils.getValidFieldName(field, otherNames);
  }

  @Override
  protected String getCastedDateWithAliasPrefix(String label, String alias) {
    // Leaves a ${label} placeholder for later filling, e.g. alias t and label d give
    // TO_DATE(TO_CHAR(t.${d}, 'YYYY-MM-DD'), 'YYYY-MM-DD HH24:MI:SS'). The round trip through
    // YYYY-MM-DD drops the time, yielding midnight of that day.
    return String.format("TO_DATE(TO_CHAR(%s.${%s}, 'YYYY-MM-DD'), 'YYYY-MM-DD HH24:MI:SS')", alias, label);
  }
}
