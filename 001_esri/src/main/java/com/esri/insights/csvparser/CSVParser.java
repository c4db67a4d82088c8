/*
 * Parses a UTF-8 CSV file into a single table, inferring each column's type and streaming rows to
 * a writer. populateTableDefinitions only checks that the file has at least one non-blank row.
 * execute reads the file again from the start and walks its rows. The first non-blank row creates
 * the fields, and each later row stores values and widens the field types. Finally execute settles
 * default types and headers and calls writer.finish. Progress is a percentage based on a separate
 * line-count pass and is throttled to at most one update per 500 ms. The shared table's firstRow
 * flag and rowValues buffer link the per-row steps.
 */
package com.esri.insights.csvparser;

import com.esri.insights.BaseTable;
import com.esri.insights.Field;
import com.esri.insights.FieldTypeHandler;
import com.esri.insights.IParserError;
import com.esri.insights.IParserProgress;
import com.esri.insights.IWriter;
import com.esri.insights.Parser;
import com.esri.insights.ParserFieldType;
import com.esri.insights.Utils;
import com.esri.insights.api.Errors;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CSVParser extends Parser {

  /**
   * Percent scale for progress; also the value reported once parsing ends.
   */
  private static final int PROGRESS = 100;

  private BaseTable table;

  public CSVParser(File file, String dataset, IParserProgress parserProgress, IParserError errorUpdate, IWriter writer) {
    super(file, parserProgress, errorUpdate, writer);
    // String.replace removes every ".csv", not only a trailing one.
    String fileName = file.getName().replace(".csv", "");
    String tableName = Utils.getUniqueNameFor(dataset.replace(".csv", ""), new ArrayList<String>(), Utils.Suffixer.UNDERSCORE);
    table = new BaseTable(tableName, fileName);
  }

  private static boolean skipRow(String[] row) {
    return row.length < 1 || (row.length == 1 && row[0].trim().isEmpty());
  }

  @Override
  public List<BaseTable> getTables() {
    return Collections.singletonList(table);
  }

  @Override
  public void populateTableDefinitions() throws IOException {
    try (Reader fileReader = getInputStream();
         CSVReader csvReader = new CSVReader(fileReader)) {

      String[] rowValues;
      int rowNum = 0;
      // Stops at the first non-blank row, so rowNum only ever ends as 0 or 1.
      while ((rowValues = csvReader.readNext()) != null) {
        if (!skipRow(rowValues)) {
          rowNum++;
          break;
        }
      }

      if (rowNum == 0) {
        throw Errors.UPLOAD_CSV_FILE_EMPTY.exception();
      }
    }
  }

  @Override
  public void execute(String tableName) {
    // Comma separator, double-quote quoting and backslash as escape character.
    try (CSVReader csvReader = new CSVReader(getInputStream(), ',', '"', '\\')) {
      readRows(csvReader);

      table.setFieldsDefaultType();
      table.checkFieldsAsHeaders(this::setUniqueName);

      parserProgress.updateProgress(PROGRESS);
      writer.finish(table);

    } catch (Exception e) {
      errorUpdate.updateError(table, e);
    }
  }

  private void readRows(CSVReader csvReader) throws IOException {
    double nrOfLines = getNrOfLines();
    int row = 0;
    int previousProgress = -1;
    long start = System.currentTimeMillis();
    String[] rowValues;
    while ((rowValues = csvReader.readNext()) != null) {
      row++;
      // skip empty rows
      if (!(rowValues.length <= 1 && rowValues[0].trim().isEmpty())) {
        processRowValues(rowValues);
        // Skipped rows still count toward row, matching the physical line count. For example, row
        // 3 of 10 lines gives ceil(3 / 10.0 * 100) = 30.
        int progress = (int) Math.ceil(row / nrOfLines * PROGRESS);
        if (previousProgress < progress) {
          previousProgress = progress;
          start = updateProgress(start, progress);
        }
      }
    }
  }

  /**
   * Returns the timestamp of the last update actually sent, so calls within 500 ms of it are
   * dropped.
   */
  private long updateProgress(long start, int progress) {
    final int msec = 500;
    if (System.currentTimeMillis() - start > msec) {
      start = System.currentTimeMillis();
      parserProgress.updateProgress(progress);
    }
    return start;
  }

  /**
   * LineNumberReader counts line terminators: "a\nb\n" gives 2, while "a\nb" without a final
   * newline gives 1.
   */
  private double getNrOfLines() throws IOException {
    try (LineNumberReader lnr = new LineNumberReader(getInputStream())) {
      lnr.skip(Long.MAX_VALUE);
      return lnr.getLineNumber();
    }
  }

  private Reader getInputStream() throws IOException {
    return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
  }

  /**
   * Callback for checkFieldsAsHeaders that renames a field to a unique "Column"-based name. The
   * alias follows only when the headers share one type.
   */
  public void setUniqueName(Field fd) {
    List<String> existingFieldNames = this.table.fields.stream().map(f -> f.name).collect(Collectors.toList());
    fd.name = Utils.getUniqueNameFor("Column", existingFieldNames, Utils.Suffixer.UNDERSCORE);
    if (this.table.headersSameType()) {
      fd.alias = fd.name;
    }
  }

  @SuppressWarnings("Duplicates")
  private void processRowValues(String[] row) {
    // Once fields exist, a row wider than the field count fails the upload; shorter rows are
    // accepted.
    if (!this.table.fields.isEmpty() && this.table.fields.size() < row.length) {
      throw Errors.UPLOAD_TABLE_PARSE_FAILED.exception("table", table.getDatasetName());
    }

    for (int i = 0; i < row.length; i++) {
      processCell(row[i].trim(), i);
    }
    // The first row is written as values too; whether it acts as headers is decided later by
    // checkFieldsAsHeaders.
    this.table.firstRow = false;
    writer.writeValues(table, table.getOutValues());
    // The value buffer is cleared after each write, so values never carry over between rows.
    this.table.rowValues.clear();
  }

  private void processCell(String cell, int idx) {
    FieldTypeHandler.TypeAndValue cellTypeAndValue = FieldTypeHandler.getNumberTypeAndValueAsString(cell);
    if (this.table.firstRow) {
      // The first row's trimmed cell text becomes the field name.
      addField(idx, cellTypeAndValue.getValueAsString(), new Field(cell), cellTypeAndValue.getFieldType());
    } else {
      this.table.setValue(idx, cellTypeAndValue.getValueAsString());
      updateFieldType(idx, cellTypeAndValue.getValueAsString(), cellTypeAndValue.getFieldType());
    }
  }

  private void addField(int idx, String value, Field field, ParserFieldType cellType) {
    // Blank headers get a unique "Column"-based name, used as the alias too.
    if (field.name.trim().isEmpty()) {
      String name = Utils.getUniqueNameFor("Column", this.table.fields.stream().map(f -> f.name).collect(Collectors.toList()), Utils.Suffixer.UNDERSCORE);
      field.name = name;
      field.alias = name;
    }
    this.table.fields.add(field);
    this.table.setValue(idx, value);
    this.table.trackFirstRowFieldType.add(new Field(field.name));
    // Index lookup works because first-row cells are added in order 0..n-1, so idx equals the new
    // element's position.
    this.table.trackFirstRowFieldType.get(idx).setTypes(cellType);
  }

  private void updateFieldType(int idx, String value, ParserFieldType cellType) {
    Field field = this.table.fields.get(idx);

    if (value != null) {
      // A null value, as returned by FieldTypeHandler, leaves the type unchanged; otherwise the
      // stored type is combined with this cell's type.
      field.setTypes(FieldTypeHandler.getAdjustedType(field.fldType, cellType));
    }
  }
}
