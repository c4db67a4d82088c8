/*
 * Drops the database tables behind a list of references, running a dialect-generated DROP TABLE
 * through the SQL runner for each one.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ReferenceCleanerService {

  private final SQLDialect dialect;
  private final SQLRunnerJDBC sqlRunner;
  private final ConnectionDetails connectionDetails;

  public ReferenceCleanerService(final SQLDialect dialect, final SQLRunnerJDBC sqlRunner, final ConnectionDetails connectionDetails) {
    this.dialect = dialect;
    this.sqlRunner = sqlRunner;
    this.connectionDetails = connectionDetails;
  }

  public void deleteReferences(final List<Reference> references) {
    // Copying into a HashSet removes references that are equal, so each table is dropped once.
    // Only TABLE references are acted on; the others are ignored.
    new HashSet<>(references).forEach(ref -> {
      if (ref.getType() == Reference.Type.TABLE) {
        dropTable(ref);
      }
    });
  }

  private void dropTable(final Reference ref) {
    // The table is always resolved in the connection's default schema, and its name is enquoted by
    // the dialect. The statement runs with a no-op cancellation service.
    final var table = new CatalogTable(this.connectionDetails.getDefaultSchema(), ref.getName());
    final var sql = this.dialect.createSql(SQLClause.DROP_TABLE, Map.of("name", dialect.enquote(table)));
    this.sqlRunner.execute(sql, CancellationService.noop());
  }
}
