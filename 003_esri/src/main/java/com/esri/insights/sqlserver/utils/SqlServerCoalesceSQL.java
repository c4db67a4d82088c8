/*
 * Configures the shared coalesce SQL builder for SQL Server: it uses the MSSQL identifier quoting
 * and the text, integer and numeric type names these fields are stored as.
 */
package com.esri.insights.sqlserver.utils;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedCoalesceSQL;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;

public class SqlServerCoalesceSQL extends SharedCoalesceSQL<SqlServerDataset, SqlServerField> {
  private static final String TEXT_DATA_TYPE = "NVARCHAR(4000)";
  private static final String INT_DATA_TYPE = "INT";
  private static final String DOUBLE_DATA_TYPE = "NUMERIC(38,8)";

  public SqlServerCoalesceSQL() {
    super(IdentifierEnquoterMSSQL.ENQUOTER, TEXT_DATA_TYPE, INT_DATA_TYPE, DOUBLE_DATA_TYPE);
  }

  /**
   * The dataset is cast to SqlServerDataset, so any other dataset type throws ClassCastException.
   * The given field name is looked up and its internal column name is returned.
   */
  @Override
  public String getInternalName(final Dataset<? extends Field> dataset, final String name) {
    SqlServerDataset sqlServerDataset = (SqlServerDataset)dataset;
    return sqlServerDataset.getField(name).getInternalName();
  }
}
