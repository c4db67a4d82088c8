/*
 * Builds the SQL Server implementations of the generic JDBC source kinds, all parameterised by
 * QuerySpecification: a source over a catalog table, a source over SQL on top of another source,
 * and a join of two sources. Each method forwards its arguments unchanged to the matching
 * SqlServer source constructor. Any validation or SQL generation therefore happens in those
 * classes, not here.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;

import java.util.List;
import java.util.Map;

public class SourceFactoryMSSQL implements SourceFactory<QuerySpecification> {

  @Override
  public SourceJoin<QuerySpecification> createJoinSource(QuerySpecification querySpec,
                                                         SourceDatabase<QuerySpecification> leftSource,
                                                         SourceDatabase<QuerySpecification> rightSource,
                                                         JoinParameters.JoinType joinType,
                                                         List<JoinParameters.JoinCondition> joinConditions,
                                                         Map<String, String> renamedColumns) {
    // The left and right sources, join type, conditions and column renames are passed through
    // exactly as given, together with the query specification for the joined result.
    return new SqlServerSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }

  @Override
  public SourceTable<QuerySpecification> createTableSource(CatalogTable table, List<String> columns) {
    // No query specification is involved; the source is built from the catalog table and the
    // column list alone.
    return new SqlServerSourceTable(table, columns);
  }

  @Override
  public SourceSql<QuerySpecification> createSqlSource(QuerySpecification querySpec, List<String> columns,
                                                       SourceDatabase<QuerySpecification> source) {
    // The query specification and column list apply on top of the given source, which is passed
    // unchanged.
    return new SqlServerSourceSql(querySpec, columns, source);
  }

}
