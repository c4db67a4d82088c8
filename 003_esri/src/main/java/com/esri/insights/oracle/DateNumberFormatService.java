/*
 * Guesses the date format of a dataset expression and the decimal separator its numbers use. Both
 * public guesses render the expression to SQL through OracleVisitor. An all-digit literal is
 * answered without a query; otherwise up to 500 random rows of the dataset's table source are
 * sampled through the OracleRunner. Date samples go to DateTimeFormatService to derive an Oracle
 * mask, and number samples are tallied by DecimalGuesser.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Value;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DateTimeFormatService;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.db.OracleRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class DateNumberFormatService {

  /**
   * Matches dot-decimal forms: comma-grouped thousands with an optional fraction, such as 1,234.5,
   * or a bare fraction such as -.75.
   */
  private static final Pattern DOT_PATTERN = Pattern
      .compile("^-?(\\d{1,3},)+(\\d{3})(\\.\\d+)?$|^-?\\d*(\\.\\d+)$");

  /**
   * Mirror of DOT_PATTERN with the roles swapped, matching 1.234,5 or ,75; a plain integer such as
   * 123 matches neither.
   */
  private static final Pattern COMMA_PATTERN = Pattern
      .compile("^-?(\\d{1,3}\\.)+(\\d{3})(,\\d+)?$|^-?\\d*(,\\d+)$");

  private final OracleRunner sqlRunner;
  private final Version version;

  public DateNumberFormatService(OracleRunner sqlRunner, Version version) {
    this.sqlRunner = sqlRunner;
    this.version = version;
  }

  private static String fromTemplates(List<String> records) {
    String javaFormat = DateTimeFormatService.findJavaDateFormat(records);
    // DIGITS passes through unchanged; any other Java pattern is translated into Oracle tokens.
    if ("DIGITS".equals(javaFormat)) {
      return javaFormat;
    } else {
      return DateTimeFormatService.toDatabaseFormat(javaFormat, "RRRR", "month", "month", "FF");
    }
  }

  public String guessDateFormat(OracleDataset dataset, DateValue dateValue) {
    OracleVisitor newVisitor = new OracleVisitor(dataset, this, version);
    dateValue.getTerm().accept(newVisitor);
    String expression = newVisitor.toSql();

    // A quoted or bare all-digit literal such as '20200101' is classed as DIGITS without querying.
    if (NumberUtils.isDigits(expression.replaceAll("'", "").trim())) {
      return "DIGITS";
    }

    return queryDateFormat(dataset, expression);
  }


  private String queryDateFormat(OracleDataset dataset, String expr) {
    final String sql = new StringTemplate(
        "SELECT * FROM (SELECT ${expr} as value FROM (${source}) t ORDER BY DBMS_RANDOM.VALUE) WHERE rownum <= 500")
            .put("source", dataset.getQuerySpec().getTableSource())
            .put("expr", expr).build();
    return sqlRunner.query(sql, rs -> {
      List<String> records = new ArrayList<>();
      while (rs.next()) {
        Object v = rs.getObject("value");
        if (v == null) {
          continue;
        } else if (v instanceof String) {
          // A T before a digit becomes '-', and runs of characters other than letters, dots,
          // digits and colons collapse to '-', so 2020/01/01 10:00 becomes 2020-01-01-10:00.
          String value = ((String) v).trim().replaceAll("T(?=(\\d))", "-")
              .replaceAll("[^a-zA-Z.\\d:]+", "-");
          records.add(value);
        } else if (v instanceof BigDecimal || v instanceof Integer) {
          // A numeric column value ends the scan at once and the whole sample is treated as
          // DIGITS; null rows are skipped before this check.
          return "DIGITS";
        }
      }
      return fromTemplates(records);
    });
  }

  public Value.Delim guess(OracleDataset dataset, Value value) {
    DecimalGuesser guesser = new DecimalGuesser();
    OracleVisitor newVisitor = new OracleVisitor(dataset, this, version);
    value.getTerm().accept(newVisitor);
    String expression = newVisitor.toSql();
    // If only digits remain after removing quotes, commas and dots, the expression is a literal
    // such as '1,234.5' and is matched directly.
    if (NumberUtils.isDigits(expression.replaceAll("[',.]", ""))) {
      guesser.match(expression.replaceAll("'", ""));
    } else {
      final String sql = new StringTemplate(
          "SELECT * FROM (SELECT ${expr} as value FROM (${source}) t ORDER BY DBMS_RANDOM.value) WHERE rownum <= 500")
              .put("source", dataset.getQuerySpec().getTableSource())
              .put("expr", expression).build();
      sqlRunner.query(sql, rs -> {
        while (rs.next()) {
          String result = rs.getString("value");
          // Null rows become empty strings, which match neither pattern.
          guesser.match(result == null ? "" : result.trim());
        }
        return guesser;
      });
    }
    return guesser.getSeparator();
  }

  public static class DecimalGuesser {

    /**
     * Counts of sample values matching each pattern; one value can raise both.
     */
    private int dot = 0;
    private int comma = 0;

    private static int match(String value, Pattern pattern) {
      Matcher matcher = pattern.matcher(value);
      if (matcher.find()) {
        return 1;
      } else {
        return 0;
      }
    }

    public void match(String text) {
      dot += match(text, DOT_PATTERN);
      comma += match(text, COMMA_PATTERN);
    }

    public Value.Delim getSeparator() {
      // Ties, including no matches, fall to DOT; 1,234 matches both patterns, so only
      // comma-specific forms like 1.234,5 tip the vote.
      if (comma > dot) {
        return Value.Delim.COMMA;
      } else {
        return Value.Delim.DOT;
      }
    }
  }

}
