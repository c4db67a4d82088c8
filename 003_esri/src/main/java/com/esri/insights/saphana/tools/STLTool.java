/*
 * Adapts the generic STL time-series tool to SAP HANA by overriding its hooks. One hook builds the
 * result dataset from the SQL text that the base produces. Another turns the result's column names
 * and types into HANA fields, expanding each date column into a parent field followed by its
 * date-part child fields. The remaining hooks return HANA SQL fragments for the base to use: the
 * float type, identifier quoting, a constant select, and the conversion from epoch milliseconds to
 * a timestamp.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.STLParameters;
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
import com.esri.insights.tools.STLToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class STLTool extends STLToolBase<HanaField, HanaDataset, HanaSQLRunner> {

    public STLTool(Dataset<? extends Field> dataset, STLParameters parameters, HanaSQLRunner sqlRunner, String connectorId) {
        super(dataset, parameters, sqlRunner, connectorId);
    }

    @Override
    protected HanaDataset createDataset(String namePrefix, EntityType<HanaField> entityType, String dsQuery, String timeseriesDSname, String connectorId) {
        // The column list follows the order of the entity type's fields and uses their internal
        // names.
        List<String> columns = entityType.getFields().stream().map(HanaField::getInternalName).collect(Collectors.toList());
        // The source is built with no parent source. The dataset is STATIC, and its creation time
        // is set to the moment it is built.
        final HanaSourceSql source = new HanaSourceSql(HanaQuery.newInstance(dsQuery),
                columns, null);
        return new HanaDataset.Builder()
                .withName(namePrefix + timeseriesDSname)
                .withEntityTypes(Collections.singletonList(entityType))
                .withConnectorId(connectorId)
                .withSource(source)
                .withCreated(Instant.now().toEpochMilli())
                .withState(State.STATIC)
                .build();
    }

    @Override
    protected List<HanaField> buildDataSetFields(String[] columnNames, FieldType[] columnTypes) {
        // columnNames and columnTypes are parallel arrays indexed together, so columnTypes must be
        // at least as long as columnNames.
        List<HanaField> resultFields = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            String fieldName = columnNames[i];
            FieldType fieldType = columnTypes[i];
            // For example, the columns [when: date, value: number] yield [when, its date parts...,
            // value]. The parent field lists the names of its date parts as child fields.
            if (fieldType.isDateType()) {
                HanaField field = new HanaField.Builder(fieldName, fieldType)
                        .withInternalName(HanaUtils.getValidFieldName(fieldName, Sets.newHashSet()))
                        .build();

                final List<HanaField> datePartFields =  DateComponentUtils.createDateComponentFields(field,
                        Sets.newHashSet(), Sets.newHashSet());
                // The field is rebuilt from the first one only to attach the child field names;
                // both builders share the same name, type and internal name.
                HanaField newField = new HanaField.Builder(field)
                        .withChildFields(datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
                        .build();
                resultFields.add(newField);
                resultFields.addAll(datePartFields);
            } else {
                HanaField field = new HanaField.Builder(fieldName, fieldType)
                        .withInternalName(HanaUtils.getValidFieldName(fieldName, Sets.newHashSet()))
                        .build();
                resultFields.add(field);
            }
        }
        return resultFields;
    }

    @Override
    protected String getFloatType() {
        // 38 digits of precision, 8 of them after the decimal point.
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
        // The base fills ${columns}. DUMMY is HANA's built-in single-row table, so this selects
        // exactly one row of constants.
        return "SELECT ${columns} FROM DUMMY";
    }

    @Override
    protected String getTimestampFromMillisFunc() {
        // ${ts} is in milliseconds and is divided by 1000 to get seconds, which are added to the
        // Unix epoch. For example, 60000 gives 1970-01-01 00:01:00.
        return "ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), ${ts}/1000)";
    }

    @Override
    protected boolean castOnAllRows() {
        // This is fixed at true for HANA, whatever the input.
        return true;
    }
}
