/*
 * Runs QuerySpecification objects against a DataSource through the SQLRunner base class. runQuery,
 * execute and queryStream assemble SQL in the same way: an optional WITH clause that joins the
 * specification's CTEs with commas, followed by its table source. Each then passes that SQL and
 * the specification's parameters to the matching base method. The dialect supplies error
 * translation and the keep-alive statement. Streaming queries ask for a fetch size of 10,000,
 * while other queries leave the fetch size to the default.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.DataSource;

public class SQLRunnerJDBC extends SQLRunner {
  private static final Logger LOG = LoggerFactory.getLogger(SQLRunnerJDBC.class);
  private static final int STREAMING_FETCH_SIZE = 10_000;

  private final SQLDialect dialect;

  public SQLRunnerJDBC(DataSource dataSource, SQLDialect dialect) {
    super(dataSource);
    this.dialect = dialect;
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  @Override
  protected InsightsException handleException(SQLException e) {
    // The exception is thrown rather than returned: either the dialect's mapped error or, failing
    // that, a QueryException wrapping the SQLException. The declared return value is therefore
    // never produced.
    throw dialect.getError(e).orElse(new QueryException(e));
  }

  @Override
  protected Integer getStreamingFetchSize() {
    return STREAMING_FETCH_SIZE;
  }

  @Override
  protected Integer getFetchSize() {
    return null;  // use default
  }

  @Override
  protected String getKeepAliveSQL() {
    // The keep-alive statement is the dialect's constant SELECT with the column value 1.
    return dialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", 1));
  }

  @Override
  public <T> T query(Object querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
    // Only a QuerySpecification is accepted. A plain SQL string or any other object raises
    // UnsupportedOperationException.
    if (querySpec instanceof QuerySpecification) {
      return runQuery((QuerySpecification) querySpec, resultSetTransformer, cancellationService);
    } else {
      throw new UnsupportedOperationException("Requires Query Specification");
    }
  }

  @Override
  // extended to enable byte array input to PreparedStatement
  protected void setParameter(int i, PreparedStatement statement, Object o) throws SQLException {
    // Byte arrays are bound with setBytes. Every other value is left to the base implementation.
    if (o instanceof byte[]) {
      statement.setBytes(i, (byte[]) o);
    } else {
      super.setParameter(i, statement, o);
    }
  }

  /**
   * For example, the CTEs "a AS (...)" and "b AS (...)" with source "SELECT ..." give "WITH a AS
   * (...),b AS (...) SELECT ...". With an empty CTE list, the source runs alone.
   */
  public <T> T runQuery(QuerySpecification querySpec, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
    List<String> parts = new ArrayList<>();
    if (ListUtils.isNotEmpty(querySpec.getCTEs())) {
      parts.add("WITH " + String.join(",", querySpec.getCTEs()));
    }
    parts.add(querySpec.getTableSource());
    String sql = String.join(" ", parts);
    return super.query(sql, querySpec.getParams(), resultSetTransformer, cancellationService);
  }

  public void execute(QuerySpecification query, CancellationService cancellationService) {
    List<String> parts = new ArrayList<>(3);
    // Runs with the specification's parameters.
    List<Object> params = query.getParams();
    if (ListUtils.isNotEmpty(query.getCTEs())) {
      parts.add("WITH " + String.join(",", query.getCTEs()));
    }
    parts.add(query.getTableSource());

    String sql = String.join(" ", parts);
    // This delegates to the string-based execute inherited from SQLRunner, so no result is read.
    execute(sql, params, cancellationService);

  }

  public void queryStream(QuerySpecification querySpec, ResultExtractorsConstructor extractorsCtor, Consumer<Object[]> rowConsumer, CancellationService cancellationService) {
    List<String> parts = new ArrayList<>(3);
    if (ListUtils.isNotEmpty(querySpec.getCTEs())) {
      parts.add("WITH " + String.join(",", querySpec.getCTEs()));
    }
    parts.add(querySpec.getTableSource());
    String sql = String.join(" ", parts);
    // Runs with the specification's parameters.
    queryStream(sql, querySpec.getParams(), extractorsCtor, rowConsumer, cancellationService);
  }
}
