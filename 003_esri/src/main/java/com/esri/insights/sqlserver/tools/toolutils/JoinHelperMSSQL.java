/*
 * Plugs SQL Server into the generic JoinHelper by creating, for a given collection of SQL Server
 * fields, a SqlServerInternalFieldNameService built over those fields. All other join behaviour is
 * inherited unchanged.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.JoinHelper;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.Collection;

public class JoinHelperMSSQL extends JoinHelper<SqlServerField, SqlServerDataset> {
   @Override
   protected InternalFieldNameService<SqlServerField> createInternalFieldNameService(Collection<SqlServerField> fields) {
      return new SqlServerInternalFieldNameService(fields);
   }
}
