/*
 * Supplies the PostgreSQL-specific pieces that STLToolBase needs by overriding its protected
 * hooks. These cover turning result columns into PostgresFields, wrapping a result query as a
 * static dataset, the numeric column type, identifier quoting, SQL for date components, and the
 * expression that turns epoch milliseconds into a timestamp. Date columns get date-component child
 * fields in two places: buildDataSetFields creates them, and createDatePartsSql turns them into
 * SQL through the same DateComponentUtils. Holds no state of its own; every input goes to the base
 * constructor.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.tools.STLToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class STLTool extends STLToolBase<PostgresField, PostgresDataset, PostgreSQLRunner> {

    public STLTool(Dataset<? extends Field> dataset, STLParameters parameters, PostgreSQLRunner sqlRunner, String connectorId) {
        super(dataset, parameters, sqlRunner, connectorId);
    }

    /**
     * columnNames and columnTypes are read as parallel arrays by index, so columnTypes must be at
     * least as long as columnNames. A date column adds a parent field, whose child list names its
     * generated component fields, followed by those components. For example, columns [d (date), n
     * (integer)] give d, then d's components, then n. Any other column gives a single field with
     * no children.
     */
    @Override
    protected List<PostgresField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
        List<PostgresField> resultFields = new ArrayList<>();

        for (int i = 0; i < columnNames.length; i++) {
            String fieldName = columnNames[i];
            FieldType fieldType = columnTypes[i];

            if (fieldType.isDateType()) {
                List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields(fieldName, fieldName, fieldName, null, Sets.newHashSet(), Sets.newHashSet(), fieldType);

                PostgresField field = new PostgresField.Builder(fieldName, fieldType)
                        .withChildFields(datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
                        .build();

                // The parent is added before its components, so each date field precedes its
                // children in the returned list.
                resultFields.add(field);
                resultFields.addAll(datePartFields);
            } else {
                PostgresField field = new PostgresField.Builder(fieldName, fieldType)
                        .build();

                resultFields.add(field);
            }
        }
        return resultFields;
    }

    /**
     * The source column list is the internal names of the entity type's fields in their order. The
     * name joins the two strings directly, so a prefix "stl_" and name "sales" give "stl_sales".
     */
    @Override
    protected PostgresDataset createDataset(String namePrefix, EntityType<PostgresField> entityType, String dsQuery, String timeseriesDSname, String connectorId) {
        List<String> columns = entityType.getFields().stream()
                .map(PostgresField::getInternalName)
                .collect(Collectors.toList());

        PostgresSourceSql source = new PostgresSourceSql(
                new PostgresQuerySpec(dsQuery),
                columns,
                null
        );

        // Marked STATIC and stamped with the current epoch milliseconds.
        return new PostgresDataset.Builder()
                .withName(namePrefix + timeseriesDSname)
                .withEntityTypes(Collections.singletonList(entityType))
                .withConnectorId(connectorId)
                .withSource(source)
                .withCreated(Instant.now().toEpochMilli())
                .withState(State.STATIC).build();
    }

    @Override
    protected String getFloatType() {
        // PostgreSQL numeric with 38 significant digits, 8 of them after the decimal point.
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
        // to_timestamp expects seconds, hence the division of the millisecond value ${ts} by 1000.
        // AT TIME ZONE 'UTC' then gives a timestamp without time zone expressed in UTC.
        return "to_timestamp(${ts}/1000) AT TIME ZONE 'UTC'";
    }
}
