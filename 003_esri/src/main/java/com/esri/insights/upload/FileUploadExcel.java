/*
 * Handles Excel uploads by building an XLSX parser that is tied to the base class's progress
 * handler, error handler and upload writer. Each parsed table becomes an XLSX common table whose
 * field list starts with a generated object-id field. That table's extracted CSV is then streamed
 * back as typed rows. Each row holds a running row number, then one converted value per CSV cell,
 * padded with nulls up to the field count.
 */
package com.esri.insights.upload;

import com.esri.insights.FieldTypeHandler;
import com.esri.insights.XLSXFileTable;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.xlsxparser.XLSXParser;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opencsv.CSVParser;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Writer to use XLSX parser
 *
 */

public class FileUploadExcel extends FileUpload {

  /** Constructor
   *
   * @param filePath input file path
   * @param resultReceiver common client UI object to send messages, update progress and get completed result
   * @param connectorId unique ID for this upload
   * @param timeOut used for setting a timeout to all upload-related time consuming processes
   */
  public FileUploadExcel(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
    super( filePath, resultReceiver, connectorId, timeOut );
  }

  @Override
  protected void initializeParser() {
    // Method references route the parser's progress reports through handleProgress, which can
    // throw on timeout, and its failures through handleError; it also writes through the same
    // writer that parseTables registers tables with.
    setParser(new XLSXParser(this.getFilePath(), this::handleProgress, this::handleError, this.getUploadWriter() ));
  }

  @Override
  public CommonTable transformParsedTablesToCommonTable(ParsedResultTable parsedResultTable) {
    // getTables() parses lazily if no table map exists yet, so the clean-up list holds the
    // extracted CSV path of every parsed table, not just this one.
    return new XLSXFileTable.Builder()
            .withTableName(getTableName(parsedResultTable))
            .withTableFields(getTableFields(parsedResultTable))
            .withRowCount(parsedResultTable.getTable().totalFeatureCount.get())
            .withExtractedCsvPath(parsedResultTable.getCsvExtractedFilePath())
            .withMissingHeaders(parsedResultTable.getTable().missingHeaders)
            .withCleanUpFiles(getTables().values().stream().map(ParsedResultTable::getCsvExtractedFilePath).collect(Collectors.toList()))
            .build();
  }

  /** Get all the fields resides in the user asset
   *
   * @param parsedResultTable collection of parsed user asset
   * @return all the columns/fields objects
   */
  private static List<TableField> getTableFields(ParsedResultTable parsedResultTable){
    // Fields keep the parsed table's order, and each one's type, format and role come from the
    // static mappings in FileUpload.
    List<TableField> tableFields = parsedResultTable.getTable().fields.stream()
            .map(f -> new TableField.TableFieldBuilder(f.name, getEsriType(f.fldType))
                    .withAlias(f.alias)
                    .withFormat(getFormat(f))
                    .withRole(getEsriRole(f.fldType))
                    .build())
            .collect(Collectors.toList());

    String OBJECT_ID_FIELD_NAME = "objectid";
    // The object-id name is made unique against the parsed field names compared in lower case, so
    // a sheet column already named objectid does not collide with it.
    TableField objectId = new TableField.TableFieldBuilder(FieldUtils.getUniqueName(OBJECT_ID_FIELD_NAME.toLowerCase(Locale.getDefault()),tableFields.stream().map(TableField::getFieldName).map(String::toLowerCase).collect(Collectors.toSet())), FieldType.OID).build();
    // The object-id field goes first, so field index 0 lines up with the row number that
    // createRecordStream puts at index 0 of every row.
    return Lists.newArrayList(Iterables.concat(Collections.singletonList(objectId), tableFields));
  }

  public String getTableName(ParsedResultTable parsedResultTable){
    String tableName;

    // A null or empty dataset name falls back to the sheet name.
    if(parsedResultTable.getTable().datasetName == null || parsedResultTable.getTable().datasetName.isEmpty()){
      tableName = parsedResultTable.getTable().sheetName;
    }else{
      tableName = parsedResultTable.getTable().datasetName;
    }

    return tableName;
  }

  @Override
  public Stream<List<Object>> createRecordStream(CommonTable commonTable) {
    // Any other CommonTable type gets an empty stream.
    if (commonTable instanceof XLSXFileTable) {
      try {
        XLSXFileTable xlsxFileTable = (XLSXFileTable) commonTable;
        Reader inputStreamReader = getInputStream(((XLSXFileTable) commonTable).getCsvExtractedFilePath());

        CSVReader csvReader = new CSVReaderBuilder(inputStreamReader)
                .withCSVParser(new CSVParser())
                .build();

        AtomicInteger rowCount = new AtomicInteger();
        UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(xlsxFileTable.getRowCount());
        // With headers present, the first CSV line is the header row and is skipped; on failure
        // the reader is closed here because no stream exists yet to close it.
        if (!xlsxFileTable.isMissingHeaders()) {
          try {
            csvReader.readNext();
          } catch (IOException | CsvValidationException ex) {
            csvReader.close();
            throw ex;
          }
        }

        List<TableField> tableFields = xlsxFileTable.getTableFields();
        return StreamSupport.stream(csvReader.spliterator(), false)
                .map(values -> {
                  // Each row starts with its 1-based data row number as the object-id value, so
                  // the third data line gives [3, ...].
                  List<Object> rowValues = Lists.newArrayList(rowCount.incrementAndGet());
                  // Cell values map from field index 1, because index 0 is the object-id field.
                  AtomicInteger tableFieldIndex = new AtomicInteger(1);
                  for (String value : (String []) values) {
                    rowValues.add(FieldTypeHandler.getValue(value, tableFields.get(tableFieldIndex.getAndIncrement())));
                  }
                  // Short rows are padded with nulls so each row has one value per field; with an
                  // object id plus three fields and a two-cell line, the row is [n, v1, v2, null].
                  while (rowValues.size() < tableFields.size()) {
                    rowValues.add(null);
                  }
                  // Progress is measured against the row count stored on the table, and a timeout
                  // thrown by handleProgress surfaces while the stream is being consumed.
                  updateProgressHandler.updateWriterProgress(rowCount.get(), this::handleProgress);
                  return rowValues;
                }).onClose(() -> {
                  try {
                    csvReader.close();
                  } catch (Exception e) {
                    Throwables.propagate(e);
                  }
                });
      } catch (IOException | CsvValidationException ex) {
        // Throwables.propagate throws the checked exception wrapped as unchecked, so the empty
        // return below is reached only for tables that are not XLSX.
        Throwables.propagate(ex);
      }
    }
    return Stream.empty();
  }

  private static Reader getInputStream(String filePath) {
    try {
      // The extracted CSV is read as UTF-8, and a missing file is rethrown unchecked.
      return new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
    } catch (FileNotFoundException ex) {
      throw Throwables.propagate(ex);
    }
  }
}
