/*
 * Turns expression nodes into SQL Server SQL by appending text to the inherited sql buffer. It
 * adds spatial, date, number-parsing, aggregate and row-number handling on top of the parent
 * visitor. Date and time nodes go to a SqlServerDateVisitor, which is built with this visitor
 * passed to it. Each geometry literal becomes a parameterized DECLARE statement, collected in a
 * list that callers read with getDeclares after visiting. Aggregates become scalar subqueries over
 * a table source built only from the fields the node references.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.expressions.Avg;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.ExpressionVisitorExt;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.GeometryLiteral;
import com.esri.insights.api.expressions.Max;
import com.esri.insights.api.expressions.Min;
import com.esri.insights.api.expressions.PointX;
import com.esri.insights.api.expressions.PointY;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.RowNum;
import com.esri.insights.api.expressions.Stdev;
import com.esri.insights.api.expressions.Sum;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.api.expressions.Value;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SqlServerExpressionVisitorExt
  extends SqlServerExpressionVisitor
  implements ExpressionVisitorExt
{
  protected final SqlServerDataset dataset;

  /**
   * Parameterized DECLARE statements used by this expression, e.g. DECLARE @g1 geometry =
   * geometry::STGeomFromWKB(?, 4326).
   */
  protected final List<QuerySpecification.Declare> declares;

  private int declaresIndex;

  private final SqlServerDateVisitor dateVisitor;

  private final DateNumberFormatService dateNumberFormatService;

  public SqlServerExpressionVisitorExt(SqlServerDataset dataset,
                                       DateNumberFormatService dateNumberFormatService) {
    super(dataset.getFields());
    this.dataset = dataset;
    declares = Lists.newArrayList();
    declaresIndex = dataset.getQuerySpec().getDeclares().size();
    this.dateNumberFormatService = dateNumberFormatService;

    // The date visitor gets this visitor as well as the dataset and format service, so it can hand
    // sub-expressions back for rendering.
    dateVisitor = new SqlServerDateVisitor(dataset, dateNumberFormatService, this);
  }

  public List<QuerySpecification.Declare> getDeclares() {
    return ListUtils.newList(declares);
  }

  @Override
  public void visit(Time node) {
    dateVisitor.visit(node);
  }

  @Override
  public void visit(PointX pointX) {
    // The first child must be a field reference, or the cast throws ClassCastException. Geometry
    // columns use the STX property; any other column type is read through the geography property
    // Long.
    FieldReference fieldReference = (FieldReference) pointX.getChildren().get(0);
    SqlServerField geom = dataset.getField(fieldReference.getName());
    if(geom.getSqlServerType() == SqlServerType.GEOMETRY) {
      Template.newInstance("$0.STX").apply(pointX, this);
    } else{
      Template.newInstance("$0.Long").apply(pointX, this);
    }

  }

  @Override
  public void visit(PointY pointY) {
    // Same rule as PointX, with STY for geometry and Lat for any other type.
    FieldReference fieldReference = (FieldReference) pointY.getChildren().get(0);
    SqlServerField geom = dataset.getField(fieldReference.getName());
    if(geom.getSqlServerType() == SqlServerType.GEOMETRY) {
      Template.newInstance("$0.STY").apply(pointY, this);
    } else{
      Template.newInstance("$0.Lat").apply(pointY, this);
    }
  }

  @Override
  public void visit(GeometryLiteral geometryLiteral) {
    // For example, index 3 gives @g3 and DECLARE @g3 geometry = geometry::STGeomFromWKB(?, srid).
    // The geometry value is carried with the Declare for the ? parameter, and only the variable
    // name goes into the expression SQL.
    String varName = "@g" + declaresIndex;
    declaresIndex++;
    StringTemplate template = new StringTemplate("DECLARE ${varName} geometry = geometry::STGeomFromWKB(?, ${srid})")
      .put("varName", varName)
      .put("srid", geometryLiteral.getValue().getSpatialReference().getLatestID());

    declares.add(new QuerySpecification.Declare(template.build(), geometryLiteral.getValue().getGeometry()));
    sql.append(varName);
  }

  @Override
  public void visit(Predicates.GeometryFilter geometryFilter) {
    throw new UnsupportedOperationException("not supported for calculations");
  }

  @Override
  public void visit(DateAdd dateAdd) {
    dateVisitor.visit(dateAdd);
  }

  @Override
  public void visit(TimeAdd timeAdd) {
    dateVisitor.visit(timeAdd);
  }

  @Override
  public void visit(DateValue dateValue) {
    dateVisitor.visit(dateValue);
  }

  @Override
  public void visit(Date date) {
    dateVisitor.visit(date);
  }

  @Override
  public void visit(DateDif dateDif) {
    dateVisitor.visit(dateDif);
  }

  @Override
  public void visit(TimeDif timeDif) {
    dateVisitor.visit(timeDif);
  }

  @Override
  public void visit(Value value) {
    Template template = null;
    Value.Delim delimiter = value.getDelim();
    // With no delimiter on the node, the format service guesses one from the dataset and the
    // value.
    if(delimiter == null){
      delimiter =  dateNumberFormatService.guess(dataset, value);
    }
    // DOT means the dot is the decimal mark. Commas and apostrophes are stripped, so '1,234.5'
    // becomes 1234.5. Otherwise dots and apostrophes are stripped and the comma becomes the
    // decimal point, so '1.234,5' becomes '1234,5' and then 1234.5. TRY_CAST yields NULL instead
    // of an error when the text still does not parse.
    if(delimiter.equals(Value.Delim.DOT)){
      template = Template.newInstance("TRY_CAST ( REPLACE(REPLACE( $0 , ',', '' ), '''', '') AS Decimal(38,15))");
    } else {
      template = Template.newInstance("TRY_CAST ( REPLACE( REPLACE(REPLACE($0,'.',''), '''','') ,',','.' ) AS Decimal(38,15))");
    }
    template.apply(value, this);
  }

  @Override
  public void visit(Sum sum) {
    // The aggregate becomes a scalar subquery over the base table source, aliased t. The operand
    // is converted to DECIMAL(38,8) before summing; Stdev and Avg do the same.
    String sourceSql = getBaseQuery(sum);
    String template = String.format("(SELECT SUM(CONVERT(DECIMAL(38,8), $0)) FROM (%s) t )", sourceSql);
    Template.newInstance(template).apply(sum, this);
  }

  @Override
  public void visit(Stdev stdev) {
    String sourceSql = getBaseQuery(stdev);
    String template = String.format("(SELECT STDEV(CONVERT(DECIMAL(38,8), $0)) FROM (%s) t )", sourceSql);
    Template.newInstance(template).apply(stdev, this);
  }

  @Override
  public void visit(Avg avg) {
    String sourceSql = getBaseQuery(avg);
    String template = String.format("(SELECT AVG(CONVERT(DECIMAL(38,8), $0)) FROM (%s) t )", sourceSql);
    Template.newInstance(template).apply(avg, this);
  }

  @Override
  public void visit(Min min) {
    String sourceSql = getBaseQuery(min);
    // Min and Max apply no CONVERT, so the result keeps the operand's own type.
    String template = String.format("(SELECT MIN($0) FROM (%s) t )", sourceSql);
    Template.newInstance(template).apply(min, this);
  }

  @Override
  public void visit(Max max) {
    String sourceSql = getBaseQuery(max);
    String template = String.format("(SELECT MAX($0) FROM (%s) t )", sourceSql);
    Template.newInstance(template).apply(max, this);
  }

  @Override
  public void visit(RowNum rowNum) {
    List<FieldReference> fields = rowNum.getFields();
    // A single OID or INT field serves directly as the row number. Otherwise ROW_NUMBER orders by
    // the enquoted internal names, joined with ", ".
    if (isNaturalOid(fields)) {
      visit(fields.get(0));
    } else {
      sql.append(new StringTemplate("ROW_NUMBER() OVER ( ORDER BY ${fields} )")
        .put("fields", fields.stream().map(f -> fieldAlias(f, dataset)).collect(Collectors.joining(", ")))
        .build());
    }
  }

  public FieldType getFormatForExpression(Expression expression) {

    return dateVisitor.getFormatForExpression(expression);
  }

  /**
   * Gathers the field names referenced under the node and keeps the dataset fields with those
   * names, in dataset order; duplicate names collapse here. It then asks the dataset for an entity
   * type covering them and returns the table-source SQL from their query spec.
   */
  private String getBaseQuery(Expression expression) {
    List<String> usedFieldNames = getFields(expression);
    List<SqlServerField> usedFields = dataset.getFields().stream()
      .filter(field -> usedFieldNames.contains(field.getName()))
      .collect(Collectors.toList());

    EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    return dataset.getQuerySpec(sourceEntityType, usedFields).getTableSource();
  }

  private static List<String> getFields(Expression expression) {
    List<String> fields = new ArrayList<>();
    getFields(expression, fields);
    return fields;
  }

  /**
   * Walks the tree depth-first and records each FieldReference child's name without descending
   * into it. The same name can be added more than once.
   */
  private static void getFields(Expression expression, List<String> fields) {
    List<Expression> children = expression.getChildren();
    for (Expression child : children) {
      if (child instanceof FieldReference) {
        fields.add(((FieldReference) child).getName());
      } else {
        getFields(child, fields);
      }
    }
  }

  /**
   * True only for exactly one field whose type is OID or INT.
   */
  private static boolean isNaturalOid(List<FieldReference> fields) {
    if (fields.size() != 1) {
      return false;
    }
    FieldReference fieldReference = fields.get(0);
    return FieldType.OID.equals(fieldReference.getFieldType()) || FieldType.INT.equals(fieldReference.getFieldType());
  }

  /**
   * Looks the field up by name in the dataset and quotes its internal name rather than the
   * reference's name.
   */
  private static String fieldAlias(FieldReference fieldReference, SqlServerDataset dataset) {
    return IdentifierEnquoterMSSQL.ENQUOTER.enquote(dataset.getField(fieldReference.getName()).getInternalName());
  }
}
