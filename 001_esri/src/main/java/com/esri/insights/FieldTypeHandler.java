/*
 * Infers a column type from each raw string value and widens the column's running type as new
 * values arrive. getNumberTypeAndValueAsString classifies one value as INTEGER, BIGINT, FLOAT or
 * TEXT and normalises its text. getAdjustedType then merges that type into the type seen so far.
 * Numeric types widen from INTEGER to BIGINT to FLOAT, and differing date kinds merge to DATETIME.
 * Other mismatches fall back to TEXT, which never changes once reached.
 */
package com.esri.insights;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.math.NumberUtils;

public final class FieldTypeHandler {

  private static final Integer OVER_BIGINT = Integer.MAX_VALUE;
  private static final Integer UNDER_BIGINT = Integer.MIN_VALUE;

  private FieldTypeHandler() { }

  public static ParserFieldType getAdjustedType(ParserFieldType oldType, ParserFieldType newType) {
    ParserFieldType adjustedType;
    if (oldType == null) {
      adjustedType = newType;
    }
    else if (oldType == ParserFieldType.TEXT) {
      adjustedType = oldType;
    }
    else {
      // E.g. old INTEGER with new BIGINT gives BIGINT, old BIGINT with new FLOAT gives FLOAT, and
      // old DATE with new INTEGER gives TEXT.
      switch (newType) {
        case BIGINT:
          adjustedType = adjustBigInt(newType, oldType);
          break;
        case FLOAT:
          adjustedType = adjustFloat(newType, oldType);
          break;
        case INTEGER:
          adjustedType = adjustInteger(newType, oldType);
          break;
        case TIME:
        case DATE:
        case DATETIME:
          adjustedType = adjustDateTime(newType, oldType);
          break;
        case OID:
        case TEXT:
        case PERCENTAGE:
          adjustedType = oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
          break;
        default:
          adjustedType = ParserFieldType.TEXT;
      }
    }
    return adjustedType;
  }

  private static ParserFieldType adjustBigInt(ParserFieldType newType, ParserFieldType oldType) {
    if (oldType == ParserFieldType.INTEGER) {
      return ParserFieldType.BIGINT;
    }
    else if (oldType == ParserFieldType.FLOAT) {
      return ParserFieldType.FLOAT;
    }
    else {
      return oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
    }
  }

  private static ParserFieldType adjustFloat(ParserFieldType newType, ParserFieldType oldType) {
    if (oldType == ParserFieldType.INTEGER || oldType == ParserFieldType.BIGINT) {
      return ParserFieldType.FLOAT;
    }
    else {
      return oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
    }
  }

  private static ParserFieldType adjustInteger(ParserFieldType newType, ParserFieldType oldType) {
    if (oldType == ParserFieldType.BIGINT) {
      return ParserFieldType.BIGINT;
    }
    else if (oldType == ParserFieldType.FLOAT) {
      return ParserFieldType.FLOAT;
    }
    else {
      return oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
    }
  }

  private static ParserFieldType adjustDateTime(ParserFieldType newType, ParserFieldType oldType) {
    // A differing old type that reports isDateTime merges to DATETIME. An old type that does not
    // report it gives TEXT.
    if (!oldType.isDateTime()) {
      return ParserFieldType.TEXT;
    }
    else if (oldType != newType) {
      return ParserFieldType.DATETIME;
    }
    else {
      return oldType;
    }
  }

  public static TypeAndValue getNumberTypeAndValueAsString(String thisStr) {
    String value = thisStr;
    if (value != null) {
      value = value.trim();
      // Blank input and the literal null, in any case, become a null value typed TEXT.
      if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
        value = null;
      }
    }
    // Strings ending in d, D, f or F stay TEXT even though NumberUtils accepts them as numbers.
    if (value != null && NumberUtils.isCreatable(value) && "dDfF".indexOf(value.charAt(value.length() - 1)) < 0) {
      try {
        // Anything that parses as a Java int is INTEGER, and its trimmed text is kept. Larger or
        // fractional values go to handleDouble.
        Integer.valueOf(value);
        return new TypeAndValue(ParserFieldType.INTEGER, value);
      }
      catch (Exception notInt) {
        return handleDouble(value);
      }
    }
    else {
      return new TypeAndValue(ParserFieldType.TEXT, value);
    }
  }

  private static TypeAndValue handleDouble(String value) {
    try {
      Double v = Double.parseDouble(value);
      if (!Double.isNaN(v) && !Double.isInfinite(v)) {
        // whole numbers outside the int range become BIGINT, everything else FLOAT
        if (v == Math.rint(v) && (v > OVER_BIGINT || v < UNDER_BIGINT)) {
          return new TypeAndValue(ParserFieldType.BIGINT, toBigIntegerString(value, v));
        }
        return new TypeAndValue(ParserFieldType.FLOAT, v.toString());
      }
    }
    catch (Exception notNumber) {
    }
    // NaN, infinities and unparseable text fall through to TEXT with the trimmed string.
    return new TypeAndValue(ParserFieldType.TEXT, value);
  }

  private static String toBigIntegerString(String value, Double v) {
    try {
      // Exact conversion keeps every digit of the text. If the text has a fractional part that the
      // double rounded away, the double's own value is converted instead.
      BigInteger exact = new BigDecimal(value).toBigIntegerExact();
      return exact.toString();
    }
    catch (ArithmeticException | NumberFormatException notExact) {
      return new BigDecimal(v).toBigInteger().toString();
    }
  }


  public static class TypeAndValue {

    private final ParserFieldType type;
    private final String valueAsString;

    public TypeAndValue(ParserFieldType type, String valueAsString) {
      this.type = type;
      this.valueAsString = valueAsString;
    }

    public ParserFieldType getFieldType() {
      return type;
    }

    public String getValueAsString() {
      return valueAsString;
    }
  }
}
