/*
 * Supplies the dialect-specific parts that DateNumberFormatService uses to test date formats
 * against column data. These parts are the dialect's datetime format tokens, SQL that evaluates an
 * expression over a sample of at most NUM_ROWS rows, and the JDBC expression visitor that turns
 * expressions into SQL. The SQL returned by both query builders selects the expression as the
 * dialect-quoted alias value from a subquery named t.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.ExpressionVisitorJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDateTimeToken;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connectors.DatabaseDateFormat;
import com.esri.insights.connectors.DateNumberFormatService;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collections;
import java.util.Map;

/**
 * Date format guess service. Can be used to guess which given date format would fit for date column in table.
 */
public class DateNumberFormatServiceJDBC extends DateNumberFormatService<DatasetJDBC, ExpressionVisitorJDBC, QuerySpecification> {

  /**
   * Sample size shared by the guesser query and the date-format query.
   */
  private static final int NUM_ROWS = 500;
  private final SQLDialect sqlDialect;

  public DateNumberFormatServiceJDBC(SQLRunner sqlRunner, SQLDialect sqlDialect,
                                     CancellationService cancellationService) {
    super(sqlRunner, cancellationService);
    this.sqlDialect = sqlDialect;
  }

  @Override
  public DatabaseDateFormat getDatabaseDateFormat() {
    // Tokens the dialect does not define come back from Map.get as null and are passed to the
    // builder as null.
    Map<SQLDateTimeToken, String> tokens = sqlDialect.getDatetimeTokenMap();
    return new DatabaseDateFormat.Builder().withYear2Digit(tokens.get(SQLDateTimeToken.YY))
      .withYear4Digit(tokens.get(SQLDateTimeToken.YYYY))
      .withFullMonth(tokens.get(SQLDateTimeToken.MONTH))
      .withShortMonth(tokens.get(SQLDateTimeToken.MON))
      .withNumericMonth(tokens.get(SQLDateTimeToken.MM))
      .withDay(tokens.get(SQLDateTimeToken.DD))
      .withHour24(tokens.get(SQLDateTimeToken.HH24))
      .withHour12(tokens.get(SQLDateTimeToken.HH))
      .withMinute(tokens.get(SQLDateTimeToken.MI))
      .withSecond(tokens.get(SQLDateTimeToken.SS))
      .withFractionalSecond(tokens.get(SQLDateTimeToken.MS))
      .withSecondWithFractionalSecond(tokens.get(SQLDateTimeToken.ES))
      .withAmpm(tokens.get(SQLDateTimeToken.AM_PM))
      .build();
  }

  @Override
  protected QuerySpecification getGuesserQuery(DatasetJDBC dataset, String expression) {
    QueryGenerator queryGenerator = new QueryGenerator(sqlDialect);
    // QueryGenerator builds the sampling query over the dataset, and its table source becomes the
    // inner subquery below.
    QuerySpecification queryTop500Rows = queryGenerator.createQuery(dataset, Collections.emptyList(),
      Collections.emptyList(), 0, NUM_ROWS, false);
    String sql = (new StringTemplate("SELECT ${expr} as ${value} FROM (${source}) t"))
      .put("expr", expression)
      .put("value", sqlDialect.enquote("value"))
      .put("source", queryTop500Rows.getTableSource())
      .build();

    // The new specification carries the wrapping SQL and is derived from the sampling query's
    // specification.
    return QuerySpecification.newInstance(sql, queryTop500Rows);
  }

  @Override
  protected String getDateFormatQuery(DatasetJDBC dataset, String expression) {
    // Only source and limit are given to the LIMIT template here, whereas queryWithLimit in the
    // catalog service also supplies columns.
    String sql = sqlDialect.createSql(SQLClause.LIMIT, Map.of(
      "source", dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource(),
      "limit", NUM_ROWS
    ));
    // For expression E the result reads SELECT E AS followed by the quoted value alias, FROM the
    // limited query wrapped as t.
    return String.format("SELECT %s FROM (%s) t", expression + " AS " + sqlDialect.enquote("value"), sql);
  }

  @Override
  protected String getExpressionSql(ExpressionVisitorJDBC visitor) {
    return visitor.toSql();
  }

  @Override
  protected ExpressionVisitorJDBC getExpressionVisitor(DatasetJDBC dataset) {
    // The visitor receives this service along with the dataset and dialect.
    return new ExpressionVisitorJDBC(dataset, this, sqlDialect);
  }
}
