/*
 * Turns an uploaded file into a list of CSVFile descriptions, picking a parser from the file path.
 * CSV and XLSX files go through a FileUpload: every table it exposes is parsed with executeParser,
 * and then getParsedFiles reads each table's name, extracted CSV path and fields. Shapefiles and
 * GeoJSON files go through an UploadFileWriter instead, whose progress and error callbacks lead to
 * handleProgress and handleError, and getCsvFiles executes each CommonTable before describing it.
 * Any other file raises UNKNOWN_FILE_EXTENSION.
 */
package com.esri.insights;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.CSVFile;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.api.utils.ShapeFileUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.geojsonparser.upload.UploadGeoJsonWriter;
import com.esri.insights.shapefileparser.upload.UploadShapeFileWriter;
import com.esri.insights.upload.FileUpload;
import com.esri.insights.upload.FileUploadCSV;
import com.esri.insights.upload.FileUploadExcel;
import com.esri.insights.upload.ParsedResultTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InsightsFileUpload {
  private static final Logger LOG = LoggerFactory.getLogger(InsightsFileUpload.class);

  private final UploadedFile uploadedFile;

  public InsightsFileUpload(UploadedFile uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

  public List<CSVFile> upload() {
    String filePath = uploadedFile.getFilePath();
    String fileName = uploadedFile.getFileName();
    FileUpload fileUpload;
    // The extension checks come before the shapefile and GeoJSON validity checks, so a path ending
    // in a CSV or XLSX extension always takes this branch.
    if (ImportFileFormat.hasExtension(filePath, ImportFileFormat.CSV)
        || ImportFileFormat.hasExtension(filePath, ImportFileFormat.XLSX)) {
      if (ImportFileFormat.hasExtension(filePath, ImportFileFormat.CSV)) {
        // Only the CSV parser receives the display file name; the Excel parser gets just the path.
        fileUpload = new FileUploadCSV(filePath, fileName, null, null, null);
      } else {
        fileUpload = new FileUploadExcel(filePath, null, null, null);
      }
      Map<String, ParsedResultTable> parsedResultTables = fileUpload.getTables();
      // Tables are parsed one at a time, and the first failure ends the upload by throwing out of
      // the lambda, so later tables are never parsed.
      parsedResultTables.values().stream().forEach(t -> {
        BaseTable baseTable = t.getTable();
        String tableName = baseTable.getDatasetName();
        try {
          fileUpload.executeParser(tableName);
        } catch (InsightsException e) {
          // An InsightsException is rethrown unchanged so that its own error code reaches the
          // caller; any other failure is logged and reported as UPLOAD_TABLE_PARSE_FAILED for the
          // named table.
          throw e;
        } catch (Exception e) {
          LOG.error("Parsing of file data failed", e);
          throw Errors.UPLOAD_TABLE_PARSE_FAILED.exception("table", tableName);
        }
      });
      // This runs only after every table has parsed without throwing.
      return getParsedFiles(parsedResultTables);
    } else if (ShapeFileUtils.isValidShapeFile(filePath)) {
      // handleError always throws, so the error callback never returns normally to the writer.
      UploadFileWriter uploadShapeFileWriter = new UploadShapeFileWriter(new File(uploadedFile.getFilePath()), (Integer val) -> {
        handleProgress(val);
      }, (String tableName, Exception ex) -> {
        handleError(tableName, ex);
      });
      return getCsvFiles(uploadShapeFileWriter);
    } else if (GeoJsonFileUtils.isValidGeoJsonFile(filePath)) {
      UploadFileWriter uploadFileWriter = new UploadGeoJsonWriter(new File(uploadedFile.getFilePath()), fileName, (Integer val) -> {
        handleProgress(val);
      }, (String tableName, Exception ex) -> {
        handleError(tableName, ex);
      });
      return getCsvFiles(uploadFileWriter);
    } else {
      throw Errors.UNKNOWN_FILE_EXTENSION.exception();
    }
  }

  /**
   * Each table is executed before its name, path and fields are read into a CSVFile, and
   * missingHeaders is always false for these formats.
   */
  private static List<CSVFile> getCsvFiles(UploadFileWriter uploadFileWriter) {
    List<CommonTable> commonTables = uploadFileWriter.getCommonTables();
    List<CSVFile> parsedTables = new ArrayList<>();
    commonTables.forEach(commonTable -> {
      uploadFileWriter.execute(commonTable);
      parsedTables.add(new CSVFile(commonTable.getTableName(), commonTable.getFilePath(), toCSVFileFieldWithGeometry(commonTable.getTableFields()), false));
    });
    return parsedTables;
  }

  protected void handleProgress(Integer progress) {
    // Could be implemented to provide progress feedback
  }

  /**
   * Protected so subclasses can change error handling. A message that exactly equals "Parsing
   * table in sheet failed." becomes UPLOAD_TABLE_PARSE_FAILED for the table; any other
   * non-Insights exception keeps its own message under the UPLOAD_FAILED code.
   */
  protected void handleError(String tableName, Exception ex) {
    LOG.error("Parsing of file data failed", ex);
    if (ex instanceof InsightsException) {
      throw (InsightsException) ex;
    } else {
      if ("Parsing table in sheet failed.".equals(ex.getMessage())) {
        throw Errors.UPLOAD_TABLE_PARSE_FAILED.exception("table", tableName);
      } else {
        com.esri.insights.api.Error error = new com.esri.insights.api.Error(Errors.UPLOAD_FAILED.getCode(), ex.getMessage(), null);
        throw new InsightsException(error);
      }
    }
  }

  private static List<CSVFile> getParsedFiles(Map<String, ParsedResultTable> parsedResultTables) {
    List<CSVFile> files = new ArrayList<>();
    for (Map.Entry<String, ParsedResultTable> entry : parsedResultTables.entrySet()) {
      BaseTable table = entry.getValue().getTable();
      String tableName;
      // The sheet name wins when it is non-empty: a workbook sheet "Sales" is listed as "Sales",
      // while a table with a null or empty sheet name falls back to its dataset name.
      if (table.sheetName != null && !table.sheetName.isEmpty()) {
        tableName = table.sheetName;
      } else {
        tableName = table.getDatasetName();
      }
      String filePath = entry.getValue().getCsvExtractedFilePath();
      files.add(new CSVFile(tableName, filePath, toCSVFileField(table.fields), table.missingHeaders));
    }
    return files;
  }

  /**
   * Unlike toCSVFileField, this keeps each field's geometry type and extent.
   */
  private static List<CSVFile.CSVFileField> toCSVFileFieldWithGeometry(List<TableField> fields) {
    return fields.stream().map(f -> new CSVFile.CSVFileField(f.getFieldName(), f.getFieldType(), f.getFieldAlias(), f.getGeometryType(), f.getExtent())).collect(Collectors.toList());
  }

  private static List<CSVFile.CSVFileField> toCSVFileField(List<Field> fields) {
    return fields.stream().map(f -> new CSVFile.CSVFileField(f.name, getEsriType(f.fldType), f.alias)).collect(Collectors.toList());
  }

  /**
   * BIGINT, PERCENTAGE and FLOAT all widen to DOUBLE, so a BIGINT column is reported as DOUBLE.
   */
  private static FieldType getEsriType(ParserFieldType type) {
    FieldType fieldType;
    switch (type) {
      case TEXT:
        fieldType = FieldType.STRING;
        break;
      case INTEGER:
        fieldType = FieldType.INT;
        break;
      case BIGINT:
      case PERCENTAGE:
      case FLOAT:
        fieldType = FieldType.DOUBLE;
        break;
      case DATE:
        fieldType = FieldType.DATE;
        break;
      case OID:
        fieldType = FieldType.OID;
        break;
      // Any parser type not listed above is reported as STRING.
      default:
        fieldType = FieldType.STRING;
    }
    return fieldType;
  }
}
