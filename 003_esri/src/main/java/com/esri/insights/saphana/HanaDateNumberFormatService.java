/*
 * Supplies HANA-specific SQL and format tokens to the shared DateNumberFormatService, which does
 * the format guessing. Both sample queries wrap the dataset's table source as a derived table and
 * cap the sample at 500 rows. The guesser query samples rows randomly, while the date-format query
 * keeps the first 500 by row_number. Expressions become SQL through a HanaVisitor bound to the
 * dataset and this service.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DatabaseDateFormat;
import com.esri.insights.connectors.DateNumberFormatService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.HanaVisitor;

public class HanaDateNumberFormatService extends DateNumberFormatService<HanaDataset, HanaVisitor, HanaQuery> {
  public HanaDateNumberFormatService(HanaSQLRunner sqlRunner, CancellationService cancellationService) {
    super(sqlRunner, cancellationService);
  }

  @Override
  protected HanaQuery getGuesserQuery(HanaDataset dataset, String expression) {
    // The expression and source are inserted as raw text, so the expression must already be HANA
    // SQL. ORDER BY RAND() makes each run sample a different set of up to 500 rows.
    String sql = new StringTemplate(
            "SELECT ${expr} as value FROM (${source}) t ORDER BY RAND() LIMIT 500")
            .put("expr", expression)
            .put("source", dataset.getQuery().getTableSource())
            .build();
    // The new query is built with the dataset's own query as its second argument.
    return HanaQuery.newInstance(sql, dataset.getQuery());
  }

  @Override
  protected String getDateFormatQuery(HanaDataset dataset, String expression) {
    // row_number() over () has no ordering, so which 500 rows come back is up to the database. The
    // unquoted alias value is folded to upper case by HANA, which is why the outer select reads
    // "VALUE".
    return new StringTemplate("SELECT \"VALUE\" FROM (SELECT row_number() over () as rownum, ${expr} as value FROM (${source}) t) WHERE rownum <= 500")
            .put("source", dataset.getQuery().getTableSource())
            .put("expr", expression)
            .build();
  }

  @Override
  protected String getExpressionSql(HanaVisitor visitor) {
    return visitor.toSql();
  }

  @Override
  protected HanaVisitor getExpressionVisitor(HanaDataset dataset) {
    return new HanaVisitor(dataset, this);
  }

  @Override
  protected DatabaseDateFormat getDatabaseDateFormat() {
    // FF7 asks for fractional seconds with seven digits.
    return (new DatabaseDateFormat.Builder())
            .withYear2Digit("yy")
            .withYear4Digit("yyyy")
            .withFullMonth("month")
            .withShortMonth("mon")
            .withFractionalSecond("FF7")
            .build();
  }
}
