/*
 * Supplies the PostgreSQL hooks for the shared forecast base: wrapping result queries as static
 * datasets, expanding date columns into component fields, and giving the float type, identifier
 * quoting, date-part SQL and a millisecond-to-timestamp expression.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.tools.ForecastToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ForecastTool extends ForecastToolBase<PostgresField, PostgresDataset, PostgreSQLRunner> {

  public ForecastTool(
      Dataset<? extends Field> dataset,
      ForecastParameters parameters,
      PostgreSQLRunner sqlRunner,
      String connectorId
  ) {
    super(dataset, parameters, sqlRunner, connectorId);
  }

  @Override
  protected PostgresDataset createDataset(
      String namePrefix, EntityType<PostgresField> entityType, String dsQuery, String stlDSname, String connectorId) {

    // The source column list follows the entity type's field order, using internal names.
    final List<String> columns = entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());

    // The dataset is fixed as STATIC, with its creation time taken from the current clock.
    final PostgresSourceSql source = new PostgresSourceSql(new PostgresQuerySpec(dsQuery), columns, null);
    return new PostgresDataset.Builder()
        .withName(namePrefix + stlDSname)
        .withEntityTypes(Collections.singletonList(entityType))
        .withConnectorId(connectorId)
        .withSource(source)
        .withCreated(Instant.now().toEpochMilli())
        .withState(State.STATIC)
        .build();
  }

  @Override
  protected List<PostgresField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
    List<PostgresField> resultFields = new ArrayList<>();
    for (int i = 0; i < columnNames.length; i++) {
      String fieldName = columnNames[i];
      FieldType fieldType = columnTypes[i];
      if (!fieldType.isDateType()) {
        PostgresField field = new PostgresField.Builder(fieldName, fieldType).build();
        resultFields.add(field);
      } else {

        List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields(
            fieldName, fieldName, fieldName, null, Sets.newHashSet(), Sets.newHashSet(), FieldType.DATE);

        PostgresField field = new PostgresField.Builder(fieldName, fieldType).withChildFields(
            datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
            .build();

        resultFields.add(field);
        resultFields.addAll(datePartFields);
      }
    }
    return resultFields;
  }

  @Override
  protected String getFloatType() {
    // numeric(38,8) allows 38 significant digits, 8 of them after the decimal point.
    return "numeric(38,8)";
  }

  @Override
  protected IdentifierEnquoter getEnquoter() {
    return IdentifierEnquoterPostgres.ENQUOTER;
  }

  @Override
  protected String createDatePartsSql(List<PostgresField> dateParts) {
    return DateComponentUtils.createDateComponentsSql(dateParts);
  }

  @Override
  protected String getTimestampFromMillisFunc() {
    // The ${ts} placeholder holds epoch milliseconds, so it is divided by 1000 for to_timestamp,
    // which takes seconds. AT TIME ZONE 'UTC' then yields the UTC wall-clock time without a zone.
    return "to_timestamp(${ts}/1000) AT TIME ZONE 'UTC'";
  }
}
