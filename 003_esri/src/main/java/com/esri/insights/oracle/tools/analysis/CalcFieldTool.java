/*
 * Adds one or more calculated columns to an Oracle-backed dataset by turning each expression into
 * Oracle SQL and wrapping the dataset's query in a new SELECT. Calculations run in list order, and
 * each builds a new dataset from the one before it, so a later calculation can refer to a column
 * made by an earlier one. For each calculation, execute finds the entity type that owns the
 * referenced fields. It then replaces any field of the same name, adds date-part child columns
 * when the result is a date, and passes the last dataset to the receiver.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.connectors.Template;
import com.esri.insights.oracle.OracleDateNumberFormatService;
import com.esri.insights.oracle.OracleVisitor;
import com.esri.insights.oracle.Version;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;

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

import static com.esri.insights.connectors.SharedEntityTypeUtil.generateEntityType;
import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;
import static com.esri.insights.oracle.services.CardinalityServiceOracle.getUpdatedRelationships;
import static com.esri.insights.oracle.tools.toolutils.DateComponentUtils.createDateComponentFields;
import static com.esri.insights.oracle.utils.OracleUtils.getValidInternalFieldName;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class CalcFieldTool implements Tool {

    private final Dataset<? extends Field> inDataset;

    /**
     * Copied in the constructor, so later changes to the caller's list do not alter which
     * calculations run.
     */
    private final List<CalcFieldParameters.Params.Calculation> calculations;
    private final OracleRunner sqlRunner;
    private final Version version;
    private final boolean fuzzyMatch;

    public CalcFieldTool(Dataset<? extends Field> inDataset, List<CalcFieldParameters.Params.Calculation> calculations, OracleRunner sqlRunner, Version version, boolean fuzzyMatch) {
        this.inDataset = inDataset;
        this.calculations = new ArrayList<>(calculations);
        this.sqlRunner = sqlRunner;
        this.version = version;
        this.fuzzyMatch = fuzzyMatch;
    }

    /**
     * The parent field records only the names of its date-part fields as children, which is how a
     * later recalculation finds and drops them.
     */
    private static OracleField createField(FieldType datasetFieldType, String sqlExpression, String calculatedFieldName, String alias, String calculatedFieldInternalName, Collection<OracleField> dateComponents) {
        return new OracleField.Builder(calculatedFieldName, datasetFieldType)
                .withInternalName(calculatedFieldInternalName)
                .withAlias(alias)
                .withChildFields(dateComponents.stream().map(Field::getName).collect(toList()))
                .withExpression(sqlExpression)
                .build();
    }

    /**
     * The source columns are every field's internal name across all entity types, in entity-type
     * order, and the new source keeps the previous dataset's source as its parent. Relationships
     * are recomputed because the entity types have changed.
     */
    private static OracleDataset createDataset(OracleDataset dataset,
                                               List<EntityType<OracleField>> entityTypes,
                                               QuerySpecification query) {
        List<String> columns = entityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream)
                .map(OracleField::getInternalName)
                .collect(toList());

        OracleSourceSql source = new OracleSourceSql(query, columns, dataset.getSource());
        return new OracleDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withState(dataset.getState())
                .withRelationships(getUpdatedRelationships(dataset.getRelationships(), entityTypes, null))
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();
    }

    /**
     * Walks the expression tree iteratively, using the deque as a stack. It collects the name of
     * each field reference and descends into every other node's children. The set collapses
     * repeated references, so for a+a*b the result is {a, b}. A field reference's own children are
     * not visited.
     */
    private static Set<String> getFields(Expression expression) {
        Set<String> fields = new HashSet<>();
        Deque<Expression> deque = new ArrayDeque<>();
        deque.add(expression);
        while (!deque.isEmpty()) {
            Expression current = deque.pop();
            if (current instanceof FieldReference) {
                fields.add(((FieldReference) current).getName());
            } else {
                deque.addAll(current.getChildren());
            }
        }
        return fields;
    }

    /**
     * The previous query's table source becomes a subquery aliased t, so each calculation adds one
     * more nesting level around the earlier SQL.
     */
    private static QuerySpecification buildSql(OracleDataset dataset, OracleField calculatedField, List<OracleField> dateComponentFields) {
        StringJoiner expressionsFromCalculation = new StringJoiner(", ");
        expressionsFromCalculation.add(calculatedField.getExpression() + " AS " + ENQUOTER.enquote(calculatedField.getInternalName()));

        if (dateComponentFields == null || dateComponentFields.isEmpty()) {
            StringTemplate template = new StringTemplate("SELECT t.*, ${calcs} FROM (${table}) t")
                    .put("calcs", expressionsFromCalculation.toString())
                    .put("table", dataset.getQuerySpec().getTableSource());
            return QuerySpecification.newInstance(template.build(), dataset.getQuerySpec());
        } else {
            // Date-part columns go in an outer SELECT over the query that defines the calculated
            // column, so they are evaluated against its aliased result instead of sitting in the
            // same select list.
            StringJoiner expressionFromDateParts = new StringJoiner(", ");
            for (OracleField field : dateComponentFields) {
                expressionFromDateParts.add(field.getExpression() + " AS " + ENQUOTER.enquote(field.getInternalName()));
            }

            StringTemplate template = new StringTemplate("SELECT c.*, ${dates} FROM (SELECT t.*, ${calcs} FROM (${table}) t) c")
                    .put("dates", expressionFromDateParts.toString())
                    .put("calcs", expressionsFromCalculation.toString())
                    .put("table", dataset.getQuerySpec().getTableSource());
            return QuerySpecification.newInstance(template.build(), dataset.getQuerySpec());
        }
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Reassigned at the end of each loop pass, so each calculation is parsed against the
        // fields produced by the previous one.
        OracleDataset dataset = (OracleDataset) inDataset;
        OracleDateNumberFormatService dateNumberFormatService = new OracleDateNumberFormatService(sqlRunner, version, cancellationService, fuzzyMatch);

        for (CalcFieldParameters.Params.Calculation calculation : calculations) {
            Expression expression = CalcField.parseExpression(calculation.getExpression(), dataset.getFields());
            OracleVisitor visitor = new OracleVisitor(dataset, dateNumberFormatService, version, fuzzyMatch);

            // An SQL condition cannot be selected as a value, so a predicate is turned into 1 or 0
            // through CASE WHEN. For example, x > 5 gives 1 for rows where x is 7.
            if (expression instanceof Expression.Predicate) {
                Template.newInstance("CASE WHEN $0 THEN 1 ELSE 0 END").apply(new Parentheses(expression), visitor);
            } else {
                expression.accept(visitor);
            }

            List<OracleField> fieldsInExpr = getFields(expression).stream()
                    .map(dataset::getField)
                    .collect(toList());
            // An expression with no field references, such as a constant, falls back to all fields
            // to choose its entity type.
            if (fieldsInExpr.isEmpty()) {
                fieldsInExpr = dataset.getFields();
            }
            EntityType<OracleField> targetEntityType = dataset.getEntityTypeForFields(fieldsInExpr);

            String sql = visitor.toSql();
            String calculatedFieldName = calculation.getOutField();
            List<OracleField> resultFields = prepareResultFields(targetEntityType.getFields(), calculatedFieldName);
            // The internal name is chosen against every internal name currently in the dataset,
            // not only those of the target entity type.
            String calculatedFieldInternalName = getValidInternalFieldName(calculation.getOutField(),
                    dataset.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toSet()));
            List<OracleField> dateComponents = new ArrayList<>();
            FieldType insightsFormat = visitor.getExpressionFieldType(expression);

            // The date check uses the parsed expression's own type, while the new field's type
            // comes from the visitor.
            if (expression.getFieldType().isDateType()) {
                Set<String> usedFieldNames = Stream.concat(
                        dataset.getFields().stream().map(Field::getName),
                        Stream.of(calculatedFieldName))
                        .collect(toSet());

                Set<String> usedInternalFieldNames = Stream.concat(
                        dataset.getFields().stream().map(OracleField::getInternalName),
                        Stream.of(calculatedFieldInternalName))
                        .collect(toSet());

                // When an existing field is being overwritten, its current child names are freed,
                // because prepareResultFields drops those children and the new date parts may
                // reuse the names.
                if (dataset.hasField(calculatedFieldName)) {
                    usedFieldNames.removeAll(dataset.getField(calculatedFieldName).getChildFields());
                }

                dateComponents.addAll(createDateComponentFields(
                        new OracleField.Builder(calculatedFieldName, insightsFormat)
                                .withInternalName(calculatedFieldInternalName)
                                .build(),
                        usedFieldNames,
                        usedInternalFieldNames));
            }

            // Overwriting a field keeps its existing alias. A new field uses its name as its
            // alias.
            String alias = getAlias(dataset, calculatedFieldName);

            OracleField calculatedField = createField(insightsFormat, sql, calculatedFieldName, alias, calculatedFieldInternalName, dateComponents);
            // Order matters: the calculated field comes after the surviving fields, followed by
            // its date parts.
            resultFields.add(calculatedField);
            resultFields.addAll(dateComponents);

            EntityType<OracleField> resultEntityType = generateEntityType(targetEntityType, targetEntityType.getKeyFieldNames(), resultFields);
            List<EntityType<OracleField>> entityTypes = dataset.getEntityTypes().stream()
                    .map(e -> {
                        // The target is matched by reference, so only that entity type is replaced
                        // and the others pass through unchanged.
                        if (e == targetEntityType) {
                            return resultEntityType;
                        }
                        return e;
                    }).collect(toList());

            QuerySpecification query = buildSql(dataset, calculatedField, dateComponents);
            dataset = createDataset(dataset, entityTypes, query);
        }
        resultReceiver.update(dataset);
    }

    /**
     * Removes any field named like the output, together with the child fields it lists. For
     * example, with fields [A, D, D1, D2], where D has children D1 and D2, an output named D
     * leaves [A]. If no field matches, a mutable copy is returned so the caller can append to it.
     */
    private static List<OracleField> prepareResultFields(List<OracleField> originalFields, String outFieldName) {
        List<OracleField> fieldsToReplace = originalFields.stream().filter(f -> outFieldName.equals(f.getName())).collect(toList());
        if (fieldsToReplace.isEmpty()) {
            return new ArrayList<>(originalFields);
        }
        List<String> childrenFieldsToRemove = fieldsToReplace.stream().flatMap(f -> f.getChildFields().stream()).collect(toList());
        return originalFields.stream()
                .filter(f -> !childrenFieldsToRemove.contains(f.getName()) && !outFieldName.equals(f.getName()))
                .collect(toList());
    }

    private static String getAlias(OracleDataset dataset, String outputField) {
        return dataset.hasField(outputField) ? dataset.getField(outputField).getAlias() : outputField;
    }
}
