/*
 * Generates the COALESCE expressions that merge a join key from the left and right datasets into
 * one column, using the dialect's CAST and date/time extraction functions. The constructor passes
 * the dialect's identifier enquoter and its string, integer and fixed column types to
 * SharedCoalesceSQL, and the overrides build SQL text with those types.
 * getCoalesceExpressionByCasting writes against table aliases l and r. The other two methods write
 * unaliased names and find right-side names through the map from source right field names to
 * result fields.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedCoalesceSQL;

import java.util.Map;

public class JdbcCoalesceSQL extends SharedCoalesceSQL<DatasetJDBC, FieldJDBC> {

  private final SQLFunction castFunction;
  private final SQLFunction extractDateFunction;
  private final SQLFunction extractTimeFunction;
  /**
   * Maps a right dataset's field name to its field in the join result, and the unaliased
   * expressions take the right column's target internal name from here. Every right join field
   * they handle therefore needs an entry; a missing one makes the lookup return null and the call
   * fail with a NullPointerException.
   */
  private final Map<String, RightField> sourceRightFieldNameToResultField;

  public JdbcCoalesceSQL(SQLDialect dialect, Map<String, RightField> sourceRightFieldNameToResultField) {
    super(
      dialect.getIdentifierEnquoter(),
      dialect.getColumnTypes().get(SQLParameterType.STRING),
      dialect.getColumnTypes().get(SQLParameterType.INTEGER),
      dialect.getColumnTypes().get(SQLParameterType.FIXED));
    this.castFunction = dialect.getFunction(SQLFunctionName.CAST);
    this.extractDateFunction = dialect.getFunction(SQLFunctionName.EXTRACT_DATE);
    this.extractTimeFunction = dialect.getFunction(SQLFunctionName.EXTRACT_TIME);
    this.sourceRightFieldNameToResultField = sourceRightFieldNameToResultField;
  }

  @Override
  public String getInternalName(Dataset<? extends Field> dataset, String name) {
    // Any dataset that is not a DatasetJDBC fails here with a ClassCastException.
    DatasetJDBC jdbcServerDataset = (DatasetJDBC) dataset;
    return jdbcServerDataset.getField(name).getInternalName();
  }

  /**
   * Builds the select-list item for a join key whose two sides differ in type, casting or
   * extracting so both COALESCE arguments share a type; the left value wins wherever it is not
   * NULL.
   */
  @Override
  public String getCoalesceExpressionByCasting(DatasetJDBC leftDataset,
                                               DatasetJDBC rightDataset,
                                               JoinParameters.JoinCondition c,
                                               String finalColumnName,
                                               FieldType leftType,
                                               FieldType rightType,
                                               FieldType finalFieldType) {

    String leftInternalName = getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName());
    String rightInternalName = getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName());

    if (leftType.isNumeric() && rightType.isNumeric()) {
      // Both sides are cast to the integer type only when both are integers; an integer field
      // paired with a non-integer numeric field casts both to the double type.
      String type = leftType.isInteger() && rightType.isInteger() ? getIntegerDataType() : getDoubleDataType();
      return new StringTemplate("COALESCE(${leftField}, ${rightField}) AS ${field}")
        .put("leftField", castFunction.translate("l." + enquoter.enquote(leftInternalName), type))
        .put("rightField", castFunction.translate("r." + enquoter.enquote(rightInternalName), type))
        .put("field", enquoter.enquote(finalColumnName))
        .build();

    } else if (leftType == FieldType.TIMESTAMP) {
      // With a TIMESTAMP on the left, a final type equal to the right type reduces the left value
      // to its time part when the right is TIME and to its date part otherwise, then coalesces it
      // with the raw right column. Any other final type selects the left column alone, so right
      // values are not used. This branch is checked before the right-TIMESTAMP one.
      return finalFieldType == rightType
        ? String.format("COALESCE(%s, r.%s) AS %s", rightType == FieldType.TIME
        ? extractTimeFunction.translate("l." + enquoter.enquote(leftInternalName))
        : extractDateFunction.translate("l." + enquoter.enquote(leftInternalName)), enquoter.enquote(
        rightInternalName), enquoter.enquote(finalColumnName))

        : String.format(
        "l.%s AS %s", enquoter.enquote(leftInternalName), enquoter.enquote(finalColumnName));

    } else if (rightType == FieldType.TIMESTAMP) {
      // Mirrors the left case: the right timestamp is reduced to the left's time or date part, or
      // else the right column is selected alone.
      return finalFieldType == leftType
        ? String.format("COALESCE(l.%s, %s) AS %s", enquoter.enquote(leftInternalName),
        leftType == FieldType.TIME ? extractTimeFunction.translate("r." + enquoter.enquote(rightInternalName))
          : extractDateFunction.translate("r." + enquoter.enquote(rightInternalName)),
        enquoter.enquote(finalColumnName))

        : String.format(
        "r.%s AS %s", enquoter.enquote(rightInternalName), enquoter.enquote(finalColumnName));

    } else if (isValidCastType(leftType) && isValidCastType(rightType)) {
      // Any remaining type pair is compared as text when the superclass accepts both types for
      // casting; otherwise the method throws.
      return new StringTemplate("COALESCE(${leftField}, ${rightField}) AS ${field}")
        .put("leftField", castFunction.translate("l." + enquoter.enquote(leftInternalName), getTextDataType()))
        .put("rightField", castFunction.translate("r." + enquoter.enquote(rightInternalName), getTextDataType()))
        .put("field", enquoter.enquote(finalColumnName))
        .build();
    }

    throw new IllegalStateException("Cannot cast field to a valid field type.");
  }

  @Override
  public String getChildDatetypeCoalesceExpressionByCasting(DatasetJDBC leftDataset,
                                                            DatasetJDBC rightDataset,
                                                            JoinParameters.JoinCondition c,
                                                            FieldType leftType,
                                                            FieldType rightType) {
    String leftInternalName = getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName());
    // The right side names the column already present in the join result, found through the map,
    // rather than a column of the right dataset.
    String rightInternalName = sourceRightFieldNameToResultField.get(rightDataset.getField(c.getRight()).getName()).getTargetInternalName();

    // Only the four pairs of a timestamp with a date or time are handled, reducing the timestamp
    // side to the other side's part; any other pair throws.
    if (leftType == FieldType.TIMESTAMP && rightType == FieldType.DATE) {
      return String.format("COALESCE(%s, %s)", extractDateFunction.translate(enquoter.enquote(leftInternalName)), enquoter.enquote(rightInternalName));

    } else if (leftType == FieldType.TIMESTAMP && rightType == FieldType.TIME) {
      return String.format("COALESCE(%s, %s)", extractTimeFunction.translate(enquoter.enquote(leftInternalName)), enquoter.enquote(rightInternalName));

    } else if (rightType == FieldType.TIMESTAMP && leftType == FieldType.DATE) {
      return String.format("COALESCE(%s, %s)", enquoter.enquote(leftInternalName), extractDateFunction.translate(enquoter.enquote(rightInternalName)));

    } else if (rightType == FieldType.TIMESTAMP && leftType == FieldType.TIME) {
      return String.format("COALESCE(%s, %s)", enquoter.enquote(leftInternalName), extractTimeFunction.translate(enquoter.enquote(rightInternalName)));
    }

    throw new IllegalStateException("Cannot cast field to a valid field type.");
  }

  @Override
  public String getCoalesceExpression(DatasetJDBC leftDataset, DatasetJDBC rightDataset, JoinParameters.JoinCondition c) {
    // No cast is applied; the left internal name and the right result column are coalesced as they
    // are.
    return new StringTemplate("COALESCE(${leftField}, ${rightField})")
      .put("rightField", enquoter.enquote(sourceRightFieldNameToResultField.get(rightDataset.getField(c.getRight()).getName()).getTargetInternalName()))
      .put("leftField", enquoter.enquote(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
      .build();
  }
}
