package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.Parentheses;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.ExpressionVisitorJDBC;
import com.esri.insights.connector.jdbc.IdentifierEnquoterJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.DateNumberFormatServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExpressionServiceJDBC;
import com.esri.insights.connector.jdbc.utils.DateComponentGenerator;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.Template;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the calculate field tool useable for platforms
 * implementing JDBC.
 *
 * It does not modify the base dataset. Instead, it adds a calculation wrapper
 * around the base dataset query, to isolate the SQL used to perform the
 * calculation and add the calculated field to the result. This wrapper design
 * of the tool result may lead to result queries with deeply nested prior
 * calculated field wrappers when individual transformations are made in
 * sequence.
 *
 */
public class CalcFieldTool implements Tool {

    /**
     * Base dataset, never modified; every calculation wraps a query around it instead.
     */
    private final DatasetJDBC dataset;

    private final List<CalcFieldParameters.Params.Calculation> calculations;

    private final SQLDialect sqlDialect;

    private final IdentifierEnquoterJDBC enquoter;

    private final SQLRunner sqlRunner;

    public CalcFieldTool(final DatasetJDBC inDataset,
                         final List<CalcFieldParameters.Params.Calculation> calculations,
                         final SQLDialect sqlDialect,
                         final SQLRunner sqlRunner) {
        dataset = inDataset;
        // The list is copied, so later changes to the caller's list cannot alter which
        // calculations run or their order.
        this.calculations = new ArrayList<>(calculations);
        this.sqlDialect = sqlDialect;
        // The quoter is taken from the dialect once and reused for every query this tool builds.
        enquoter = sqlDialect.getIdentifierEnquoter();
        this.sqlRunner = sqlRunner;
    }

    /**
     * Calculations run in list order, and each one sees the fields produced by the ones before it.
     * With an empty list, the input dataset is passed to the receiver unchanged.
     */
    @Override
    public void execute(final ResultReceiver resultReceiver,
                        final ToolServices toolServices,
                        final CancellationService cancellationService) {
        // initialize to dataset and use the result dataset for
        // recursive calculations
        DatasetJDBC resultDataset = dataset;
        // for every calculation
        for (CalcFieldParameters.Params.Calculation calculation : calculations) {
            // based on current field set, parse calculation for type information
            Expression expression = CalcField.parseExpression(calculation.getExpression(), resultDataset.getFields());

            // A new format service is made per calculation, so each one is tied to the caller's
            // cancellation service.
            DateNumberFormatServiceJDBC dateNumberFormatService =
                new DateNumberFormatServiceJDBC(sqlRunner, sqlDialect, cancellationService);

            // convert to SQL
            final ExpressionVisitorJDBC visitor = new ExpressionVisitorJDBC(resultDataset, dateNumberFormatService, sqlDialect);
            // Predicates yield booleans, which are stored as a number: CASE WHEN maps true to 1
            // and false to 0. The parentheses keep the whole predicate together where it replaces
            // "$0".
            if (expression instanceof Expression.Predicate) {  // convert True/False to 1/0
                Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate("$0", 1, 0))
                    .apply(new Parentheses(expression), visitor);
            } else {
                expression.accept(visitor);
            }
            // Read only after the visitor has walked the expression; earlier the SQL would be
            // incomplete.
            final String sql = visitor.toSql();

            // generate internal field name
            final String calculatedFieldName = calculation.getOutField();
            // The visible name stays the out field, while the column gets a random identifier no
            // longer than the dialect's maximum.
            String calculatedFieldInternalName = new IdentifierGenerator(sqlDialect.getIdentifierSetting()
                .getMaxLength()).newRandomIdentifier(calculatedFieldName);

            // generate new date component columns if needed
            List<FieldJDBC> dateComponents = new ArrayList<>();
            // The stored type comes from the visitor, but whether date components are made depends
            // on the parsed expression's own type.
            final FieldType calculatedFieldFieldType = visitor.getExpressionFieldType(expression);
            // Year, month and the other components are only generated for date results; other
            // types get an empty list.
            if (expression.getFieldType().isDateType()) {
                // create date component fields with best fit types
                dateComponents.addAll(createDateComponentFields(resultDataset,
                    calculatedFieldName,
                    calculatedFieldInternalName,
                    calculatedFieldFieldType));
            }
            // get alias, if there is a field with the same name already in the dataset
            // otherwise use the calculated field name
            String alias = dataset.hasField(calculatedFieldName) ?
                dataset.getField(calculatedFieldName).getAlias() :
                calculatedFieldName;

            // create new calculated field containing SQL and date parts
            FieldJDBC calculatedField = createField(sql,
                calculatedFieldName,
                alias,
                calculatedFieldInternalName,
                dateComponents,
                calculatedFieldFieldType);

            // create result entity types containing the new calculated field and date parts
            List<EntityType<FieldJDBC>> entityTypes = createResultEntityTypes(resultDataset, expression, calculatedField, dateComponents);

            // create result query by using old result name as subquery and creating a new calculated field wrapper
            QuerySpecification query = buildSql(resultDataset, calculatedField, expression);

            // create with new query object and entity type list
            resultDataset = createDataset(resultDataset, entityTypes, query);
        }
        // The receiver is updated once, after every calculation has been wrapped in.
        resultReceiver.update(resultDataset);

    }

    /**
     * Creates field objects for date components (year, month, etc) for the base
     * date field
     */
    private List<FieldJDBC> createDateComponentFields(final DatasetJDBC dataset,
                                                         final String calculatedFieldName,
                                                         final String calculatedFieldInternalName,
                                                         final FieldType calculatedFieldFieldType) {
        // The new field's name is counted as used, so no component takes it or the name of any
        // existing field.
        final Set<String> usedFieldNames = Stream.concat(
            dataset.getFields().stream().map(Field::getName),
            Stream.of(calculatedFieldName)).collect(Collectors.toSet());
        // Same rule for internal names, which become SQL column identifiers.
        final Set<String> usedInternalFieldNames = Stream.concat(
            dataset.getFields().stream().map(FieldJDBC::getInternalName),
            Stream.of(calculatedFieldInternalName)).collect(Collectors.toSet());

        return DateComponentGenerator.generateFields(
            sqlDialect,
            calculatedFieldName,
            calculatedFieldName,
            calculatedFieldInternalName,
            usedFieldNames,
            usedInternalFieldNames,
            calculatedFieldFieldType);
    }

    /**
     * create field
     *
     * @param sqlExpression sql to represent the field in a query
     * @return FieldJDBC object for field
     */
    private static FieldJDBC createField(final String sqlExpression,
                                  final String calculatedFieldName,
                                  final String alias,
                                  final String calculatedFieldInternalName,
                                  final Collection<FieldJDBC> dateComponents,
                                  final FieldType fieldType) {
        // Component names are stored as child fields. A later calculation with the same out name
        // uses them to drop these components.
        return new FieldJDBC.Builder<>(calculatedFieldName, fieldType)
            .withInternalName(calculatedFieldInternalName)
            .withAlias(alias)
            .withChildFields(dateComponents.stream().map(Field::getName).collect(Collectors.toList()))
            .withExpression(sqlExpression)
            .build();
    }

    /**
     * Returns the dataset's entity types, with the one that owns the referenced fields swapped for
     * a copy holding the new field. Other entity types are left as they are.
     */
    private static List<EntityType<FieldJDBC>> createResultEntityTypes(final DatasetJDBC dataset,
                                                                    final Expression expression,
                                                                    final FieldJDBC newField,
                                                                    final List<FieldJDBC> dateComponents) {
        // check which fields are referenced in the expression
        final List<FieldJDBC> fieldsInExpr = ExpressionServiceJDBC.getAllFieldsInExpression(expression)
            .stream()
            .map(dataset::getField)
            .collect(Collectors.toList());
        // If the expression does not contain fields, locate the entity type using all dataset fields
        final List<FieldJDBC> fieldsForLocatingEntity = fieldsInExpr.isEmpty() ?
            dataset.getFields() : fieldsInExpr;
        // If the expression references no fields, such as a constant, all dataset fields are used
        // to find the entity type.
        final EntityType<FieldJDBC> targetEntityType = dataset.getEntityTypeForFields(fieldsForLocatingEntity);
        // collect referenced fields that are excluded from the query
        final List<FieldJDBC> fieldsInExprWithoutSQL = fieldsInExpr
            .stream()
            .filter(FieldJDBC::isExcludedFromQuery)
            .collect(Collectors.toList());
        // get all existing fields in the found entityType but convert referenced fields excluded from the query to simple fields
        List<FieldJDBC> resultFields = targetEntityType.getFields()
            .stream()
            .map(f -> fieldsInExprWithoutSQL.contains(f) ? f.toSimpleField() : f)
            .collect(Collectors.toList());

        // When the out name already exists, the old field and its date components are removed.
        // Otherwise they would appear next to the new ones.
        if (dataset.hasField(newField.getName())) {
            // if the new field overrides an existing one
            // replace any existing field with the same name or date component fields with the new field
            final FieldJDBC existingField = dataset.getField(newField.getName());
            List<String> childFields = existingField.getChildFields();
            // remove fields with the same name or child field of the new field name
            resultFields = resultFields.stream()
                .filter(f -> !f.getName().equals(newField.getName()) && !childFields.contains(f.getName()))
                .collect(Collectors.toList());
        }
        // The new field and its components go last, after all surviving fields.
        resultFields.add(newField);
        resultFields.addAll(dateComponents);

        // The key fields of the target entity type carry over unchanged.
        final EntityType<FieldJDBC> resultEntityType = SharedEntityTypeUtil.generateEntityType(
            targetEntityType,
            targetEntityType.getKeyFieldNames(),
            resultFields
        );
        // create new list of entity types, replacing the one used in the calculation with the newly created one
        return dataset.getEntityTypes()
            .stream()
            .map(e -> e.equals(targetEntityType) ? resultEntityType : e)
            .collect(Collectors.toList());
    }

    /**
     * build final query by adding a new calculated field wrapper to the query.
     *
     * @param dataset dataset to use as source for the query.
     * @param expression calculation expression parsed from the calculation
     * @param calculatedField new field containing the SQL expression and name
     * @return new final query with calculated field
     */
    private QuerySpecification buildSql(final DatasetJDBC dataset,
                                        final FieldJDBC calculatedField,
                                        final Expression expression) {

        // Only the one calculated expression is joined here; it becomes the extra select item.
        final StringJoiner expressionsFromCalculation = new StringJoiner(", ");
        expressionsFromCalculation.add(calculatedField.fullExpressionForSQL(enquoter));

        // check if there is a reference to a field that represents raw SQL fragments without access
        // to the actual columns in the underlying SQL dataset
        final Set<FieldJDBC> referencedFieldsWithoutSQL = ExpressionServiceJDBC.getNoQueryFieldsInExpression(dataset, expression);

        // The inner source is normally the dataset's own query. If the expression uses fields
        // excluded from the query, it is rebuilt instead: it selects only the query fields plus
        // those referenced fields, so their raw SQL becomes real columns that the outer select can
        // reach.
        final String source;
        if (referencedFieldsWithoutSQL.isEmpty()) {
            source = dataset.getQuerySpecification(enquoter).getTableSource();
        } else {
            // condition revolves around source fields that do not describe active table fields. Do not
            // include other/foreign virtual columns not needed in the sub select, just the raw/source fields
            List<FieldJDBC> selectedFields = dataset.getFields()
                .stream()
                .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
                .collect(Collectors.toList());
            selectedFields.addAll(referencedFieldsWithoutSQL);

            source = dataset.getQuerySpecification(selectedFields, enquoter).getTableSource();
        }
            // "t.*" keeps every prior column and appends the calculation. Each calculation adds
            // one more level of nesting, so three calculations give three nested selects.
            StringTemplate template = new StringTemplate("SELECT t.*, ${calcs} FROM (${table}) t")
                .put("calcs", expressionsFromCalculation.toString())
                .put("table", source);

            // The new query is built on top of the previous query specification.
            return QuerySpecification.newInstance(template.build(), dataset.getQuerySpecification(enquoter));
        }

    /**
     * create dataset object with new query and entity type list
     *
     * @param dataset original dataset object
     * @param entityTypes list of entity types
     * @param query final query, containing sub query and calculated field
     * @return final dataset object with new query
     */
    private static DatasetJDBC createDataset(final DatasetJDBC dataset,
                                      final List<EntityType<FieldJDBC>> entityTypes,
                                      final QuerySpecification query) {
        // The column list holds internal names for every entity type, in order, and describes what
        // the wrapped select returns.
        List<String> columns = entityTypes.stream()
            .map(EntityType::getFields)
            .flatMap(Collection::stream)
            .map(FieldJDBC::getInternalName)
            .collect(Collectors.toList());
        // The new source keeps a link to the previous source.
        SourceSqlJDBC source = new SourceSqlJDBC(query, columns, dataset.getSource());
        // Name, connector, state and creation come from the input dataset. Relationships are
        // recomputed because the entity types changed.
        return new DatasetJDBC.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(entityTypes)
            .withState(dataset.getState())
            .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes))
            .withCreated(dataset.getCreated())
            .withSource(source)
            .build();
    }

}
