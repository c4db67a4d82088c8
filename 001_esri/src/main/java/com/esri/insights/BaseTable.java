/*
 * Holds the parsing state of one table: its fields, the types found in its first row, the current
 * row's values and a row counter. A parser fills rowValues through setValue and reads the padded
 * row with getOutValues. It then compares first-row types with final column types to decide
 * whether the first row is a header. All fields are public, and callers change them directly.
 */
package com.esri.insights;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseTable {

  public boolean firstRow  = true;
  public String id;
  public String tableName;
  public String fileName;
  public List<Field> fields;
  public String sheetName;
  public List<Field> trackFirstRowFieldType;
  public List<String> rowValues;
  public String datasetName;
  public boolean missingHeaders = false;
  public AtomicInteger totalFeatureCount;

  public BaseTable() {
    totalFeatureCount = new AtomicInteger(0);
  }

  public BaseTable(String tableName, String fileName) {
    totalFeatureCount = new AtomicInteger(0);
    this.trackFirstRowFieldType = new ArrayList<>();
    this.rowValues = new ArrayList<>();
    this.fields = new ArrayList<>();
    this.id = Utils.generateId();
    this.tableName = tableName;
    this.fileName = fileName;
    this.datasetName = tableName;
  }

  public String getDatasetName() { return datasetName; }

  // Need to make sure we have unique column headers and proper types
  public boolean headersSameType() {
    // Returns false only when every first-row type matches the first one but some column's final
    // type differs, e.g. a first row of [TEXT, TEXT] with final types [TEXT, INTEGER]. It sets
    // missingHeaders when every column kept its first-row type. It needs trackFirstRowFieldType to
    // be non-empty and at least as long as fields.
    boolean assumption1, assumption2, assumption3;
    boolean sameTypeHeaders = true;
    boolean sameTypeColumns = true;

    // check to see if the headers are the sames types
    ParserFieldType firstHeaderType = trackFirstRowFieldType.get(0).fldType;

    for (int i = 0; i < fields.size(); i++) {
      Field origHeader = trackFirstRowFieldType.get(i);
      Field finalCol = fields.get(i);

      if (!origHeader.fldType.equals(finalCol.fldType)) {
        sameTypeColumns = false;
      }
      if (!firstHeaderType.equals(origHeader.fldType)) {
        sameTypeHeaders = false;
      }
    }

    // according to headersSameType ASSUMPTIONS
    assumption1 = !sameTypeHeaders && sameTypeColumns;
    assumption2 = !sameTypeHeaders && !sameTypeColumns;
    assumption3 = sameTypeHeaders && sameTypeColumns; // need to check if they are whole nubmers though.
    if (sameTypeColumns == true) {
      missingHeaders = true;
    }
    if (assumption1 || assumption2 || assumption3) {
      return true;
    } else {
      return false;
    }
  }

  public String[] getOutValues() {
    // The null padding stays in rowValues. If rowValues is longer than fields, toArray returns a
    // new, larger array instead.
    while (rowValues.size() < fields.size()) {
      rowValues.add(null);
    }
    String[] outValues = new String[fields.size()];
    return rowValues.toArray(outValues);
  }

  public void setFieldsDefaultType() {
    for (Field f : fields) {
      if (f.fldType == null) {
        f.setTypes(ParserFieldType.TEXT);
      }
    }
  }

  public void setValue(int idx, String value) {
    // E.g. with size 1 and idx 3, nulls are added at 1 and 2, then the value goes at 3. If index
    // idx is already taken, the value is simply appended at the end.
    while (rowValues.size() < idx) {
      rowValues.add(null);
    }
    rowValues.add(value);
  }

  public boolean uniqueHeaders() {
    Map<String, Field> uniqueFields = new LinkedHashMap<>();
    for (Field f : fields) {
      if (uniqueFields.containsKey(f.name)) {
        return false;
      } else {
        uniqueFields.put(f.name, f);
      }
    }
    return true;
  }
  public interface UniqueCol {
    void setName(Field f);
  }
  public void checkFieldsAsHeaders(UniqueCol column) {
    // Because of short-circuiting, headersSameType and its missingHeaders side effect run only
    // when names are unique. When either condition holds, every field is renamed through the
    // callback.
    if (!uniqueHeaders() || headersSameType()) { // if all columns are of same types then trackFirstRowFieldType already contains the header names
      for (int i = 0; i < fields.size(); i++) {
        Field fd = fields.get(i);
        column.setName(fd);
      }
    }
  }
}
