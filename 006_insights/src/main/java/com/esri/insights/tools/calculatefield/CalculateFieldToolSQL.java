/*
 * Turns each calculation expression into a SQL column and publishes the result as a database view
 * over the source table. execute parses every calc and collects the field names it references,
 * then clones the source dataset, choosing a key field when the data has several entities.
 * createSql then builds one SQL fragment per expression, and createView assembles the SELECT,
 * creates the view and registers the table references. useLateralJoin is set during parsing and
 * read by both createSql and createView, so parsing must finish before either runs.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Dataset.Field;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.DateComponentExtractor;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CalculateFieldToolSQL extends RelationalDataStoreDependentTool<CalculateFieldParameters> {

  private final HostedDataset<? extends Field> dataset;
  /**
   * Becomes true once any parsed expression has date type and is never reset afterwards.
   */
  private boolean useLateralJoin = false;

  public CalculateFieldToolSQL(CalculateFieldParameters parameters, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
    super(parameters, context);
    this.dataset = dataset;
  }

  @Override
  protected Dataset execute(String outDataset) {
    List<String> usedFields = new ArrayList<>();
    List<Expression> parsedExpressions = new ArrayList<>();
    params.calcs.forEach(calc -> {
      ExpressionParser expressionParser = new ExpressionParser(calc.expression);
      try {
        // The visitor receives the list of expressions parsed so far, so parse order follows the
        // order of params.calcs.
        CalcFieldVisitor eval = new CalcFieldVisitorExecutor(expressionParser.usedFields, dataset, relationalDataStoreService, parsedExpressions);
        Expression expression = expressionParser.parse(eval);
        expressionParser.usedFields.forEach(f -> {
          String fieldName = f.getName();
          // Removes duplicates while keeping the order in which fields are first seen across all
          // calcs.
          if (!usedFields.contains(fieldName)) {
            usedFields.add(fieldName);
          }
        });

        expression.outField = calc.outField;
        useLateralJoin = useLateralJoin || expression.type.equals(esriFieldType.esriFieldTypeDate);
        parsedExpressions.add(expression);
      } catch (Exception e) {
        // The lambda cannot throw checked exceptions, so they are wrapped; the first calc that
        // fails stops the remaining ones from being parsed.
        throw new RuntimeException(e);
      }
    });
    HostedDataset<? extends Field> resultDataset;
    if (dataset instanceof HostedDataset.Multi) {
      HostedDataset.Multi multiDataset = (HostedDataset.Multi) dataset;
      List<Field.Multi> fields = usedFields.stream().map(multiDataset::getField).collect(Collectors.toList());
      Field keyField;
      // When no calc references a field, as with a constant expression, the first OID field
      // becomes the key; otherwise the key is the one common to all used fields.
      if (fields.isEmpty()) {
        keyField = multiDataset.getFields().stream().filter(f -> f.getType().equals(esriFieldType.esriFieldTypeOID)).findFirst().
                orElseThrow(() -> new RuntimeException("There is no keyField found."));
      } else {
        keyField = multiDataset.getCommonKeyField(fields.toArray(new Field.Multi[fields.size()]));
      }
      resultDataset = createDataset(outDataset, multiDataset, keyField);
    } else {
      resultDataset = createDataset(outDataset, (HostedDataset.Simple) dataset);
    }

    List<String> expressionSql = new ArrayList<>();
    List<String> outFields = new ArrayList<>();
    List<DateComponentExtractor.DateComponentExtraction> extractions = new ArrayList<>();
    createSql(parsedExpressions, resultDataset, expressionSql, outFields, extractions,
            useLateralJoin ? "LATERAL ( SELECT {0} AS {1} ) AS {1}" : "{0} AS {1}");

    return createView(resultDataset, expressionSql, outFields, extractions);
  }

  public Dataset createView(HostedDataset<? extends Field> resultDataset, List<String> expressionSql, List<String> outFields, List<DateComponentExtractor.DateComponentExtraction> extractions) {
    String fromTable = dataset.getTable();
    String viewSelectSql;

    if (useLateralJoin) {
      // In lateral mode each calculated column comes from a subquery in FROM, so the select list
      // names the columns, for example "SELECT t.*, f1 FROM tbl t, LATERAL (...) AS f1".
      String sql = "SELECT t.*, ${outFields} ${dateComponents} FROM ${fromTable} t, ${expressions}";
      viewSelectSql = new StringTemplate(sql)
              .put("fromTable", SQLUtils.escapeIdentifier(fromTable))
              .put("outFields", outFields.stream().collect(Collectors.joining(", ")))
              .put("dateComponents", !extractions.isEmpty() ? (", " + extractions.stream().map(
                      ext -> String.format("%s AS %s", ext.extractField.getExpression(), SQLUtils.escapeIdentifier(ext.extractField.getInternalName()))
              ).collect(Collectors.joining(","))) : "")
              .put("expressions", expressionSql.stream().collect(Collectors.joining(", ")))
              .build();
    } else {
      // Without date results, the expressions sit directly in the select list as "expr AS name".
      viewSelectSql = new StringTemplate("SELECT t.*, ${expressions} FROM ${fromTable} t")
              .put("fromTable", SQLUtils.escapeIdentifier(fromTable))
              .put("expressions", expressionSql.stream().collect(Collectors.joining(", ")))
              .build();
    }
    String viewName = resultDataset.getTable();
    relationalDataStoreService.createView(resultDataset.getTable(), viewSelectSql);
    workspace.addTableReference(dataset, viewName);
    workspace.addTableReference(resultDataset, dataset);
    resultDataset.createAndSetFeatureLayer(featureServiceService);
    return resultDataset;
  }

  private void createSql(List<Expression> parsedExpressions, HostedDataset resultDataset, List<String> expressionSql, List<String> outFields,
                         List<DateComponentExtractor.DateComponentExtraction> extractions, String pattern) {
    parsedExpressions.forEach(item -> {
      // The field was added by createDataset as a double placeholder; its type is replaced here by
      // the parsed type.
      Dataset.Field calcField = resultDataset.getField(item.outField);
      calcField.setType(item.type);
      calcField.setTable(item.fromTable);
      if (item.type.equals(esriFieldType.esriFieldTypeString)) {
        item.expression = item.expression.concat("::text");
      }
      if (item.isTypeBoolean) {
        // A boolean result becomes 1 or 0, so x > 3 turns into "CASE WHEN x > 3 THEN 1 ELSE 0
        // END".
        item.expression = MessageFormat.format("CASE WHEN {0} THEN 1 ELSE 0 END", item.expression);
      }
      if (item.type.equals(esriFieldType.esriFieldTypeDate)) {
        List<Field> dateField = new ArrayList<>();
        dateField.add(calcField);
        // Only date results add component extractions, and createView reads those extractions only
        // in lateral mode, which a date result always turns on.
        extractions.addAll(DateComponentExtractor.getExtractions(resultDataset, dateField));
      }
      // The stored expression already includes the text cast or the CASE wrapper.
      calcField.setExpression(item.expression);
      outFields.add(calcField.getInternalName());
      expressionSql.add(MessageFormat.format(pattern, item.expression, calcField.getInternalName()));
    });
  }

  /**
   * The clone gets a newly generated table name, and each output field is limited to the entities
   * that carry the key field.
   */
  private HostedDataset.Multi createDataset(String outDataset, HostedDataset.Multi dataset, Field keyField) {
    HostedDataset.Multi filteredDataset = AGSDatasetFactory.clone(dataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
            dataset.getState(), dataset.getTimestamp(), workspace, relationalDataStoreService);
    List<String> entitiesWithKeyField = filteredDataset.getEntitiesWithKeyField(keyField.getName());
    for (Expression calc : params.calcs) {
      filteredDataset.addField(calc.outField, calc.outField, esriFieldType.esriFieldTypeDouble, entitiesWithKeyField, true, null);
    }
    return filteredDataset;
  }

  private HostedDataset.Simple createDataset(String outDataset, HostedDataset.Simple dataset) {
    HostedDataset.Simple filteredDataset = AGSDatasetFactory.clone(dataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
            dataset.getState(), dataset.getTimestamp(), workspace, relationalDataStoreService);
    for (Expression calc : params.calcs) {
      filteredDataset.addField(calc.outField, calc.outField, esriFieldType.esriFieldTypeDouble, true, null);
    }
    return filteredDataset;
  }
}
