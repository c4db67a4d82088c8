/*
 * Guesses how a dataset's values are written, either the date pattern behind a date expression or
 * the decimal separator of a number. Each guess first turns the value's term into SQL through a
 * subclass-supplied visitor. Literal digit strings are decided locally, and anything else is
 * sampled from the database through SQLRunner under the cancellation service. Subclasses supply
 * the visitor, the SQL text, both sampling queries and the database's date tokens.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.ExpressionVisitor;
import com.esri.insights.api.expressions.Value;
import com.esri.insights.jdbc.SQLRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class DateNumberFormatService<D extends Dataset<? extends Field>, V extends ExpressionVisitor, Q extends QuerySpec> {
  private final SQLRunner sqlRunner;
  private final CancellationService cancellationService;

  public DateNumberFormatService(SQLRunner sqlRunner, CancellationService cancellationService) {
    this.sqlRunner = sqlRunner;
    this.cancellationService = cancellationService;
  }


  public String guessDateFormat(D dataset, DateValue dateValue) {
    // The visitor collects the SQL while accepting the term, so getExpressionSql must come after
    // accept on the same visitor.
    V expressionVisitor = getExpressionVisitor(dataset);
    dateValue.getTerm().accept(expressionVisitor);
    String expression = getExpressionSql(expressionVisitor);

    // A literal such as '20200105' loses its quotes, is all digits, and returns DIGITS without a
    // query.
    if (NumberUtils.isDigits(expression.replace("'", "").trim())) {
      return "DIGITS";
    }

    return queryDateFormat(dataset, expression);
  }

  private String queryDateFormat(D dataset, String expression) {
    String sql = getDateFormatQuery(dataset, expression);

    return sqlRunner.query(sql, rs -> {
      List<String> records = new ArrayList<>();
      while (rs.next()) {
        Object v = rs.getObject("value");
        if (v == null) {
          continue;
        }
        // The first non-null numeric value ends the scan with DIGITS; null rows are skipped and
        // other types are ignored.
        if (v instanceof BigDecimal || v instanceof Integer) {
          return "DIGITS";
        } else if (v instanceof String) {

          // Normalises separators to hyphens: a T before a digit, a dot not preceded by h:m:s, and
          // any run of other characters. For example, "2020-01-05T10:30:00.123" becomes
          // "2020-01-05-10:30:00.123", keeping the fractional-second dot.
          String value = ((String) v).trim()
            .replaceAll("T(?=(\\d))", "-")
            .replaceAll("(?<!(\\d{1,2}:\\d{1,2}:\\d{1,2}))\\.", "-")
            .replaceAll("[^a-zA-Z.\\d:]+", "-");
          records.add(value);
        }
      }

      return fromTemplates(records);
    }, cancellationService);
  }

  private String fromTemplates(List<String> records) {
    String javaFormat = DateTimeFormatService.findJavaDateFormat(records);
    if ("DIGITS".equals(javaFormat)) {
      return javaFormat;
    }

    DatabaseDateFormat databaseDateFormat = getDatabaseDateFormat();
    return DateTimeFormatService.toDatabaseFormat(javaFormat, databaseDateFormat);
  }

  protected abstract DatabaseDateFormat getDatabaseDateFormat();

  public Value.Delim guess(D dataset, Value value) {
    Value.DecimalGuesser decimalGuesser = new Value.DecimalGuesser();

    V expressionVisitor = getExpressionVisitor(dataset);
    value.getTerm().accept(expressionVisitor);
    String expression = getExpressionSql(expressionVisitor);

    // Quotes, commas and dots are stripped only for the digit test, so '1,234.5' passes and the
    // guesser sees "1,234.5". The guesser state is filled by side effect, so the query's return
    // value is not used.
    if (NumberUtils.isDigits(expression.replaceAll("[',.]", ""))) {
      decimalGuesser.match(expression.replace("'", ""));
    } else {
      Q query = getGuesserQuery(dataset, expression);

      sqlRunner.query(query, rs -> {
        while (rs.next()) {
          String result = rs.getString("value");
          decimalGuesser.match(result == null ? "" : result.trim());
        }
        return decimalGuesser;
      }, cancellationService);
    }
    return decimalGuesser.getSeparator();
  }


  protected abstract Q getGuesserQuery(D dataset, @SuppressWarnings("unused") String expression);

  protected abstract String getDateFormatQuery(D dataset, @SuppressWarnings("unused") String expression);

  protected abstract String getExpressionSql(V expressionVisitor);

  protected abstract V getExpressionVisitor(D dataset);


}
