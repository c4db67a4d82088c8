/*
 * Infers field types from Jackson value nodes, widens a field's type as more values are seen, and
 * reads node values as a settled type. getFieldType gives a type for one value. getAdjustedType
 * merges the type held so far with the type of a new value. getValue then reads each node as the
 * resulting type. Text that is blank, or that spells "null" in any letter case, counts as no value
 * in every method that reads text.
 */
package com.esri.insights.geojsonparser.utils;

import com.esri.insights.api.FieldType;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import javax.annotation.Nullable;

public final class FieldTypeHandler {

  private FieldTypeHandler() {
  }

  /**
   * @param node input node
   * @param type field type
   * @return node value that matches the type or null
   */
  public static Object getValue(TreeNode node, FieldType type) {
    // Null nodes and container nodes such as objects and arrays have no scalar value, so they give
    // null.
    if (node == null || !node.isValueNode()) {
      return null;
    }
    final ValueNode nodeValue = (ValueNode) node;
    if (nodeValue.isNull()) {
      return null;
    }
    // A decimal number, or an integer outside the int range, read as an integer type gives null
    // rather than a conversion, so 2.5 read as INT gives null.
    if (type.isInteger() && nodeValue.isIntegralNumber() && nodeValue.canConvertToInt()) {
      return nodeValue.intValue();
    }
    // Integral numbers pass this check too, so 3 read as DOUBLE gives 3.0.
    if (type.isFloatingPoint() && nodeValue.isNumber()) {
      return nodeValue.doubleValue();
    }

    // Any value node is accepted for a text type through asText, so the number 7 read as STRING
    // gives "7".
    if (type.isText()) {
      String trimmed = nodeValue.asText().trim();
      return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
    // A type and node that don't match end here, so the text "5" read as INT gives null.
    return null;
  }

  /**
   * @param value node value
   * @return matching field type or null if no matching types
   */
  @Nullable
  public static FieldType getFieldType(TreeNode value) {
    if (value == null || !value.isValueNode()) {
      return null;
    }
    final ValueNode nodeValue = (ValueNode) value;
    if (nodeValue.isNull()) {
      return null;
    }
    if (nodeValue.isIntegralNumber()) {
      // An integer too large for int, such as 3000000000, is typed DOUBLE, because no wider
      // integer type is chosen here.
      return nodeValue.canConvertToInt() ? FieldType.INT : FieldType.DOUBLE;
    }
    if (nodeValue instanceof DoubleNode) {
      double v = nodeValue.doubleValue();
      // NaN and infinite values get no type, so they cannot push a field to DOUBLE.
      if (Double.isNaN(v) || Double.isInfinite(v)) {
        return null;
      }
    }
    if (nodeValue instanceof FloatNode) {
      float v = nodeValue.floatValue();
      if (Float.isNaN(v) || Float.isInfinite(v)) {
        return null;
      }
    }
    // Float nodes are typed DOUBLE here as well, so this method never returns SINGLE.
    if (nodeValue.isFloatingPointNumber()) {
      return FieldType.DOUBLE;
    }
    if (nodeValue.isTextual()) {
      String trimmed = nodeValue.asText().trim();
      return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : FieldType.STRING;
    }

    // Booleans and any other non-numeric, non-text value nodes get no type.
    return null;
  }

  /**
   * @param oldType old field type
   * @param newType new field type
   * @return adjusted type based on how values match
   */
  public static FieldType getAdjustedType(FieldType oldType, FieldType newType) {
    final FieldType result;
    // STRING absorbs every later type, so once a field is text it stays text.
    if (oldType == FieldType.STRING) {
      result = oldType;
    } else {
      // newType must not be null, because a switch on a null enum throws NullPointerException, and
      // getFieldType can return null.
      switch (newType) {
        case INT:
        case SMALLINT:
          result = adjustInteger(newType, oldType);
          break;
        case SINGLE:
          result = adjustFloat(newType, oldType);
          break;
        case DOUBLE:
          result = adjustDouble(newType, oldType);
          break;
        // A new STRING, or any type not listed here, turns the field into STRING; for example, INT
        // followed by STRING gives STRING.
        default:
          result = FieldType.STRING;
          break;
      }
    }
    return result;
  }

  /**
   * Only TextNode gets the blank or "null" check. Other nodes, including a JSON null node, take
   * the toString path, so the number 4 gives "4".
   */
  public static String toStringValue(TreeNode value) {
    String strValue;
    if (value == null) {
      strValue = null;
    } else if (value instanceof TextNode) {
      strValue = ((TextNode) value).asText();
      String trimmed = strValue.trim();
      strValue = trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    } else {
      strValue = value.toString();
    }
    return strValue;
  }

  private static FieldType adjustDouble(FieldType newType, FieldType oldType) {
    final FieldType result;
    // Mixed numbers widen: INT or SINGLE followed by DOUBLE gives DOUBLE. SMALLINT followed by
    // DOUBLE falls to STRING.
    if (oldType == FieldType.INT || oldType == FieldType.SINGLE) {
      result = FieldType.DOUBLE;
    } else if (oldType == newType) {
      result = oldType;
    } else {
      result = FieldType.STRING;
    }
    return result;
  }

  private static FieldType adjustFloat(FieldType newType, FieldType oldType) {
    final FieldType result;
    // INT followed by SINGLE gives SINGLE, and DOUBLE followed by SINGLE stays DOUBLE.
    if (oldType == FieldType.INT) {
      result = FieldType.SINGLE;
    } else if (oldType == FieldType.DOUBLE) {
      result = FieldType.DOUBLE;
    } else if (oldType == newType) {
      result = oldType;
    } else {
      result = FieldType.STRING;
    }
    return result;
  }

  private static FieldType adjustInteger(FieldType newType, FieldType oldType) {
    final FieldType result;
    // An integer after a floating type keeps the floating type. Integer types must match exactly,
    // so SMALLINT followed by INT gives STRING.
    if (oldType == FieldType.SINGLE || oldType == FieldType.DOUBLE) {
      result = oldType;
    } else if (oldType == newType) {
      result = oldType;
    } else {
      result = FieldType.STRING;
    }
    return result;
  }
}
