/*
 * Drops a PostgreSQL table by its enquoted name. IF EXISTS turns a missing table into a no-op
 * instead of an error, and the statement runs with a no-op cancellation service, so it cannot be
 * cancelled.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.jdbc.SQLRunner;

import java.text.MessageFormat;

public final class DBUtils {

  private DBUtils() {
    throw new IllegalAccessError("utility");
  }

  public static void deleteTable(Table table, SQLRunner runner) {

    final String deleteTableSQL = MessageFormat
      .format("DROP TABLE IF EXISTS {0};", IdentifierEnquoterPostgres.ENQUOTER.enquote(table));
    runner.execute(deleteTableSQL, CancellationService.noop());

  }
}
