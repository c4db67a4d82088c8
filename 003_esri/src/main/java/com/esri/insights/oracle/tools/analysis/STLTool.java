/*
 * Supplies the Oracle specifics for the STL time-series decomposition tool. From result column
 * names and types it builds fields, adding derived date part fields after each date column. It
 * wraps a query in a new static dataset. It also provides the Oracle float type, identifier
 * quoting, a constant select over DUAL and an epoch-milliseconds-to-timestamp expression, all used
 * as template text by the base tool.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.tools.toolutils.DateComponentUtils;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.tools.STLToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class STLTool extends STLToolBase<OracleField, OracleDataset, OracleRunner> {

  public STLTool(Dataset<? extends Field> dataset, STLParameters parameters,
                 OracleRunner sqlRunner, String connectorId) {
    super(dataset, parameters, sqlRunner, connectorId);
  }

  @Override
  protected List<OracleField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
    List<OracleField> resultFields = new ArrayList<>();
    // columnNames and columnTypes are parallel arrays read at the same index, so columnTypes must
    // be at least as long as columnNames.
    for (int i = 0; i < columnNames.length; i++) {
      String fieldName = columnNames[i];
      FieldType fieldType = columnTypes[i];
      if (fieldType.isDateType()) {
        OracleField field = new OracleField.Builder(fieldName, fieldType)
                .withInternalName(OracleUtils.getValidInternalFieldName(fieldName, Sets.newHashSet()))
                .build();

        // Date part fields are derived from the date field and named as its children. They are
        // added right after it, e.g. columns [d, v] with d a date give [d, parts of d..., v].
        List<OracleField> datePartFields = DateComponentUtils.createDateComponentFields(field, Sets.newHashSet(), Sets.newHashSet());
        field = new OracleField.Builder(field)
                .withChildFields(datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
                .build();

        resultFields.add(field);
        resultFields.addAll(datePartFields);
      } else {
        // Non-date columns become one field each, with an internal name made valid by OracleUtils.
        OracleField field = new OracleField.Builder(fieldName, fieldType)
                .withInternalName(OracleUtils.getValidInternalFieldName(fieldName, Sets.newHashSet()))
                .build();
        resultFields.add(field);
      }
    }

    return resultFields;
  }

  @Override
  protected OracleDataset createDataset(String namePrefix, EntityType<OracleField> entityType, String dsQuery, String timeseriesDSname, String connectorId) {
    // Column order follows the entity type's field order, using internal names.
    List<String> columns = entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
    // The source gets null as its third argument, unlike sources built over an existing dataset.
    OracleSourceSql source = new OracleSourceSql(QuerySpecification.newInstance(dsQuery), columns, null);
    return new OracleDataset.Builder()
            .withName(namePrefix + timeseriesDSname)
            .withEntityTypes(Collections.singletonList(entityType))
            .withConnectorId(connectorId)
            .withSource(source)
            .withCreated(Instant.now().toEpochMilli())
            .withState(State.STATIC)
            .build();
  }

  @Override
  protected String getFloatType() {
    // Up to 38 significant digits, 8 of them after the decimal point.
    return "DECIMAL(38,8)";
  }

  @Override
  protected IdentifierEnquoter getEnquoter() {
    return IdentifierEnquoterOracle.ENQUOTER;
  }

  @Override
  protected String createDatePartsSql(List<OracleField> dateParts) {
    return DateComponentUtils.createDateComponentsSql(dateParts);
  }

  @Override
  protected String getSelectConstantClause() {
    // DUAL is Oracle's one-row table, so this selects one row of constant ${columns}.
    return "SELECT ${columns} FROM DUAL";
  }

  @Override
  protected String getTimestampFromMillisFunc() {
    // ${ts} milliseconds divided by 60000 give minutes added to the epoch, e.g. ts 90000 gives 1.5
    // minutes, 1970-01-01 00:01:30.
    return "TO_TIMESTAMP('1970/01/01 00:00:00', 'YYYY/MM/DD HH24:MI:SS') + NUMTODSINTERVAL(${ts}/60000, 'minute')";
  }
}
