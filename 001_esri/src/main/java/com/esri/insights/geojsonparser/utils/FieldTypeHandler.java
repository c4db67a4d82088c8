/*
 * Infers a column type from GeoJSON property values and merges the types seen across features,
 * widening numbers and falling back to STRING. toStringValue gives the shared text form used both
 * for inference and for written cell values.
 */
package com.esri.insights.geojsonparser.utils;

import com.esri.insights.api.FieldType;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.apache.commons.lang3.math.NumberUtils;

public final class FieldTypeHandler {

  private FieldTypeHandler() {
  }

  /**
   * Returns null only for a null node. Text that parses as an int is INT; other numbers go to
   * handleDouble, so "3000000000" overflows Integer and becomes DOUBLE. Blank or "null" text
   * becomes a null string, which isCreatable rejects, so it is STRING.
   */
  public static FieldType getFieldType(TreeNode value) {
    FieldType fieldType = null;
    if (value != null) {
      String valueStr = toStringValue(value);
      if (NumberUtils.isCreatable(valueStr)) {
        //Integer check
        try {
          Integer.valueOf(valueStr);
          fieldType = FieldType.INT;
        } catch (Exception e) {
          return handleDouble(valueStr);
        }
      } else {
        fieldType = FieldType.STRING;
      }
    }
    return fieldType;
  }

  /**
   * Once STRING, a column stays STRING. Old INT with new SINGLE gives SINGLE, INT or SINGLE with
   * new DOUBLE gives DOUBLE, and old DOUBLE absorbs any number; INT mixed with SMALLINT, or any
   * non-numeric new type, gives STRING.
   */
  public static FieldType getAdjustedType(FieldType oldType, FieldType newType) {
    FieldType adjustedType;
    if (oldType == FieldType.STRING) {
      adjustedType = oldType;
    } else {
      switch (newType) {
        case INT:
        case SMALLINT:
          adjustedType = adjustInteger(newType, oldType);
          break;
        case SINGLE:
          adjustedType = adjustFloat(newType, oldType);
          break;
        case DOUBLE:
          adjustedType = adjustDouble(newType, oldType);
          break;
        default:
          adjustedType = FieldType.STRING;
          break;
      }
    }
    return adjustedType;
  }

  public static String toStringValue(TreeNode value) {
    String strValue;
    if (value == null) {
      strValue = null;
    } else {
      // Only text nodes are trimmed and null-normalized; other nodes keep their JSON form, so the
      // text "null" becomes null while a JSON null node becomes the string "null".
      if (value instanceof TextNode) {
        strValue = ((TextNode) value).asText();
        strValue = strValue.trim();
        if (strValue.isEmpty() || "null".equalsIgnoreCase(strValue)) {
          strValue = null;
        }
      } else {
        strValue = value.toString();
      }
    }
    return strValue;
  }

  private static FieldType handleDouble(String valueStr) {
    try {
      double v = Double.parseDouble(valueStr);
      // "1e400" passes isCreatable and fails Integer.valueOf, but parses to Infinity, so it is
      // STRING.
      if (Double.isNaN(v) || Double.isInfinite(v)) {
        return FieldType.STRING;
      } else {
        return FieldType.DOUBLE;
      }
    } catch (Exception e) {
      return FieldType.STRING;
    }
  }

  private static FieldType adjustDouble(FieldType newType, FieldType oldType) {
    if (oldType == FieldType.INT || oldType == FieldType.SINGLE) {
      return FieldType.DOUBLE;
    } else if (oldType.equals(newType)) {
      return oldType;
    }
    return FieldType.STRING;
  }

  private static FieldType adjustFloat(FieldType newType, FieldType oldType) {
    if (oldType == FieldType.INT) {
      return FieldType.SINGLE;
    } else if (oldType == FieldType.DOUBLE) {
      return FieldType.DOUBLE;
    } else if (oldType.equals(newType)) {
      return oldType;
    }
    return FieldType.STRING;
  }

  private static FieldType adjustInteger(FieldType newType, FieldType oldType) {
    if (oldType == FieldType.SINGLE || oldType == FieldType.DOUBLE) {
      return oldType;
    } else if (oldType.equals(newType)) {
      return oldType;
    }
    return FieldType.STRING;
  }
}
