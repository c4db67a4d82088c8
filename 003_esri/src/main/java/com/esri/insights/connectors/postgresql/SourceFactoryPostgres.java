/*
 * Supplies the generic JDBC layer with PostgreSQL query sources, each typed by PostgresQuerySpec:
 * a catalog table, a SQL query over another source, or a join of two sources. The factory keeps no
 * state. Each call builds a new source object and passes its arguments through unchanged, so the
 * three kinds can be nested, for example a SQL source over a join of two table sources.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;

import java.util.List;
import java.util.Map;

public class SourceFactoryPostgres implements SourceFactory<PostgresQuerySpec> {

  /**
   * joinConditions and renamedColumns are handed to PostgresSourceJoin as they are, without checks
   * here.
   */
  @Override
  public SourceJoin<PostgresQuerySpec> createJoinSource(PostgresQuerySpec querySpec,
                                                        SourceDatabase<PostgresQuerySpec> leftSource,
                                                        SourceDatabase<PostgresQuerySpec> rightSource,
                                                        JoinParameters.JoinType joinType,
                                                        List<JoinParameters.JoinCondition> joinConditions,
                                                        Map<String, String> renamedColumns) {
    return new PostgresSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }

  /**
   * A base table needs no query spec, only the catalog table and the columns to expose.
   */
  @Override
  public SourceTable<PostgresQuerySpec> createTableSource(CatalogTable table, List<String> columns) {
    return new PostgresSourceTable(table, columns);
  }

  /**
   * The argument order differs from the constructor, which takes querySpec, columns, then source.
   */
  @Override
  public SourceSql<PostgresQuerySpec> createSqlSource(PostgresQuerySpec querySpec, List<String> columns,
                                                      SourceDatabase<PostgresQuerySpec> source) {
    return new PostgresSourceSql(querySpec, columns, source);
  }
}
