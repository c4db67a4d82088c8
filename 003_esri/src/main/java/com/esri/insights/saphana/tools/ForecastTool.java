/*
 * Supplies the SAP HANA-specific pieces of a forecast run whose overall flow lives in
 * ForecastToolBase. buildDataSetFields turns result column names and types into HanaFields,
 * expanding each date column into a parent field followed by its date-component fields.
 * createDataset wraps the forecast SQL into a static HanaDataset whose column list follows the
 * entity type's field order. The remaining overrides return HANA SQL fragments and the HANA
 * identifier quoter for the base class to splice into its own statements.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.saphana.DateComponentUtils;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.tools.ForecastToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ForecastTool extends ForecastToolBase<HanaField, HanaDataset, HanaSQLRunner> {

  public ForecastTool(Dataset<? extends Field> dataset, ForecastParameters parameters, HanaSQLRunner sqlRunner, String connectorId) {
    super(dataset, parameters, sqlRunner, connectorId);
  }

  @Override
  protected List<HanaField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
    List<HanaField> resultFields = new ArrayList<>();
    // Column names and types are parallel arrays read by the same index, so columnTypes must be at
    // least as long as columnNames.
    for (int i = 0; i < columnNames.length; i++) {
      String fieldName = columnNames[i];
      FieldType fieldType = columnTypes[i];
      // A date column yields several fields: the parent first, then every component field derived
      // from it, so the list can grow longer than the arrays.
      if (fieldType.isDateType()) {
        HanaField field = new HanaField
            .Builder(fieldName, fieldType)
            .withInternalName(HanaUtils.getValidFieldName(fieldName, Sets.newHashSet()))
            .build();
        // The component fields are built from the provisional parent, which exists only to supply
        // names and types for them.
        List<HanaField> datePartFields = DateComponentUtils.createDateComponentFields(field,
            Sets.newHashSet(), Sets.newHashSet());
        // The parent is rebuilt from itself with the component names attached as child fields,
        // linking the parent entry to the entries added right after it.
        field = new HanaField.Builder(field)
            .withChildFields(datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
            .build();

        resultFields.add(field);
        resultFields.addAll(datePartFields);
      } else {
        // Non-date columns become a single field; like the date branch, the internal name comes
        // from HanaUtils.getValidFieldName given a fresh empty set.
        HanaField field = new HanaField.Builder(fieldName, fieldType).withInternalName(HanaUtils.getValidFieldName(fieldName, Sets.newHashSet())).build();
        resultFields.add(field);
      }
    }
    return resultFields;
  }

  @Override
  protected HanaDataset createDataset(String namePrefix, EntityType<HanaField> entityType, String dsQuery, String stlDSname, String connectorId) {
    // Source columns are the internal names of the entity type's fields in their declared order,
    // so the dataset's columns follow that order.
    List<String> columns = entityType.getFields().stream().map(HanaField::getInternalName).collect(Collectors.toList());
    // The third argument is null, so this source has no parent source, unlike
    // GeometricPropertiesTool's result datasets, which pass the input dataset's source.
    HanaSourceSql source = new HanaSourceSql(HanaQuery.newInstance(dsQuery), columns, null);

    // The name joins the prefix and stlDSname directly, with no separator; the created time is the
    // current epoch milliseconds.
    return new HanaDataset.Builder()
        .withName(namePrefix + stlDSname)
        .withEntityTypes(Collections.singletonList(entityType))
        .withConnectorId(connectorId)
        .withSource(source)
        .withCreated(Instant.now().toEpochMilli())
        .withState(State.STATIC)
        .build();
  }

  @Override
  protected String getFloatType() {
    // Floating results use 38 digits of precision, 8 of them after the decimal point.
    return "DECIMAL(38,8)";
  }

  @Override
  protected IdentifierEnquoter getEnquoter() {
    return IdentifierEnquoterHANA.ENQUOTER;
  }

  @Override
  protected String createDatePartsSql(List<HanaField> dateParts) {
    return DateComponentUtils.createDateComponentsSql(dateParts);
  }

  @Override
  protected String getSelectConstantClause() {
    // DUMMY is HANA's one-row system table, so this selects a single row of constant values put in
    // place of ${columns}.
    return "SELECT ${columns} FROM DUMMY";
  }

  @Override
  protected String getTimestampFromMillisFunc() {
    // Converts epoch milliseconds by dividing ${ts} by 1000 and adding that many seconds to the
    // Unix epoch; for example, ts 86400000 gives 86400 seconds, which is 1970-01-02 00:00:00.
    return "ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), ${ts}/1000)";
  }

  @Override
  protected boolean castOnAllRows() {
    return true;
  }
}
