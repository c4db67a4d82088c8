/*
 * Reports the three Oracle source classes (table, SQL and join) through registerSourceClasses, in
 * that order.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OracleSourceTypeProvider implements SourceTypeProvider {
  @Override
  public Collection<Class<? extends Source>> registerSourceClasses() {
    // A new list is built on each call, so changes a caller makes to the returned collection do
    // not carry over to later calls.
    List<Class<? extends Source>> sourceClasses = new ArrayList<>();
    sourceClasses.add(OracleSourceTable.class);
    sourceClasses.add(OracleSourceSql.class);
    sourceClasses.add(OracleSourceJoin.class);
    return sourceClasses;
  }
}
