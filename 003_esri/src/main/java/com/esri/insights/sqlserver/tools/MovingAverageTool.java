/*
 * Supplies the SQL Server pieces for the moving average tool whose general logic lives in
 * MovingAverageToolBase. The base receives the MSSQL identifier enquoter and calls these hooks.
 * They provide the source table text, wrap generated SQL in a query specification, produce
 * aggregate expressions, create DOUBLE output fields and rebuild the resulting dataset.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.AggregateUtils;
import com.esri.insights.tools.MovingAverageToolBase;

import java.util.List;
import java.util.Set;

/**
 * SQL Server implementation of the moving average tool.
 */
public class MovingAverageTool extends
    MovingAverageToolBase<SqlServerField, SqlServerDataset, SpatialReferenceSqlServer, SQLServerSQLRunner, QuerySpecification> {

  public MovingAverageTool(Dataset<? extends Field> dataset, MovingAverageParameters parameters,
      DatasetImporterSqlServer datasetImporter) {
    super(dataset, parameters, datasetImporter, IdentifierEnquoterMSSQL.ENQUOTER);
  }

  /**
   * SQL Server table aliases are used exactly as passed in.
   */
  @Override
  protected String enquoteConnectorSpecificTableAlias(String tableAlias) {
    return tableAlias;
  }

  /**
   * The generated FROM text is wrapped together with the dataset's existing query specification.
   */
  @Override
  protected QuerySpecification buildQuerySpec(SqlServerDataset dataset, String from) {
    return QuerySpecification.newInstance(from, dataset.getQuerySpec());
  }

  @Override
  protected String getSource(SqlServerDataset dataset) {
    return dataset.getQuerySpec().getTableSource();
  }

  @Override
  protected String getAggregateFunction(StatisticType type, SqlServerField aggregateField,
      String aggregateFunctionAlias, String tableAlias) {

    // MIN and MAX results are cast to float so their SQL type matches the DOUBLE fields made by
    // createField. Every other statistic is used as AggregateUtils returns it.
    String function = AggregateUtils.getStatisticFunction(type, aggregateField, tableAlias);

    if (type.equals(StatisticType.MIN) || type.equals(StatisticType.MAX)) {
      function = castToFloat(function);
    }

    return function + " as " + enquote(aggregateFunctionAlias);
  }

  private String castToFloat(String label) {
    return String.format(" CAST(%s as float) ", label);
  }

  @Override
  protected SqlServerField createField(String outFieldName, String outFieldInternalName) {
    return new SqlServerField.Builder(outFieldName, FieldType.DOUBLE)
        .withInternalName(outFieldInternalName)
        .withAlias(outFieldName)
        .build();
  }

  /**
   * The rebuilt dataset keeps the input's name, state, source items and creation time.
   * Relationships are updated to fit the new entity types.
   */
  @Override
  protected SqlServerDataset createDataset(SqlServerDataset dataset, List<EntityType<SqlServerField>> entityTypes,
      QuerySpecification query, List<String> columns) {

    SqlServerSourceSql source = new SqlServerSourceSql(
        query,
        columns,
        dataset.getSource());

    return new SqlServerDataset.Builder()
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

  @Override
  protected String getValidFieldName(String field, Set<String> otherNames) {
    return SqlServer.getValidFieldName(field, otherNames);
  }
}
