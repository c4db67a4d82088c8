/*
 * Supplies the HANA-specific join, table and SQL source objects to code written against the
 * generic SourceFactory interface typed on HanaQuery. Each method passes its arguments unchanged
 * to the HanaSourceJoin, HanaSourceTable or HanaSourceSql constructor. The factory keeps no state,
 * so one instance can serve any number of calls.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;

import java.util.List;
import java.util.Map;

public class SourceFactoryHANA implements SourceFactory<HanaQuery> {

  /**
   * The type parameter ties both the left and the right source to HanaQuery, so only HANA sources
   * can be joined here.
   */
  @Override
  public SourceJoin<HanaQuery> createJoinSource(HanaQuery querySpec, SourceDatabase<HanaQuery> leftSource,
      SourceDatabase<HanaQuery> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
    return new HanaSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }


  @Override
  public SourceTable<HanaQuery> createTableSource(CatalogTable table, List<String> columns) {
    return new HanaSourceTable(table, columns);
  }


  @Override
  public SourceSql<HanaQuery> createSqlSource(HanaQuery querySpec, List<String> columns, SourceDatabase<HanaQuery> source) {
    return new HanaSourceSql(querySpec, columns, source);
  }

}
