/*
 * Supplies the SQL Server pieces that STLToolBase calls on: how result columns become
 * SqlServerFields, how the output dataset is built over a generated query, the numeric type for
 * computed values, identifier quoting, date part SQL, and the conversion from epoch milliseconds
 * to a timestamp. Each override works on its own arguments and the class keeps no state of its
 * own; the constructor hands everything to the base class.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;
import com.esri.insights.tools.STLToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class STLTool extends
        STLToolBase<SqlServerField, SqlServerDataset, SQLServerSQLRunner> {
    public STLTool(Dataset<? extends Field> dataset,
            STLParameters parameters, SQLServerSQLRunner sqlRunner,
            String connectorId) {
        super(dataset, parameters, sqlRunner, connectorId);
    }

    /**
     * Walks both arrays by index, so columnTypes must be at least as long as columnNames. Each
     * internal name is made valid against a fresh empty set, so names are not checked against one
     * another here. A date column is rebuilt with its date part fields' names as child fields and
     * is followed directly by those parts, so columns [d, a, b] with d a date give d, the parts of
     * d, then a and b.
     */
    @Override
    protected List<SqlServerField> buildDataSetFields(String[] columnNames,
            FieldType[] columnTypes) {
        List<SqlServerField> resultFields = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            String fieldName = columnNames[i];
            FieldType fieldType = columnTypes[i];
            if (!fieldType.isDateType()) {
                SqlServerField field = new SqlServerField.Builder(fieldName,
                        fieldType).withInternalName(SqlServer
                        .getValidFieldName(fieldName, Sets.newHashSet()))
                        .build();
                resultFields.add(field);
            } else {
                SqlServerField field = new SqlServerField.Builder(fieldName,
                        fieldType).withInternalName(SqlServer
                        .getValidFieldName(fieldName, Sets.newHashSet()))
                        .build();
                List<SqlServerField> datePartFields = DateComponentUtils
                        .createDateComponentFields(field, Sets.newHashSet(),
                                Sets.newHashSet());
                field = new SqlServerField.Builder(field).withChildFields(
                        datePartFields.stream().map(AbstractField::getName)
                                .collect(Collectors.toList())).build();
                resultFields.add(field);
                resultFields.addAll(datePartFields);
            }
        }
        return resultFields;
    }

    /**
     * The source selects exactly the entity type's internal column names from dsQuery; the dataset
     * is static, stamped with the current time, and named namePrefix followed by timeseriesDSname.
     */
    @Override
    protected SqlServerDataset createDataset(String namePrefix,
            EntityType<SqlServerField> entityType, String dsQuery,
            String timeseriesDSname, String connectorId) {
        List<String> columns = entityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());
        SqlServerSourceSql source = new SqlServerSourceSql(
                QuerySpecification.newInstance(dsQuery), columns, null);
        return new SqlServerDataset.Builder()
                .withName(namePrefix + timeseriesDSname)
                .withEntityTypes(Collections.singletonList(entityType))
                .withConnectorId(connectorId).withSource(source)
                .withCreated(Instant.now().toEpochMilli()).withState(State.STATIC)
                .build();
    }

    @Override
    protected String getFloatType() {
        // 38 digits of precision with 8 after the decimal point, leaving 30 for the integer part.
        return "NUMERIC(38,8)";
    }

    @Override
    protected IdentifierEnquoter getEnquoter() {
        return IdentifierEnquoterMSSQL.ENQUOTER;
    }

    @Override
    protected String createDatePartsSql(List<SqlServerField> dateParts) {
        return DateComponentUtils.createDateComponentsSql(dateParts);
    }

    /**
     * DATEADD takes an int, so epoch milliseconds are split into minutes and a remainder to keep
     * each number small. For ts 90500, 90500/60000.0 is about 1.51, which DATEADD truncates to 1
     * minute, and 90500%60000 adds 30500 ms, giving 1 minute 30.5 seconds after the epoch.
     */
    @Override
    protected String getTimestampFromMillisFunc() {
        // adds the minutes since the epoch first, then the remaining milliseconds
        return "DATEADD(ms, ${ts}%60000, DATEADD(mi, ${ts}/60000.0, '19700101'))";
    }

}
