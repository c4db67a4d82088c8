/*
 * Fills in the Oracle-specific hooks of the shared forecast workflow. It builds the result fields
 * from column names and types, adding date-part children to every date column. It also wraps the
 * forecast SQL in a new static dataset and supplies Oracle SQL fragments: the decimal type, the
 * enquoter, the date-part SQL, a constant SELECT and the conversion from epoch milliseconds to a
 * timestamp.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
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
import com.esri.insights.tools.ForecastToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ForecastTool extends ForecastToolBase<OracleField, OracleDataset, OracleRunner> {

    public ForecastTool(Dataset<? extends Field> dataset, ForecastParameters parameters, OracleRunner sqlRunner, String connectorId) {
        super(dataset, parameters, sqlRunner, connectorId);
    }

    @Override
    protected List<OracleField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
        List<OracleField> resultFields = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            String fieldName = columnNames[i];
            FieldType fieldType = columnTypes[i];
            if (!fieldType.isDateType()) {
                OracleField field = new OracleField.Builder(fieldName, fieldType)
                        .withInternalName(OracleUtils.getValidInternalFieldName(fieldName, Sets.newHashSet()))
                        .build();
                resultFields.add(field);
            } else {
                OracleField field = new OracleField.Builder(fieldName, fieldType)
                        .withInternalName(OracleUtils.getValidInternalFieldName(fieldName, Sets.newHashSet()))
                        .build();
                List<OracleField> datePartFields = DateComponentUtils.createDateComponentFields(field, Sets.newHashSet(), Sets.newHashSet());
                field = new OracleField.Builder(field).withChildFields(
                        datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList())
                ).build();
                resultFields.add(field);
                resultFields.addAll(datePartFields);
            }
        }

        return resultFields;
    }

    @Override
    protected OracleDataset createDataset(String namePrefix, EntityType<OracleField> entityType, String dsQuery, String stlDSname, String connectorId) {
        List<String> columns = entityType.getFields().stream()
                .map(OracleField::getInternalName)
                .collect(Collectors.toList());

        // The query is taken as-is with no parent source. The columns are the entity type's
        // internal names in field order.
        OracleSourceSql source = new OracleSourceSql(QuerySpecification.newInstance(dsQuery), columns, null);

        return new OracleDataset.Builder()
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
        // 38 digits of precision with 8 after the decimal point.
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
        // Oracle needs a FROM clause even for constant rows, and DUAL is its one-row table.
        return "SELECT ${columns} FROM DUAL";
    }

    @Override
    protected String getTimestampFromMillisFunc() {
        // Milliseconds divided by 60000 give minutes, which are added to the Unix epoch. For
        // example, ts = 90000 gives 1.5 minutes, which is 1970/01/01 00:01:30.
        return "TO_TIMESTAMP('1970/01/01 00:00:00', 'YYYY/MM/DD HH24:MI:SS') + NUMTODSINTERVAL(${ts}/60000, 'minute')";
    }

}
