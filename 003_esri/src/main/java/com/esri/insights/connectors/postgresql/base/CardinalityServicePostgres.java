/*
 * Adapts the generic cardinality service to PostgreSQL. It builds query specs from a dataset's own
 * SQL, runs them through the shared SQLRunner, and quotes identifiers with the PostgreSQL
 * enquoter. The base class decides which queries to run; this class supplies only how each is
 * wrapped and executed.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;

import java.util.List;

public class CardinalityServicePostgres extends CardinalityService<PostgresField, PostgresDataset,
        PostgresQuerySpec> {
  public CardinalityServicePostgres(SQLRunner sqlRunner) {
    super(sqlRunner, IdentifierEnquoterPostgres.ENQUOTER);
  }

  /**
   * The SQL for the chosen entity type and fields comes from the dataset itself; the spec only
   * wraps that text.
   */
  @Override
  protected PostgresQuerySpec getSourceQuery(PostgresDataset dataset,
                                             EntityType<PostgresField> entityType,
                                             List<PostgresField> fields) {
    String query = dataset.getQuery(entityType, fields);
    return new PostgresQuerySpec(query);
  }

  /**
   * sourceQuery is ignored; the new spec holds nothing but the query text.
   */
  @Override
  protected PostgresQuerySpec createQuerySpec(PostgresQuerySpec sourceQuery, String query) {
    return new PostgresQuerySpec(query);
  }

  /**
   * The runner is given the spec's table-source text, and cancellation is passed through.
   */
  @Override
  protected <T> T query(PostgresQuerySpec query, SQLRunner.ResultSetTransformer<T> resultSetTransformer,
                        CancellationService cancellationService) {
    return sqlRunner.query(query.getTableSource(), resultSetTransformer, cancellationService);
  }

  /**
   * Wraps any query as a derived table aliased t, so 'SELECT a FROM x' becomes 'SELECT * FROM
   * (SELECT a FROM x) t LIMIT 1'.
   */
  @Override
  protected String createLimitOneQuery(String subQuery) {
    return String.format("SELECT * FROM (%s) t LIMIT 1", subQuery);

  }
}
