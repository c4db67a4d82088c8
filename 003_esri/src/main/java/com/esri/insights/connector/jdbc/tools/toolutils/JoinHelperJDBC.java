/*
 * Plugs the JDBC internal field-name service into the generic JoinHelper, passing along the SQL
 * dialect given at construction.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.JoinHelper;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connectors.InternalFieldNameService;

import java.util.Collection;

public class JoinHelperJDBC extends JoinHelper<FieldJDBC, DatasetJDBC> {

  private final SQLDialect dialect;

  public JoinHelperJDBC(SQLDialect dialect) {
    this.dialect = dialect;
  }


  @Override
  protected InternalFieldNameService<FieldJDBC> createInternalFieldNameService(Collection<FieldJDBC> fields) {
    return new InternalFieldNameServiceJDBC(fields, dialect);
  }
}
