/*
 * Creates the Oracle-specific table, SQL and join sources, each typed on QuerySpecification. Each
 * factory method passes its arguments unchanged to the matching Oracle source constructor. The
 * class has no fields, so one instance can serve any number of calls.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;

import java.util.List;
import java.util.Map;

public class SourceFactoryOracle implements SourceFactory<QuerySpecification> {

  @Override
  public SourceJoin<QuerySpecification> createJoinSource(QuerySpecification querySpec,
                                                         SourceDatabase<QuerySpecification> leftSource,
                                                         SourceDatabase<QuerySpecification> rightSource,
                                                         JoinParameters.JoinType joinType,
                                                         List<JoinParameters.JoinCondition> joinConditions,
                                                         Map<String, String> renamedColumns) {
    // No checks are made here on the join type, conditions or renamed-column map; they reach
    // OracleSourceJoin exactly as received.
    return new OracleSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }

  @Override
  public SourceTable<QuerySpecification> createTableSource(
      CatalogTable table,
      List<String> columns) {
    // Unlike the join and SQL sources, the table source gets no QuerySpecification, only the
    // catalog table and its column list.
    return new OracleSourceTable(table, columns);
  }

  @Override
  public SourceSql<QuerySpecification> createSqlSource(
      QuerySpecification querySpec,
      List<String> columns,
      SourceDatabase<QuerySpecification> source) {
    // The SQL source is layered on the existing database source given as source.
    return new OracleSourceSql(querySpec, columns, source);
  }
}
