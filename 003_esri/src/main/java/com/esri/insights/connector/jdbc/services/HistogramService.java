package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;

/**
 * Chooses the number of histogram bins from the data when the request gives none.
 */
public class HistogramService {

  private final SQLRunnerJDBC sqlRunner;
  private final SQLDialect sqlDialect;

  public HistogramService(SQLRunnerJDBC sqlRunner, SQLDialect sqlDialect) {
    this.sqlRunner = sqlRunner;
    this.sqlDialect = sqlDialect;
  }

  /**
   * Sturges' rule on the number n of non-null values: 1 bin when n is below 1, otherwise
   * ceil(log2(n) + 1), e.g. 1000 values give 11 bins.
   *
   * @param measure the enquoted column
   * @param source  the query that holds it
   */
  public Number detectNumberBins(String measure, QuerySpecification source) {
    String sql = String.format("SELECT %s AS %s FROM (%s) s",
        sqlDialect.getFunction(SQLFunctionName.COUNT).translate(measure),
        sqlDialect.enquote("n"),
        source.getTableSource());
    long count = sqlRunner.runQuery(QuerySpecification.newInstance(sql, source),
        rs -> rs.next() ? rs.getLong(1) : 0L, CancellationService.noop());
    return binsFor(count);
  }

  static int binsFor(long count) {
    return count < 1 ? 1 : (int) Math.ceil(Math.log(count) / Math.log(2) + 1);
  }
}
