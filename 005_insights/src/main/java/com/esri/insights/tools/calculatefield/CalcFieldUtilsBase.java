/*
 * Shared helpers for evaluating calculated-field expressions. DecimalGuesser takes sample numeric
 * strings one at a time and picks a decimal separator from the two patterns. DATE_FORMATS holds
 * strict SimpleDateFormat objects, built once when the class loads. resultFieldType merges the
 * types of two operands, and getFromTableOrNull merges their source tables, so callers can combine
 * sub-expressions pairwise.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.enums.esriFieldType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcFieldUtilsBase {

  public enum DecimalSeparator {
    DOT("'.'"),
    COMMA("','");

    private final String userFormat;

    DecimalSeparator(String userFormat) {
      this.userFormat = userFormat;
    }

    /**
     * Finds the constant whose quoted text matches exactly, for example "','" gives COMMA; any
     * other input throws.
     */
    public static DecimalSeparator forUserFormat(String userFormat) {
      for (DecimalSeparator decimalSeparator : DecimalSeparator.values()) {
        if (decimalSeparator.userFormat.equals(userFormat)) {
          return decimalSeparator;
        }

      }
      throw new RuntimeException("Invalid format for decimal separator");
    }
  }

  /**
   * Counts how many sampled values look dot-decimal and how many look comma-decimal; call match
   * once per value, then getSeparator.
   */
  public static class DecimalGuesser {
    private int dot = 0;
    private int comma = 0;

    /**
     * Scores a value 1 if the pattern matches it and 0 otherwise, so each value adds at most one
     * vote.
     */
    private static int matchCount(String value, Pattern pattern) {
      Matcher matcher = pattern.matcher(value);
      if (matcher.find()) {
        return 1;
      }
      return 0;
    }

    public void match(String value) {
      dot += matchCount(value, DOT_PATTERN);
      comma += matchCount(value, COMMA_PATTERN);
    }

    /**
     * Ties go to DOT. "1.234" matches both patterns and adds one to each count, while "1.234,5"
     * matches only the comma pattern.
     */
    public DecimalSeparator getSeparator() {
      if (comma > dot) {
        return DecimalSeparator.COMMA;
      }
      return DecimalSeparator.DOT;
    }
  }

  /**
   * Each pattern accepts either grouped thousands with an optional fraction or a plain fraction.
   * DOT_PATTERN accepts "-1,234.5" and ".5" but rejects "1.2,3".
   */
  protected static final Pattern DOT_PATTERN = Pattern.compile("^-?(\\d{1,3},)+(\\d{3})(\\.\\d+)?$|^-?\\d*(\\.\\d+)$");
  protected static final Pattern COMMA_PATTERN = Pattern.compile("^-?(\\d{1,3}\\.)+(\\d{3})(,\\d+)?$|^-?\\d*(,\\d+)$");
  protected static final String[] FORMATS = {
    "MM-dd-yy-hh-mm-ss-a", "dd-MM-yy-hh-mm-ss-a", "yy-MM-dd-hh-mm-ss-a", "yy-dd-MM-hh-mm-ss-a",
    "MM-dd-yy-HH-mm-ss", "MM-dd-yy-hh-mm-ss", "dd-MM-yy-HH-mm-ss", "dd-MM-yy-hh-mm-ss", "yy-MM-dd-HH-mm-ss", "yy-MM-dd-hh-mm-ss", "yy-dd-MM-HH-mm-ss", "yy-dd-MM-hh-mm-ss",
    "MM-dd-yy-hh-mm-a", "dd-MM-yy-hh-mm-a", "yy-MM-dd-hh-mm-a", "yy-dd-MM-hh-mm-a",
    "MM-dd-yy-HH-mm", "MM-dd-yy-hh-mm", "dd-MM-yy-HH-mm", "dd-MM-yy-hh-mm", "yy-MM-dd-HH-mm", "yy-MM-dd-hh-mm", "yy-dd-MM-HH-mm", "yy-dd-MM-hh-mm",
    "MM-dd-yy-hh-a", "dd-MM-yy-hh-a", "yy-MM-dd-hh-a", "yy-dd-MM-hh-a",
    "MM-dd-yy-HH", "MM-dd-yy-hh", "dd-MM-yy-HH", "dd-MM-yy-hh", "yy-MM-dd-HH", "yy-MM-dd-hh", "yy-dd-MM-HH", "yy-dd-MM-hh",
    "MM-dd-yy", "dd-MM-yy", "yy-MM-dd", "yy-dd-MM"
  };

  static protected ArrayList<SimpleDateFormat> DATE_FORMATS = new ArrayList<>();


  static {
    DATE_FORMATS = getDateFormats();
  }

  /**
   * Fills the list only when its size differs from FORMATS, so a repeat call does not add
   * duplicates. Non-lenient parsing makes out-of-range fields such as month 13 fail instead of
   * rolling over.
   */
  private static ArrayList<SimpleDateFormat> getDateFormats() {
    if (DATE_FORMATS.size() != FORMATS.length) {
      for (String format : FORMATS) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        DATE_FORMATS.add(dateFormat);
      }
    }
    return DATE_FORMATS;
  }


  /**
   * A null side yields the other side's type. Two ints give Integer and any other numeric pair
   * gives Double, so int plus double yields Double. Two dates stay Date, and every other mix falls
   * back to String.
   */
  public static esriFieldType resultFieldType(esriFieldType type1, esriFieldType type2) {

    if (type1 == null && type2 == null) {
      throw new RuntimeException("cannot determine type when null");
    }

    if (type1 == null) {
      return type2;
    } else if (type2 == null) {
      return type1;
    }
    if (type1.isInt() && type2.isInt()) {
      return esriFieldType.esriFieldTypeInteger;
    } else if (type1.isNumeric() && type2.isNumeric()) {
      return esriFieldType.esriFieldTypeDouble;
    } else if (type1 == esriFieldType.esriFieldTypeDate && type2 == esriFieldType.esriFieldTypeDate) {
      return esriFieldType.esriFieldTypeDate;
    } else {
      return esriFieldType.esriFieldTypeString;
    }
  }

  /**
   * Drops the first and last character of the quoted unit, so 'days' becomes days. The result is
   * null when neither string token is present.
   */
  public static String getContent(CalcFieldParser.DateDifContext ctx) {
    String unit = null;
    if (ctx.SINGLE_QUOTED_STRING() != null) {
      unit = ctx.SINGLE_QUOTED_STRING().getText();
      unit = unit.substring(1, unit.length() - 1);
    } else if (ctx.DOUBLE_QUOTED_STRING() != null) {
      unit = ctx.DOUBLE_QUOTED_STRING().getText();
      unit = unit.substring(1, unit.length() - 1);
    }
    return unit;
  }

  /**
   * A null left side returns the right side, which may also be null; matching tables return that
   * table.
   */
  public static String getFromTableOrNull(String leftTable, String rightTable) {
    if (leftTable == null) {
      return rightTable;
    }
    if (rightTable != null && !leftTable.equals(rightTable)) {
      return null; // operands come from different tables
    }
    return leftTable;
  }

}
