/*
 * Adds calculated columns to a HANA-backed dataset by wrapping its SQL in further SELECT
 * statements. execute imports the input dataset and then runs the calculations in list order. For
 * each one it parses the expression against the current fields and renders it to SQL with
 * HanaVisitor. It then swaps the new field, plus date-part fields for date results, into the
 * entity type that owns the referenced fields, and builds a new dataset whose query wraps the
 * previous one. Each pass starts from the previous pass's dataset, so a later calculation can use
 * an earlier output, and only the final dataset is reported.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.DateComponentUtils;
import com.esri.insights.saphana.HanaDateNumberFormatService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;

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

public final class CalcFieldTool implements Tool {

	private final Dataset<? extends Field> inDataset;
	private final ArrayList<CalcFieldParameters.Params.Calculation> calculations;
	private final DatasetImporterHana hanaDatasetImporter;
	private final HanaSQLRunner sqlRunner;

	public CalcFieldTool(Dataset<? extends Field> inDataset, List<CalcFieldParameters.Params.Calculation> calculations, DatasetImporterHana datasetImporter,
			HanaSQLRunner sqlRunner
	) {
		this.inDataset = inDataset;
		// The list is copied into a new ArrayList, so later changes to the caller's list do not
		// change which calculations run.
		this.calculations = new ArrayList<>(calculations);
		this.hanaDatasetImporter = datasetImporter;
		this.sqlRunner = sqlRunner;
	}

  /**
   * The child-field list holds only the names of the date-part fields, which prepareResultFields
   * later uses to drop them when this field is overwritten; the stored expression is the SQL that
   * buildSql selects.
   */
  private static HanaField createField(String sqlExpression, String calculatedFieldName, String alias,
                                       String calculatedFieldInternalName, Collection<HanaField> dateComponents,
                                       FieldType insightsFormat) {

    return new HanaField.Builder(calculatedFieldName, insightsFormat)
            .withInternalName(calculatedFieldInternalName)
            .withAlias(alias)
            .withChildFields(
            		dateComponents.stream().map(Field::getName).collect(Collectors.toList())
            )
            .withExpression(sqlExpression)
            .build();
  }

  private static HanaDataset createDataset(HanaDataset dataset, List<EntityType<HanaField>> entityTypes, HanaQuery query) {
    // Columns are the internal names of every field of every entity type, taken in entity-type
    // order, and the new source keeps a link to the previous source.
    List<String> columns = entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream)
                                      .map(HanaField::getInternalName)
                                      .collect(Collectors.toList());
    HanaSourceSql source = new HanaSourceSql(query, columns, dataset.getSource());

    // Name, connector id, state and creation data are carried over unchanged, while relationships
    // are recomputed for the new entity types.
    return new HanaDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(entityTypes)
            .withState(dataset.getState())
            .withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes))
            .withCreated(dataset.getCreated())
            .withSource(source)
            .build();
  }

  /**
   * Walks the expression tree with a work queue instead of recursion, collecting the name at each
   * FieldReference and expanding every other node into its children; the set collapses repeated
   * references, so "A + A" yields {A}.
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
   * Example: an expression A + 1 with internal name X gives SELECT t.*, A + 1 AS X (enquoted) FROM
   * (source) t, so every earlier column stays and the new one is appended.
   */
  private static HanaQuery buildSql(HanaDataset dataset, HanaField calculatedField, List<HanaField> dateComponentFields) {
    StringJoiner expressionsFromCalculation = new StringJoiner(", ");
    expressionsFromCalculation.add(calculatedField.getExpression() + " AS " + IdentifierEnquoterHANA.ENQUOTER.enquote(calculatedField.getInternalName()));

    if (dateComponentFields != null && !dateComponentFields.isEmpty()) {
      // date part expressions are selected in an outer query around the calculated one
      StringJoiner expressionFromDateParts = new StringJoiner(", ");
      for (HanaField field : dateComponentFields) {
        expressionFromDateParts.add(String.format("%s AS %s", field.getExpression(), IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName())));
      }

      // With the nesting, the calculated column is already a column of c when the outer date-part
      // expressions are evaluated.
      StringTemplate template = new StringTemplate("SELECT c.*, ${dates} FROM (SELECT t.*, ${calcs} FROM (${table}) t) c")
              .put("dates", expressionFromDateParts.toString())
              .put("calcs", expressionsFromCalculation.toString())
              .put("table", dataset.getQuery().getTableSource());
      return HanaQuery.newInstance(template.build(), dataset.getQuery());
    } else {
      StringTemplate template = new StringTemplate("SELECT t.*, ${calcs} FROM (${table}) t")
              .put("calcs", expressionsFromCalculation.toString())
              .put("table", dataset.getQuery().getTableSource());
      return HanaQuery.newInstance(template.build(), dataset.getQuery());
    }
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // All later SQL is built on this HANA dataset, so the input must be converted before the loop.
    HanaDataset dataset = hanaDatasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
                                                               cancellationService);

    for (CalcFieldParameters.Params.Calculation calculation : calculations) {
      // Parsing against the current dataset's fields lets a calculation refer to a column added by
      // an earlier pass.
      Expression expression = CalcField.parseExpression(calculation.getExpression(), dataset.getFields());

      // A fresh visitor per calculation keeps SQL from one expression out of the next; toSql reads
      // back what this traversal produced.
      HanaVisitor visitor = new HanaVisitor(dataset, new HanaDateNumberFormatService(sqlRunner, cancellationService));

      if (expression instanceof Expression.Predicate) {
        // A predicate has no column value of its own, so it is turned into 1 for true and 0 for
        // false; the parentheses keep the whole predicate inside the WHEN.
        Template.newInstance("CASE WHEN $0 THEN 1 ELSE 0 END").apply(new Parentheses(expression), visitor);
      } else {
        expression.accept(visitor);
      }

      List<HanaField> fieldsInExpr = getFields(expression).stream()
                                                           .map(dataset::getField)
                                                           .collect(Collectors.toList());

      // An expression with no field references, such as a constant, falls back to all fields so
      // the entity-type lookup still has input.
      if (fieldsInExpr.isEmpty()) {
        fieldsInExpr = dataset.getFields();
      }

      EntityType<HanaField> targetEntityType = dataset.getEntityTypeForFields(fieldsInExpr);

      String sql = visitor.toSql();

      String calculatedFieldName = calculation.getOutField();
      // If the output name already exists, that field and its date parts are dropped here so the
      // new definition replaces them.
      List<HanaField> resultFields = prepareResultFields(targetEntityType.getFields(), calculatedFieldName);

      // The internal name must differ from both the display and internal names of current fields,
      // since either could clash in the generated SQL.
      String calculatedFieldInternalName = HanaUtils.getValidFieldName(calculation.getOutField(),
                                                             Stream.concat(dataset.getFields().stream().map(Field::getName),
                                                                           dataset.getFields().stream().map(HanaField::getInternalName))
                                                                   .collect(Collectors.toSet()));

      FieldType insightsFormat = visitor.getExpressionFieldType(expression);

      List<HanaField> dateComponents = new ArrayList<>();
      if (expression.getFieldType().isDateType()) {
        // The new field's own names are reserved so that no date-part field is given them.
        Set<String> usedFieldNames = Stream.concat(dataset.getFields().stream().map(Field::getName),
                                                   Stream.of(calculatedFieldName)).collect(Collectors.toSet());
        Set<String> usedInternalFieldNames = Stream.concat(dataset.getFields().stream().map(HanaField::getInternalName),
                                                           Stream.of(calculatedFieldInternalName)).collect(Collectors.toSet());
        if (dataset.hasField(calculatedFieldName)) {
          // free the names of the existing field's date components so they can be reused
          usedFieldNames.removeAll(dataset.getField(calculatedFieldName).getChildFields());
        }

        dateComponents
                .addAll(DateComponentUtils.createDateComponentFields(
                		new HanaField.Builder(calculatedFieldName, insightsFormat)
                		.withInternalName(calculatedFieldInternalName)
                		.build(), usedFieldNames, usedInternalFieldNames));
      }

      // When an existing field is overwritten, its alias is kept; otherwise the alias is the
      // output name.
      String alias = getAlias(dataset, calculatedFieldName);
      HanaField calculatedField = createField(sql, calculatedFieldName, alias, calculatedFieldInternalName, dateComponents,
                                              insightsFormat);

      // Field order is the remaining fields, the new field, then its date parts, matching the
      // column order that buildSql selects.
      resultFields.add(calculatedField);
      resultFields.addAll(dateComponents);

      EntityType<HanaField> resultEntityType = SharedEntityTypeUtil.generateEntityType(targetEntityType, targetEntityType.getKeyFieldNames(), resultFields);
      List<EntityType<HanaField>> entityTypes =
              dataset.getEntityTypes().stream().map(e -> e == targetEntityType ? resultEntityType : e).collect(Collectors.toList());

      HanaQuery query = buildSql(dataset, calculatedField, dateComponents);
      // Reassigning dataset is what makes the next calculation build on this result.
      dataset = createDataset(dataset, entityTypes, query);
    }

    // With no calculations, the imported dataset is reported as is.
    resultReceiver.update(dataset);
  }

  /**
   * Example: fields [A, D, D_year], where D lists D_year as a child, and outFieldName D gives [A];
   * an output name not present gives a copy of all fields, which the caller then extends.
   */
  private static List<HanaField> prepareResultFields(List<HanaField> originalFields, String outFieldName) {
    List<HanaField> fieldsToReplace = originalFields.stream().filter(f -> outFieldName.equals(f.getName()))
                                                    .collect(Collectors.toList());
    List<HanaField> result;
    if (fieldsToReplace.isEmpty()) {
      result = new ArrayList<>(originalFields);
    } else {
      List<String> childrenFieldsToRemove = fieldsToReplace.stream().flatMap(f -> f.getChildFields().stream())
                                                           .collect(Collectors.toList());
      result = originalFields.stream()
                             .filter(f -> !childrenFieldsToRemove.contains(f.getName()) && !outFieldName.equals(f.getName()))
                             .collect(Collectors.toList());
    }
    return result;
  }

  private static String getAlias(HanaDataset dataset, String outputField) {
    return dataset.hasField(outputField) ? dataset.getField(outputField).getAlias() : outputField;
  }
}
