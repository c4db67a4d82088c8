/*
 * Turns each result-set row into a unique-value record holding the row's leading column values and
 * its count, keeping row order.
 */
package com.esri.insights.connectors.postgresql.base.tools.featurelayer;

import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UniqueValueTransformer implements SQLRunner.ResultSetTransformer<List<ClassUniqueValRecord>> {

  private final String[] uniqueValueFields;

  public UniqueValueTransformer(String[] uniqueValueFields) {
    // Cloning keeps later changes to the caller's array from altering how many columns are read.
    this.uniqueValueFields = uniqueValueFields.clone();
  }

  @Override
  public List<ClassUniqueValRecord> get(ResultSet resultSet) throws SQLException {
    List<ClassUniqueValRecord> records = new ArrayList<>();

    while (resultSet.next()) {
      Object[] values = new Object[uniqueValueFields.length];
      for (int i = 0; i < uniqueValueFields.length; i++) {
        // JDBC columns are 1-based, so two fields read columns 1 and 2; only the field count is
        // used, not the names.
        values[i] = resultSet.getObject(i + 1);
      }
      // A SQL NULL count becomes 0 through getLong.
      final long frequency = resultSet.getLong("count");
      records.add(new ClassUniqueValRecord(frequency, values));
    }
    return records;
  }
}
