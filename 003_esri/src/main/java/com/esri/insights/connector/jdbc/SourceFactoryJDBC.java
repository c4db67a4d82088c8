/*
 * Builds the JDBC sources for joins, single tables and SQL queries, all typed on
 * QuerySpecification, by passing each call's arguments straight to the matching constructor. The
 * factory keeps no state, so its methods can be called in any order and each call returns a new
 * object.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceJoinJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceTableJDBC;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;

import java.util.List;
import java.util.Map;

public class SourceFactoryJDBC implements SourceFactory<QuerySpecification> {

  /**
   * Nothing is checked here, so null or empty join conditions and rename maps reach SourceJoinJDBC
   * unchanged.
   */
  @Override
  public SourceJoin<QuerySpecification> createJoinSource(QuerySpecification preparedStatementSpecification, SourceDatabase<QuerySpecification> left, SourceDatabase<QuerySpecification> right, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
    return new SourceJoinJDBC(preparedStatementSpecification, left, right, joinType, joinConditions, renamedColumns);
  }

  /**
   * A table source needs only the catalog table and its column list, with no QuerySpecification.
   */
  @Override
  public SourceTable<QuerySpecification> createTableSource(CatalogTable tableName, List<String> columnNames) {
    return new SourceTableJDBC(tableName, columnNames);
  }

  @Override
  public SourceSql<QuerySpecification> createSqlSource(QuerySpecification querySpecification, List<String> columnNames, SourceDatabase<QuerySpecification> source) {
    return new SourceSqlJDBC(querySpecification, columnNames, source);
  }
}
