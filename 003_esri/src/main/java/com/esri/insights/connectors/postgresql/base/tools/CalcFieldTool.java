/*
 * Adds calculated fields to a dataset, turning each parsed expression into SQL that is pushed down
 * to PostgreSQL. execute first imports the input into a PostgresDataset, then handles each
 * calculation in turn. For each one it translates the expression, picks the entity type owning the
 * fields it uses, replaces any existing field of the same name, adds date component fields for
 * date results, and builds a new dataset over a new query. Each pass works on the dataset made by
 * the previous pass, so calculations are applied in list order and a later one can use an earlier
 * one's output.
 */
package com.esri.insights.connectors.postgresql.base.tools;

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
import com.esri.insights.api.expressions.Parentheses;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.Template;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresDateNumberFormatService;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.PostgresVisitor;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.CalcFieldUtils;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.jdbc.CardinalityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implements calc field tool on top of PostgreSQL
 */
public class CalcFieldTool implements Tool {

    private final Dataset<? extends Field> inDataset;
    private final List<CalcFieldParameters.Params.Calculation> calculations;
    private final DatasetImporterPostgres datasetImporter;

    private final PostgreSQLRunner sqlRunner;

    public CalcFieldTool(Dataset<? extends Field> inDataset,
                         List<CalcFieldParameters.Params.Calculation> calculations,
                         DatasetImporterPostgres datasetImporter,
                         PostgreSQLRunner sqlRunner) {
        this.inDataset = inDataset;
        // The list is copied, so later changes to the caller's list do not change which
        // calculations run.
        this.calculations = new ArrayList<>(calculations);
        this.datasetImporter = datasetImporter;
        this.sqlRunner = sqlRunner;

    }

    /**
     * Builds the calculated field; the SQL text is stored as the field's expression, and the names
     * of any date components are recorded as its child fields so they can be found and removed if
     * the field is replaced.
     */
    private static PostgresField createField(String sqlExpression, String calculatedFieldName, String alias,
                                             String calculatedFieldInternalName,
                                             Collection<PostgresField> dateComponents, FieldType insightsFormat) {
        return new PostgresField.Builder(calculatedFieldName, insightsFormat)
                              .withInternalName(calculatedFieldInternalName)
                              .withAlias(alias)
                              .withChildFields(dateComponents.stream()
                                                             .map(Field::getName)
                                                             .collect(Collectors.toList()))
                              .withExpression(sqlExpression)
                              .build();
    }

    /**
     * Wraps the new query in a dataset whose column list is every field's internal name across all
     * entity types, in entity order. Relationships are recomputed for the new entity types, while
     * state and creation time are carried over unchanged.
     */
    private static PostgresDataset createDataset(PostgresDataset dataset,
                                                 List<EntityType<PostgresField>> entityTypes,
                                                 String query) {
        PostgresQuerySpec querySpec = new PostgresQuerySpec(query);
        List<String> columns = entityTypes
            .stream()
            .map(EntityType::getFields)
            .flatMap(Collection::stream)
            .map(PostgresField::getInternalName)
            .collect(Collectors.toList());
        PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());

        return new PostgresDataset.Builder()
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
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        // Yields a PostgresDataset whatever the input type, importing it through the importer when
        // needed; everything after this works on PostgreSQL SQL.
        PostgresDataset dataset =
            datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
                                             cancellationService);

        for (CalcFieldParameters.Params.Calculation calculation : calculations) {
            Expression expression = CalcField.parseExpression(calculation.getExpression(), dataset.getFields());
            // A new visitor is made per calculation, so SQL built for one expression does not
            // carry into the next.
            PostgresVisitor visitor =
                new PostgresVisitor(dataset, new PostgresDateNumberFormatService(sqlRunner, cancellationService));
            // Predicates are wrapped in CASE WHEN ... THEN 1 ELSE 0 END so a true/false test
            // becomes a numeric column; the Parentheses wrapper keeps the predicate grouped inside
            // the template.
            if (expression instanceof Expression.Predicate) {
                Template.newInstance("CASE WHEN $0 THEN 1 ELSE 0 END").apply(new Parentheses(expression), visitor);
            } else {
                expression.accept(visitor);
            }

            List<PostgresField> fieldsInExpr = CalcFieldUtils.getFields(expression)
                                                             .stream()
                                                             .map(dataset::getField)
                                                             .collect(Collectors.toList());
            // An expression that uses no fields, such as a constant, falls back to all fields when
            // choosing the target entity type.
            if (fieldsInExpr.isEmpty()) {
                fieldsInExpr = dataset.getFields();
            }
            EntityType<PostgresField> targetEntityType = dataset.getEntityTypeForFields(fieldsInExpr);
            String sql = visitor.toSql();
            String calcFieldName = calculation.getOutField();
            List<PostgresField> resultFields = prepareResultFields(targetEntityType.getFields(), calcFieldName);
            // The internal column name is derived from the output name and made valid against the
            // existing internal names, so it does not clash with a current column.
            String calcFieldInternalName = PostgresIdentifierUtils.getValidUnescapedFieldName(calculation.getOutField(),
                                                                                             dataset.getFields()
                                                                                                    .stream()
                                                                                                    .map(PostgresField::getInternalName)
                                                                                                    .collect(
                                                                                                        Collectors
                                                                                                            .toSet()));
            List<PostgresField> dateComponents = new ArrayList<>();
            FieldType insightsFormat = visitor.getExpressionFieldType(expression);
            // Only date-typed results get extra component fields; for other types dateComponents
            // stays empty.
            if (expression.getFieldType().isDateType()) {
                dateComponents
                    .addAll(getDateComponents(dataset, calcFieldName, calcFieldInternalName, fieldsInExpr,
                                              insightsFormat));
            }

            String alias = getAlias(dataset, calcFieldName);

            PostgresField calculatedField = createField(sql, calcFieldName, alias, calcFieldInternalName,
                                                        dateComponents,
                                                        insightsFormat);
            // The calculated field is added before its date components, which follow it in the
            // field list.
            resultFields.add(calculatedField);
            resultFields.addAll(dateComponents);
            EntityType<PostgresField> resultEntityType = SharedEntityTypeUtil
                .generateEntityType(targetEntityType, targetEntityType.getKeyFieldNames(), resultFields);

            // The target entity type is matched by identity and swapped for the updated one; all
            // other entity types pass through unchanged.
            List<EntityType<PostgresField>> entityTypes = dataset.getEntityTypes()
                                                                 .stream()
                                                                 .map(e -> {
                                                                     if (e == targetEntityType) {
                                                                         return resultEntityType;
                                                                     }
                                                                     return e;
                                                                 })
                                                                 .collect(Collectors.toList());

            String query = CalcFieldUtils.buildSql(dataset, calculatedField, dateComponents);

            // Reassigning dataset feeds this result into the next calculation.
            dataset = createDataset(dataset, entityTypes, query);
        }

        resultReceiver.update(dataset);
    }

    /**
     * Removes an existing field with the output name, together with its child fields, so a
     * recalculation replaces it; e.g. recalculating a date field d also drops its component
     * fields. With no name match the fields are returned as a new copy.
     */
    private static List<PostgresField> prepareResultFields(List<PostgresField> originalFields, String outFieldName) {
        List<PostgresField> fieldsToReplace = originalFields.stream()
                                                            .filter(f -> outFieldName.equals(f.getName()))
                                                            .collect(Collectors.toList());

        if (fieldsToReplace.isEmpty()) {
            return new ArrayList<>(originalFields);
        }

        List<String> childrenFieldsToRemove = fieldsToReplace.stream()
                                                             .flatMap(f -> f.getChildFields().stream())
                                                             .collect(Collectors.toList());

        return originalFields.stream()
                             .filter(f -> !childrenFieldsToRemove.contains(f.getName())
                                              && !outFieldName.equals(f.getName()))
                             .collect(Collectors.toList());
    }

    /**
     * Builds the date component fields for a date result, avoiding clashes with both display names
     * and internal names.
     */
    private static List<PostgresField> getDateComponents(PostgresDataset dataset, String calcFieldName,
                                                         String calcFieldInternalName,
                                                         List<PostgresField> fieldsInExpr,
                                                         FieldType insightsFormat) {
        Map<String, List<PostgresField>> tablesOfUsedFields = fieldsInExpr.stream()
                                                                          .filter(f -> f.getTable() != null)
                                                                          .collect(Collectors
                                                                                       .groupingBy(PostgresField::getTable));

        // Calculating for multiple fields, assign a null table
        String sourceTableForResultField = tablesOfUsedFields.size() == 1
            ? tablesOfUsedFields.values().iterator().next().get(0).getTable()
            : null;

        // The calculated field's name counts as taken.
        Set<String> usedFieldNames = Stream.concat(dataset.getFields()
                                                          .stream()
                                                          .map(Field::getName), Stream.of(calcFieldName))
                                           .collect(Collectors.toSet());
        // Children of a field that is being replaced are freed, so their names can be used again
        // for the new components.
        if (dataset.hasField(calcFieldName)) {
            usedFieldNames.removeAll(dataset.getField(calcFieldName).getChildFields());
        }
        Set<String> usedInternalNames = Stream.concat(dataset.getFields()
                                                             .stream()
                                                             .map(PostgresField::getInternalName), Stream
                                                          .of(calcFieldInternalName))
                                              .collect(Collectors.toSet());

        return new ArrayList<>(DateComponentUtils.createDateComponentFields(calcFieldName, calcFieldInternalName,
                                                                            calcFieldName, sourceTableForResultField,
                                                                            usedFieldNames, usedInternalNames,
                                                                            insightsFormat));
    }

    /**
     * A replaced field keeps its old alias; a new field uses its own name as alias.
     */
    private static String getAlias(PostgresDataset dataset, String outputField) {
        return dataset.hasField(outputField) ? dataset.getField(outputField).getAlias() : outputField;
    }

}
