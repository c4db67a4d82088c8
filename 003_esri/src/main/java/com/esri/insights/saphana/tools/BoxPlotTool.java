/*
 * Builds a box-plot result as a HANA SQL query instead of computing statistics in Java. The
 * constructor checks that the value field, and the category field if one is given, exist in the
 * input. execute imports the input when needed and takes the source query for the value field
 * (plus the category field when present). It then appends BoxPlotUtils common table expressions to
 * that query's WITH list, adding extra steps for a string category. The result is one entity type
 * keyed on "category" or "objectid" over BoxPlotUtils' static fields, sent to the receiver with
 * the input's name, connector, state and creation time.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.tools.toolutils.BoxPlotUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BoxPlotTool implements Tool {

  private final Dataset<? extends Field> inDataset;
  private final BoxPlotParameters.Params boxPlotParameters;
  /**
   * Generated once per instance with the "bp" prefix and put into the SQL template parameters of
   * each execute call.
   */
  private final String uuid = HanaUtils.generateRandomIdentifier("bp");
  private final DatasetImporterHana hanaDatasetImporter;

  public BoxPlotTool(Dataset<? extends Field> inDataset, BoxPlotParameters toolParameters,
    DatasetImporterHana hanaDatasetImporter) {
    this.boxPlotParameters = toolParameters.getParams();
    this.hanaDatasetImporter = hanaDatasetImporter;
    this.inDataset = inDataset;
    // Validation runs at construction, so an unknown field name fails with
    // IllegalArgumentException before any import or SQL.
    checkParameters();
  }

  /**
   * Appends to the list returned by getWiths, after any WITH entries the source query already has,
   * and returns that same list. SQL lets a CTE refer only to CTEs defined before it, so this order
   * must be kept. A string category gets four leading steps (input data, squashed, squashed join,
   * string raw data) in place of the single raw-data step of getBoxPlotWith.
   */
  private static List<String> getBoxPlotWithForCategoryString(HanaQuery querySpec,
    BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams) {

    final List<String> with = querySpec.getWiths();
    with.add(BoxPlotUtils.getInputData(sqlParams));
    with.add(BoxPlotUtils.getSquashed(sqlParams));
    with.add(BoxPlotUtils.getSquashedJoin(sqlParams));
    with.add(BoxPlotUtils.getRawDataCteForString(sqlParams));
    with.add(BoxPlotUtils.getBaseStatsCte(sqlParams));
    with.add(BoxPlotUtils.getStatsPivotedCte(sqlParams));
    with.add(BoxPlotUtils.getBoxPlotBaseCte(sqlParams));
    with.add(BoxPlotUtils.getLowCountCte(sqlParams));
    with.add(BoxPlotUtils.getHighCountCte(sqlParams));
    with.add(BoxPlotUtils.getMaxValueCte(sqlParams));
    with.add(BoxPlotUtils.getMinValueCte(sqlParams));

    return with;
  }

  /**
   * Used for numeric or other non-string categories and for the no-category case; the shared
   * statistics, low/high count and min/max steps follow the same order as in the string variant.
   */
  private static List<String> getBoxPlotWith(HanaQuery querySpec,
    BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams) {
    final List<String> with = querySpec.getWiths();
    with.add(BoxPlotUtils.getRawDataCte(sqlParams));
    with.add(BoxPlotUtils.getBaseStatsCte(sqlParams));
    with.add(BoxPlotUtils.getStatsPivotedCte(sqlParams));
    with.add(BoxPlotUtils.getBoxPlotBaseCte(sqlParams));
    with.add(BoxPlotUtils.getLowCountCte(sqlParams));
    with.add(BoxPlotUtils.getHighCountCte(sqlParams));
    with.add(BoxPlotUtils.getMaxValueCte(sqlParams));
    with.add(BoxPlotUtils.getMinValueCte(sqlParams));

    return with;
  }

  private void checkParameters() {
    if (!inDataset.hasField(boxPlotParameters.getValueField())) {
      throw new IllegalArgumentException("BoxPlotParameters value field.");
    }
    // A null category field means the box plot has no grouping, so only the value field has to
    // exist.
    if (boxPlotParameters.getCategoryField() != null && !inDataset
      .hasField(boxPlotParameters.getCategoryField())) {
      throw new IllegalArgumentException("BoxPlotParameters category field");
    }
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
    CancellationService cancellationService) {

    // From here on, fields are looked up in the imported HanaDataset rather than the caller's
    // dataset, because internal names and queries come from it.
    final HanaDataset dataset = hanaDatasetImporter
      .importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
        cancellationService);

    final HanaField valueField = dataset.getField(boxPlotParameters.getValueField());
    final String categoryFieldName = boxPlotParameters.getCategoryField();

    final String keyField;
    final List<String> withClause;
    // Stays null when there is no category; BoxPlotUtils.getStaticFields receives that null below.
    HanaField categoryField = null;
    BoxPlotUtils.BoxPlotSqlTemplateParams sqlParams;
    if (categoryFieldName != null) {

      categoryField = dataset.getField(categoryFieldName);

      final List<HanaField> fields = Lists.newArrayList(valueField, categoryField);

      final EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForFields(fields);
      // The source query covers only the value and category fields; its table source becomes the
      // input of the box-plot templates.
      final HanaQuery sourceQuery = dataset.getQuerySpec(sourceEntityType, fields);

      sqlParams = new BoxPlotUtils.BoxPlotSqlTemplateParams(
        categoryField.getInternalName(),
        valueField.getInternalName(),
        boxPlotParameters.getWhiskerLength(),
        sourceQuery.getTableSource(),
        this.uuid);

      // The choice depends only on the category field's type: STRING selects the longer CTE chain
      // and every other type uses the plain one.
      if (categoryField.getType() == FieldType.STRING) {
        withClause = getBoxPlotWithForCategoryString(sourceQuery, sqlParams);
      } else {
        withClause = getBoxPlotWith(sourceQuery, sqlParams);
      }

      // With a category, the output has one row per category, so the category column is the entity
      // key.
      keyField = "category";

    } else {

      final EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForField(valueField);
      // Without a category, only the value field is queried and the template receives null as the
      // category name.
      final HanaQuery sourceQuery = dataset.getQuerySpec(sourceEntityType, Collections.singleton(valueField));

      // no category field: the box plot is computed over all values
      sqlParams = new BoxPlotUtils.BoxPlotSqlTemplateParams(null,
        valueField.getInternalName(),
        boxPlotParameters.getWhiskerLength(),
        sourceQuery.getTableSource(),
        this.uuid);

      withClause = getBoxPlotWith(sourceQuery, sqlParams);
      // With no category, the key is "objectid" rather than "category".
      keyField = "objectid";
    }

    final List<HanaField> fields = BoxPlotUtils.getStaticFields(categoryField);
    // The result has exactly one entity type, whose key is the single column chosen above.
    final EntityType<HanaField> entityType = new EntityType<>(Collections.singletonList(keyField), fields);

    // The final query reads from the BoxPlotUtils table source and is prefixed by the WITH list
    // built above.
    final HanaQuery resultQuerySpec = new HanaQuery(BoxPlotUtils.getTableSource(sqlParams), withClause);

    // Source columns are the internal names of the static fields in the same order, and the input
    // dataset's source is passed along with them.
    final HanaSourceSql source = new HanaSourceSql(
      resultQuerySpec,
      fields.stream().map(HanaField::getInternalName).collect(Collectors.toList()),
      dataset.getSource());
    resultReceiver.update(new HanaDataset.Builder()
      .withName(dataset.getName())
      .withConnectorId(dataset.getConnectorId())
      .withEntityTypes(Collections.singletonList(entityType))
      .withSource(source)
      .withState(dataset.getState())
      .withCreated(dataset.getCreated())
      .build());
  }

}
