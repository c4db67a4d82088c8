package com.esri.ads2.queries.impl;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.config.MaterializeQueryConfig;

/**
 * Selects the features of a layer into a new table; the assembler puts the statement that creates
 * the table around the select.
 */
public class FeatureServiceMaterializeQuery extends FeatureServiceSelectQuery {

  public FeatureServiceMaterializeQuery(MaterializeQueryConfig config) {
    super(config);
  }

  /**
   * The new table, schema-qualified when a schema is given.
   */
  public SQLPart into() {
    MaterializeQueryConfig materialize = (MaterializeQueryConfig) config;
    if (materialize.getSchemaName() == null) {
      return qualifyUtil.qualify(materialize.getTableName());
    }
    return qualifyUtil.combineWithDots(materialize.getSchemaName(), materialize.getTableName());
  }
}
