/*
 * Lists the three JDBC source classes (table, SQL and join) so they can be registered as Source
 * types.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.connector.jdbc.dataset.source.SourceJoinJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceTableJDBC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SourceTypeProviderJDBC implements SourceTypeProvider {

  @Override
  public Collection<Class<? extends Source>> registerSourceClasses() {
    // A new mutable list is built on every call, so a caller that changes it does not affect later
    // calls.
    List<Class<? extends Source>> sourceClasses = new ArrayList<>();
    sourceClasses.add(SourceTableJDBC.class);
    sourceClasses.add(SourceSqlJDBC.class);
    sourceClasses.add(SourceJoinJDBC.class);
    return sourceClasses;
  }
}
