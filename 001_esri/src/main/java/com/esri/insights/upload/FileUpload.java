/*
 * Parses an uploaded file into tables, each written through a FileWriter to a temporary file.
 * getTables starts the timeout clock, has the subclass install a parser, reads the table
 * definitions and registers each table, cleaning up on failure. The parser reports back through
 * handleProgress, which relays progress and enforces the timeout, and through handleError, which
 * maps failures to error codes.
 */
package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.FileWriter;
import com.esri.insights.Parser;
import com.esri.insights.ParserFieldType;
import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Role;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public abstract class FileUpload {

  private static final Logger LOG = LoggerFactory.getLogger(FileUpload.class);

  private static final Integer MILLISECONDS_IN_SECOND = 1000;
  private final File tempFile;
  private final ResultReceiver resultReceiver;
  private final String connectorId;
  private final Integer timeOut;
  private Map<String, ParsedResultTable> parsedResultTableMap;
  private FileWriter fileUploadWriter;
  private Parser parser;
  private long startTime;

  public FileUpload(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
    this.tempFile = new File(filePath);
    this.parsedResultTableMap = new LinkedHashMap<>();
    this.fileUploadWriter = new FileWriter();
    this.resultReceiver = resultReceiver;
    this.connectorId = connectorId;
    this.timeOut = timeOut;
    if (!tempFile.exists()) {
      Errors errorCode = Errors.UPLOAD_FILE_MISSING;
      throw errorCode.exception();
    }
  }

  public static Role getEsriRole(ParserFieldType type) {
    return type == ParserFieldType.PERCENTAGE ? Role.RATIO : null;
  }

  public static FieldType getEsriType(ParserFieldType type) {
    FieldType fieldType;
    switch (type) {
      case INTEGER:
        fieldType = FieldType.INT;
        break;
      case BIGINT:
        // BIGINT maps to DOUBLE rather than INT, as do FLOAT and PERCENTAGE; unlisted parser types
        // fall back to STRING.
        fieldType = FieldType.DOUBLE;
        break;
      case FLOAT:
        fieldType = FieldType.DOUBLE;
        break;
      case PERCENTAGE:
        fieldType = FieldType.DOUBLE;
        break;
      case OID:
        fieldType = FieldType.OID;
        break;
      case TEXT:
        fieldType = FieldType.STRING;
        break;
      case DATETIME:
      case DATE:
      case TIME:
        fieldType = FieldType.DATE;
        break;
      default:
        fieldType = FieldType.STRING;
        break;
    }

    return fieldType;
  }

  /**
   * Implementations must call setParser, because getTables uses the parser right after this call.
   */
  protected abstract void initializeParser();

  protected void setParser(Parser parser) {
    this.parser = parser;
  }

  /**
   * Needs the parser installed by getTables first; before that the parser field is still null.
   */
  public void executeParser(String sheetName) {
    parser.execute(sheetName);
  }

  public File getFilePath() {
    return tempFile;
  }

  public FileWriter getUploadWriter() {
    return fileUploadWriter;
  }

  private boolean cancelParser() {
    if (timeOut != null) {
      // Timeout is in seconds and measured from the start of getTables; with 120, the upload is
      // cancelled once more than 120000 ms have passed.
      return System.currentTimeMillis() - startTime > (timeOut * MILLISECONDS_IN_SECOND);
    }
    return false;
  }

  public void handleProgress(Integer progress) {
    // Without both a receiver and a connector id, progress is neither reported nor timed.
    if (resultReceiver != null && connectorId != null) {
      resultReceiver.update(new Empty(progress, connectorId));
      if (cancelParser()) {
        Errors errorCode = Errors.UPLOAD_TIMEOUT;
        com.esri.insights.api.Error error = new com.esri.insights.api.Error(errorCode.getCode(), "File upload exceeded 120s timeout", null);
        // The error result is pushed to the receiver and then thrown to stop the parser.
        resultReceiver.update(new ErrorResult(error, connectorId));
        throw new InsightsException(error);
      }
    }
  }

  public void handleError(BaseTable table, Exception ex) {
    LOG.error("Parsing of file data failed", ex);
    // Exceptions that already carry an Insights code, such as the timeout above, pass through
    // unchanged.
    if (ex instanceof InsightsException) {
      throw (((InsightsException) ex));
    }

    // This one message is matched exactly and reported with the failing table's dataset name; any
    // other message is wrapped as a generic upload failure.
    if ("Parsing table in sheet failed.".equals(ex.getMessage())) {
      Errors errorCode = Errors.UPLOAD_TABLE_PARSE_FAILED;
      throw errorCode.exception("table", table.datasetName);
    } else {
      Errors errorCode = Errors.UPLOAD_FAILED;
      com.esri.insights.api.Error error = new com.esri.insights.api.Error(errorCode.getCode(), ex.getMessage(), null);
      throw new InsightsException(error);
    }
  }

  public Map<String, ParsedResultTable> getTables() {
    startTime = System.currentTimeMillis();
    try {
      initializeParser();
      parser.populateTableDefinitions();
      List<BaseTable> expectedTables = parser.getTables();

      if (expectedTables.isEmpty()) {
        Errors errorCode = Errors.UPLOAD_TABLE_MISSING;
        throw errorCode.exception();
      }

      // Register each table with the writer and record its temporary file path
      expectedTables.forEach(t -> {
        fileUploadWriter.addNewTable(t);
        // Keyed by dataset name in insertion order, so tables keep parser order, and a repeated
        // name keeps its first position but holds the later table.
        parsedResultTableMap.put(t.datasetName, new ParsedResultTable(t, fileUploadWriter.getTmpFilePath(t)));
      });

      return new LinkedHashMap<>(parsedResultTableMap);
    } catch (InsightsException e) {
      cleanup();
      throw e;
    } catch (Exception e) {
      // Registered tables are cleaned up first; the original exception is only logged and then
      // replaced by the generic upload error.
      cleanup();
      LOG.error("Parsing of file data failed", e);
      Errors errorCode = Errors.UPLOAD_FAILED;
      throw errorCode.exception();
    }
  }

  public void cleanup() {
    // Only tables registered in the map are cleaned, so this does nothing when parsing failed
    // before registration.
    parsedResultTableMap.values().forEach(r -> {
      fileUploadWriter.cleanup(r.getTable());
    });
  }

}
