/*
 * Produces the SQL and the output schema for a box plot over a PostgreSQL query. When the class
 * loads, two SQL templates are read once from resources beside BoxPlotTool: a general one and one
 * for string categories. generateSql and generateSqlStringCategory fill the chosen template with
 * the source query, the category column, the value column and the whisker length. getFields lists
 * the columns that SQL is expected to yield: the category, then the low-outlier, quartile and
 * high-outlier statistics.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.BoxPlotTool;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import static com.esri.insights.api.FieldType.DOUBLE;
import static com.esri.insights.api.FieldType.INT;
import static com.esri.insights.api.FieldType.OID;

public final class BoxPlotUtils {
  /**
   * Output column name for the category; also the internal name of the object-id column used when
   * no category field is given.
   */
  public  final static String OUT_CATEGORY= "category";
  /**
   * Public name of the category column when there is no category field.
   */
  public static final String OUT_CATEGORY_OBJECTID = "objectid";
  private final static String OUT_LOWMIN = "lowMin";
  private  final static String OUT_LOWMAX = "lowMax";
  private final static  String OUT_LOWCOUNT ="lowCount";
  private final static  String OUT_MINIMUM ="minimum";
  private final static  String OUT_Q1 ="q1";
  private final static  String OUT_MEDIAN ="median";
  private  final static String OUT_Q3 = "q3";
  private final static String OUT_MAXIMUM = "maximum";
  private final static String OUT_HIGHMIN = "highMin";
  private final static String OUT_HIGHMAX = "highMax";
  private final static String OUT_HIGHCOUNT = "highCount";
  private static String queryTemplate;
  private static String stringCategoryQueryTemplate;

  static {
    // Resolved relative to BoxPlotTool's package; Guava's getResource throws
    // IllegalArgumentException if the file is absent, before the IOException handler below is
    // reached.
    final URL queryTemplateUrl = Resources.getResource(BoxPlotTool.class, "boxPlotQueryTemplate.txt");
    try {
      // An IOException while reading becomes an InsightsException thrown from class
      // initialization, which leaves the class unusable.
      queryTemplate = Resources.toString(queryTemplateUrl, Charsets.UTF_8);
    } catch (IOException e) {
      throw InsightsException.unknown("Template for BoxPlotParameters query is missing.", e);
    }

    final URL  stringCategoryQueryTemplateUrl = Resources.getResource(BoxPlotTool.class, "boxPlotQueryTemplateStringCategory.txt");
    try {
      stringCategoryQueryTemplate = Resources.toString(stringCategoryQueryTemplateUrl, Charsets.UTF_8);
    } catch (IOException e) {
      throw InsightsException.unknown("Template for BoxPlotParameters query is missing.", e);
    }
  }

  private BoxPlotUtils() {
  }

  /**
   * Uses the general template; query, category and valueField are inserted as given, and this
   * class adds no quoting, so callers must pass SQL-ready text.
   */
  public static String generateSql(String query, String category, String valueField, Double whiskerLength) {
    return generateBoxPlotSql(query, category, valueField, whiskerLength, queryTemplate);
  }

  public static String generateSqlStringCategory(String query, String category, String valueField, Double whiskerLength) {
    return generateBoxPlotSql(query, category, valueField, whiskerLength, stringCategoryQueryTemplate);
  }

  /**
   * With a category field, the first column is named category and copies that field's type and
   * GdbDomain. With null it is objectid of type OID, with internal name category. The remaining
   * columns follow in a fixed order: low range and count, minimum, maximum, q1, median, q3, then
   * high range and count. The two counts are INT and all others are DOUBLE.
   */
  public static List<PostgresField> getFields(@Nullable PostgresField categoryField) {
    final List<PostgresField> fields = new ArrayList<>();
    if (categoryField != null) {
      PostgresField.Builder builder = new PostgresField.Builder(OUT_CATEGORY, categoryField.getType())
        .withGdbDomain(categoryField.getGdbDomain());
      fields.add(builder.build());
    } else {
      PostgresField.Builder  builder = new PostgresField.Builder(OUT_CATEGORY_OBJECTID, OID)
        .withInternalName(OUT_CATEGORY);
      fields.add(builder.build());
    }

    PostgresField.Builder  builder = new PostgresField.Builder(OUT_LOWMIN, DOUBLE);
     builder.withInternalName(OUT_LOWMIN);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_LOWMAX, DOUBLE);
    builder.withInternalName(OUT_LOWMAX);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_LOWCOUNT, INT);
    builder.withInternalName(OUT_LOWCOUNT);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_MINIMUM, DOUBLE);
    builder.withInternalName(OUT_MINIMUM);
    fields.add(builder.build());

    // maximum is added before q1, so the list order does not follow the numeric order of the
    // statistics.
    builder = new PostgresField.Builder(OUT_MAXIMUM, DOUBLE);
    builder.withInternalName(OUT_MAXIMUM);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_Q1, DOUBLE);
    builder.withInternalName(OUT_Q1);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_MEDIAN, DOUBLE);
    builder.withInternalName(OUT_MEDIAN);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_Q3, DOUBLE);
    builder.withInternalName(OUT_Q3);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_HIGHMIN, DOUBLE);
    builder.withInternalName(OUT_HIGHMIN);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_HIGHMAX, DOUBLE);
    builder.withInternalName(OUT_HIGHMAX);
    fields.add(builder.build());

    builder = new PostgresField.Builder(OUT_HIGHCOUNT, INT);
    builder.withInternalName(OUT_HIGHCOUNT);
    fields.add(builder.build());
    return fields;
  }

  /**
   * whiskerLength must be non-null: doubleValue is called on it, so null raises
   * NullPointerException. Each call fills a new StringTemplate from the stored template text.
   */
  private static String generateBoxPlotSql(String query, String category, String valueField, Double whiskerLength, String template) {
    StringTemplate sqlTemplate = new StringTemplate(template);
    sqlTemplate.put("category", category);
    sqlTemplate.put("value", valueField);
    sqlTemplate.put("fromQuery", query);
    sqlTemplate.put("whisker", whiskerLength.doubleValue());
    return sqlTemplate.build();
  }
}
