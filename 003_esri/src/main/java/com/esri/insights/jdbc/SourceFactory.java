/*
 * Declares the three ways a backend describes a SourceDatabase: a join of two sources with its
 * conditions and renamed columns, a plain table with its columns, or an SQL query spec over an
 * existing source.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.catalog.CatalogTable;

import java.util.List;
import java.util.Map;

public interface SourceFactory<Q extends QuerySpec> {

    SourceJoin<Q> createJoinSource(Q querySpec, SourceDatabase<Q> leftSource, SourceDatabase<Q> rightSource,
                                   JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions,
                                   Map<String, String> renamedColumns);

    SourceTable<Q> createTableSource(CatalogTable table, List<String> columns);

    SourceSql<Q> createSqlSource(Q querySpec, List<String> columns, SourceDatabase<Q> source);
}
