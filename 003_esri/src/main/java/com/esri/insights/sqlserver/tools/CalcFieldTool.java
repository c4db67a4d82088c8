/*
 * Adds calculated fields to a dataset, applying the given calculations in order. Each one is
 * parsed against the current fields and turned into SQL by a visitor; a predicate is first wrapped
 * in a CASE WHEN that yields 1 or 0. The new field is attached to the entity that owns the
 * referenced fields, replacing any field of the same name along with its date child fields.
 * Date-typed results also gain date component fields. Each pass wraps the previous query in
 * another SELECT and reassigns the working dataset. Later calculations can therefore use the
 * outputs of earlier ones. The receiver is updated once, after all calculations.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.Parentheses;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.Template;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.DateNumberFormatService;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerExpressionVisitorExt;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * Tool to run calculate expressions on input dataset.
 * </p>
 */
public class CalcFieldTool implements Tool {

    private final Dataset<? extends Field> inDataset;
    /**
     * Copied in the constructor, so later changes to the caller's list do not change which
     * calculations run.
     */
    private final List<CalcFieldParameters.Params.Calculation> calculations;

    private final SQLServerSQLRunner sqlRunner;
    private final DatasetImporterSqlServer datasetImporter;

    public CalcFieldTool(Dataset<? extends Field> inDataset,
                         List<CalcFieldParameters.Params.Calculation> calculations,
                         SQLServerSQLRunner sqlRunner,
                         DatasetImporterSqlServer datasetImporter) {
        this.inDataset = inDataset;
        this.calculations = new ArrayList<>(calculations);
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
    }

    /**
     * The expression stored on the field is SQL text, which buildSql selects as a column. The
     * child field names link the date component fields to this field, so a later overwrite can
     * find and remove them.
     */
    private static SqlServerField createField(String sqlExpression,
                                              String calculatedFieldName,
                                              String alias,
                                              String calculatedFieldInternalName,
                                              Collection<SqlServerField> dateComponents,
                                              FieldType fieldType) {
        return new SqlServerField.Builder(calculatedFieldName, fieldType)
                .withInternalName(calculatedFieldInternalName)
                .withAlias(alias)
                .withChildFields(dateComponents
                        .stream()
                        .map(Field::getName)
                        .collect(Collectors.toList()))
                .withExpression(sqlExpression)
                .build();
    }

    /**
     * The column list is made of the internal names of every field of every entity type, in order.
     * Relationships are recomputed for the new entity types. State and created time carry over
     * from the given dataset unchanged.
     */
    private static SqlServerDataset createDataset(SqlServerDataset dataset,
                                                  List<EntityType<SqlServerField>> entityTypes,
                                                  QuerySpecification query) {
        final List<String> columns = entityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream)
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());

        final SqlServerSourceSql source = new SqlServerSourceSql(query, columns, dataset.getSource());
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
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        SqlServerDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        for (CalcFieldParameters.Params.Calculation calculation : this.calculations) {
            // Parsing uses the current dataset, so fields made by earlier calculations in the list
            // can be referenced.
            final Expression expression = CalcField.parseExpression(calculation.getExpression(), dataset.getFields());
            // A new visitor is made for each calculation and bound to the current dataset. SQL
            // text from earlier expressions does not leak into this one.
            final SqlServerExpressionVisitorExt visitor = new SqlServerExpressionVisitorExt(dataset, new DateNumberFormatService(sqlRunner, cancellationService));

            // A predicate is rendered in parentheses inside the template through the same visitor,
            // so toSql yields a 1 or 0 column.
            if (expression instanceof Expression.Predicate) {
                Template.newInstance("CASE WHEN $0 THEN 1 ELSE 0 END")
                        .apply(new Parentheses(expression), visitor);
            } else {
                expression.accept(visitor);
            }

            // Each distinct field name in the expression is resolved to a field of the current
            // dataset.
            List<SqlServerField> fieldsInExpr = getFields(expression)
                    .stream()
                    .map(dataset::getField)
                    .collect(Collectors.toList());

            // An expression with no field references, such as a constant, has no owner of its own.
            // The full field list is used to choose the entity type.
            if (fieldsInExpr.isEmpty()) {
                fieldsInExpr = dataset.getFields();
            }

            final EntityType<SqlServerField> targetEntityType =
                    dataset.getEntityTypeForFields(fieldsInExpr);

            final String sql = visitor.toSql();

            final String calculatedFieldName = calculation.getOutField();
            // An existing field with the output name is removed here, together with its date
            // children, so that the new field replaces it rather than duplicating it.
            final List<SqlServerField> resultFields = prepareResultFields(targetEntityType.getFields(), calculatedFieldName);
            // The internal name is made unique against the existing internal names.
            final String calculatedFieldInternalName = SqlServer.getValidFieldName(calculation.getOutField(), dataset.getFields()
                    .stream().map(SqlServerField::getInternalName).collect(java.util.stream.Collectors.toSet()));

            final List<SqlServerField> dateComponents = new ArrayList<>();

            // The visitor's format becomes the type of the calculated field and the base type for
            // its date components.
            final FieldType insightsFormat = visitor.getFormatForExpression(expression);
            if (expression.getFieldType().isDateType()) {
                dateComponents.addAll(createDateComponentFields(dataset, calculatedFieldName, calculatedFieldInternalName, insightsFormat));
            }

            // When a field is overwritten, its existing alias is kept. A new field uses its name
            // as its alias.
            String alias = getAlias(dataset, calculatedFieldName);

            final SqlServerField calculatedField = createField(sql, calculatedFieldName, alias, calculatedFieldInternalName, dateComponents, insightsFormat);
            resultFields.add(calculatedField);
            resultFields.addAll(dateComponents);

            final EntityType<SqlServerField> resultEntityType =
                    SharedEntityTypeUtil.generateEntityType(targetEntityType,
                            targetEntityType.getKeyFieldNames(),
                            resultFields);

            // The target entity type is matched by identity and swapped for the result entity
            // type. All other entity types are kept in their order.
            final List<EntityType<SqlServerField>> entityTypes = dataset.getEntityTypes()
                    .stream()
                    .map(e -> {
                        if (e == targetEntityType) {
                            return resultEntityType;
                        }
                        return e;
                    })
                    .collect(Collectors.toList());


            final QuerySpecification query = buildSql(dataset, calculatedField, dateComponents);

            // The working dataset is replaced, so the next calculation sees the new field and the
            // new query.
            dataset = createDataset(dataset, entityTypes, query);
        }

        resultReceiver.update(dataset);
    }

    /**
     * Returns a new list without the field named outFieldName and without that field's child
     * fields. For example, with fields [a, d, d_year], where d has the child d_year, and
     * outFieldName "d", the result is [a]. If no field matches, it returns a copy of all fields.
     */
    private static List<SqlServerField> prepareResultFields(List<SqlServerField> originalFields, String outFieldName) {
        final List<SqlServerField> fieldsToReplace = originalFields.stream()
                .filter(f -> outFieldName.equals(f.getName()))
                .collect(Collectors.toList());
        if (fieldsToReplace.isEmpty()) {
            return new ArrayList<>(originalFields);
        }
        final List<String> childrenFieldsToRemove = fieldsToReplace.stream()
                .flatMap(f -> f.getChildFields().stream())
                .collect(Collectors.toList());
        return originalFields.stream()
                .filter(f -> !childrenFieldsToRemove.contains(f.getName()))
                .filter(f -> !outFieldName.equals(f.getName()))
                .collect(Collectors.toList());
    }

    private static List<SqlServerField> createDateComponentFields(
            SqlServerDataset dataset,
            String calculatedFieldName,
            String calculatedFieldInternalName,
            FieldType insightsFormat) {

        // Display names that date components must avoid: every current name plus the new field's
        // name.
        final Set<String> usedFieldNames = Stream.concat(dataset.getFields().stream().map(Field::getName), Stream.of(calculatedFieldName))
                .collect(Collectors.toSet());

        // When an existing date field is overwritten, its old child names are freed here, so the
        // new components can reuse them. Internal names are not freed.
        if (dataset.hasField(calculatedFieldName)) {
            //Part of child fields for datetime field
            usedFieldNames.removeAll(dataset.getField(calculatedFieldName).getChildFields());
        }

        // The new internal name is added because it is not yet among the dataset's fields.
        final Set<String> usedInternalFieldNames = Stream.concat(dataset.getFields().stream().map(SqlServerField::getInternalName), Stream.of(calculatedFieldInternalName))
                .collect(Collectors.toSet());

        return DateComponentUtils.createDateComponentFields(
                new SqlServerField.Builder(calculatedFieldName, insightsFormat)
                        .withInternalName(calculatedFieldInternalName)
                        .build(),
                usedFieldNames,
                usedInternalFieldNames
        );
    }

    /**
     * Collects the distinct names of all FieldReference nodes in the expression tree. Nodes are
     * added at the tail and popped from the head, so the walk is breadth-first. A FieldReference's
     * own children are not visited.
     */
    private static Set<String> getFields(Expression expression) {
        Set<String> fields = new HashSet<>();
        Deque<Expression> q = new ArrayDeque<>();
        q.add(expression);

        while (!q.isEmpty()) {
            Expression current = q.pop();
            if (current instanceof FieldReference) {
                fields.add(((FieldReference) current).getName());
            } else {
                q.addAll(current.getChildren());
            }
        }
        return fields;
    }

    /**
     * Builds the query for one calculation on top of the dataset's current table source. Without
     * date components it is "SELECT t.*, expr AS name FROM (source) t". With date components an
     * outer SELECT over c adds each date part expression after all columns of c, including the
     * calculated column. A null or empty date list gives the single-layer form.
     */
    static QuerySpecification buildSql(SqlServerDataset dataset,
                                       SqlServerField calculatedField,
                                       List<SqlServerField> dateComponentFields) {
        final StringJoiner expressionsFromCalculation = new StringJoiner(", ");
        // The calculated column is aliased by its enquoted internal name. That is the name the
        // column list and later calculations use.
        expressionsFromCalculation.add(calculatedField.getExpression() + " AS " +
                IdentifierEnquoterMSSQL.ENQUOTER.enquote(calculatedField.getInternalName()));

        final StringTemplate template;
        if (dateComponentFields != null && !dateComponentFields.isEmpty()) {
            final StringJoiner expressionFromDateParts = new StringJoiner(", ");
            for (SqlServerField field : dateComponentFields) {
                expressionFromDateParts.add(field.getExpression() + " AS "
                        + IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));
            }
            template =
                    new StringTemplate("SELECT c.*, ${dates} FROM (SELECT t.*, ${calcs} FROM (${table}) t) c")
                            .put("dates", expressionFromDateParts.toString())
                            .put("calcs", expressionsFromCalculation.toString())
                            .put("table", dataset.getQuerySpec().getTableSource());
        } else {
            template =
                    new StringTemplate("SELECT t.*, ${calcs} FROM (${table}) t")
                            .put("calcs", expressionsFromCalculation.toString())
                            .put("table", dataset.getQuerySpec().getTableSource());
        }

        // The built SQL is wrapped in a specification derived from the dataset's current one.
        return QuerySpecification.newInstance(template.build(), dataset.getQuerySpec());
    }

    /**
     * Returns the alias of the existing field with this name, or the name itself when there is
     * none.
     */
    private static String getAlias(SqlServerDataset dataset, String outputField) {
        return dataset.hasField(outputField) ? dataset.getField(outputField).getAlias() : outputField;
    }
}
