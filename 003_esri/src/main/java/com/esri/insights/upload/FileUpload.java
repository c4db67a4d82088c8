package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.Field;
import com.esri.insights.FileWriter;
import com.esri.insights.Parser;
import com.esri.insights.ParserFieldType;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Error;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.fileoperations.CommonTable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Base class to perform basic upload function
 */


public abstract class FileUpload {
  /**
   * Logs each failure once here before it is mapped to an upload error.
   */
  private static final Logger LOG = LoggerFactory.getLogger(FileUpload.class);

  private static final Integer MILLISECONDS_IN_SECOND = 1000;

  private final File tempFile;
  private final ResultReceiver resultReceiver;
  private final String connectorId;
  private final Integer timeOut;

  private FileWriter fileUploadWriter;
  private Parser parser;
  private Map<String, ParsedResultTable> parsedResultTableMap;
  private long startTime;


  /** Constructor
   *
   * @param filePath input file path
   * @param resultReceiver common client UI object to send messages, update progress and get completed result
   * @param connectorId unique ID for this upload
   * @param timeOut used for setting a timeout to all upload-related time consuming processes
   */
  public FileUpload(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut){
    // Fields are assigned before the existence check, so a missing file still throws
    // UPLOAD_FILE_MISSING after the writer is created.
    this.tempFile = new File(filePath);
    this.fileUploadWriter = new FileWriter();
    this.resultReceiver = resultReceiver;
    this.connectorId = connectorId;
    this.timeOut = timeOut;

    if(!this.tempFile.exists()){
      throw Errors.UPLOAD_FILE_MISSING.exception();
    }
  }

  /** Map Insights custom field types to Esri field formats
   *
   * @param field Insights custom field
   * @return corresponding Esri field format
   */
  static Format getFormat(Field field){
    Format format;

    // Every type other than DATE and TIME, including non-temporal ones, gets TIMESTAMP.
    if( field.fldType == ParserFieldType.DATE ){
      format = Format.DATE;
    }else if( field.fldType == ParserFieldType.TIME ){
      format = Format.TIME;
    }else{
      format = Format.TIMESTAMP;
    }

    return format;
  }

  /** Map Insights custom field types to Esri field roles
   *
   * @param type Insights custom field type
   * @return corresponding Esri field role
   */
  public static Role getEsriRole( ParserFieldType type ){
    // Only PERCENTAGE gets a role; every other type yields null.
    return type == ParserFieldType.PERCENTAGE ? Role.RATIO : null;
  }

  /** Map Insights custom field types to Esri supported field types
   *
   * @param type Insights custom field type
   * @return corresponding Esri field type
   */
  public static FieldType getEsriType( ParserFieldType type ){
    FieldType fldType = null;
    switch (type) {
      case INTEGER:
        fldType = FieldType.INT;
        break;

      // BIGINT shares DOUBLE with FLOAT, so integers above 2^53 (9007199254740992) are not all
      // exactly representable.
      case BIGINT:
      case FLOAT:
      case PERCENTAGE:
        fldType = FieldType.DOUBLE;
        break;

      case OID:
        fldType = FieldType.OID;
        break;

      case DATETIME:
      case DATE:
      case TIME:
        fldType = FieldType.DATE;
        break;

      // Any type not listed above, including text, falls back to STRING.
      default:
        fldType = FieldType.STRING;
    }

    return fldType;
  }

  /** Set base parser to call its interface method
   *
   * @param parser base parser
   */
  protected void setParser(Parser parser){
    this.parser = parser;
  }

  /** Execute specific parser implementation
   *
   * @param sheetName name of the sheet in the uploaded file
   */
  public void executeParser(String sheetName){
    this.parser.execute(sheetName);
  }

  public File getFilePath(){
    return this.tempFile;
  }

  public FileWriter getUploadWriter(){
    return this.fileUploadWriter;
  }

  /** Get table objects from the uploaded user asset
   *
   * @param sheet name of the sheet
   * @return table objects
   */
  public ParsedResultTable getParsedResultTable(String sheet ){
    // Parsing is lazy; after cleanup() nulls the map, the next call parses the file again.
    if(parsedResultTableMap == null){
      parseTables();
    }
    return parsedResultTableMap.get(sheet);
  }

  /** Get all table objects from the uploaded user asset
   *
   * @return collection of table objects
   */
  public Map<String, ParsedResultTable> getTables(){
    if(parsedResultTableMap == null){
      parseTables();
    }
    // Returns a copy in sheet order, so callers cannot alter the cached map.
    return new LinkedHashMap<>(parsedResultTableMap);
  }

  /** Check user-defined timeout exceeded for all upload related processes
   *
   * @return if upload taking time exceeds timeOut setting
   */
  private boolean cancelParser(){
    if(timeOut != null){
      // timeOut is in seconds, measured from the start of parseTables; 120 gives a limit of 120000
      // ms. A null timeOut means no limit.
      return System.currentTimeMillis() - startTime > (timeOut * MILLISECONDS_IN_SECOND);
    }
    return false;
  }

  /** Instantiate specific parser implementation
   *
   */
  protected abstract void initializeParser();

  /** Update progress info to the UI and terminate the upload process by user's provided time limit
   *
   * @param progress current percentage that the data records have been written into temporary files
   */
  public void handleProgress(Integer progress){
    // Progress and the timeout check run only when both receiver and connectorId are set;
    // otherwise no timeout is enforced.
    if(resultReceiver != null && connectorId != null){
      resultReceiver.update(new Empty(progress, connectorId));

      if( cancelParser() ){
        Error error = new Error( Errors.UPLOAD_TIMEOUT.getCode(), "File upload exceeded 120s timeout", null );
        // The error is pushed to the receiver before throwing, so the client sees it even if the
        // exception is caught further up.
        resultReceiver.update(new ErrorResult( error, connectorId ));
        throw new InsightsException(error);
      }
    }
  }

  /** General routine to wrap up error and exception handling for all upload related processes
   *
   * @param table table object corresponding to the user asset uploaded
   * @param ex exception
   */
  public void handleError(BaseTable table, Exception ex ) {
    // Always throws. table is read only in the message-match branch.
    LOG.error("Parsing of file data failed", ex);

    if(ex instanceof InsightsException){
      throw (InsightsException)ex;
    }else if("Parsing table in sheet failed.".equals(ex.getMessage())){
      throw Errors.UPLOAD_TABLE_PARSE_FAILED.exception("table", table.datasetName);
    }else{
      Error error = new Error(Errors.UPLOAD_FAILED.getCode(), ex.getMessage(), null);
      throw new InsightsException(error);
    }
  }

  /** General parsing routine using a specific parser implementation
   *
   */
  private void parseTables() {
    // Starts the clock that cancelParser compares against.
    startTime = System.currentTimeMillis();
    // The map exists before parsing, so cleanup() can remove temp files for tables added before a
    // failure.
    parsedResultTableMap = new LinkedHashMap<>();

    try {
      initializeParser();
      this.parser.populateTableDefinitions();
      List<BaseTable> expectedTables = parser.getTables();

      // Thrown inside the try so cleanup still runs.
      if (expectedTables.isEmpty()) {
        throw Errors.UPLOAD_TABLE_MISSING.exception();
      }

      expectedTables.forEach(table ->{
        // The table is registered with the writer before its temp file path is requested.
        fileUploadWriter.addNewTable(table);
        ParsedResultTable parsedResultTable = new ParsedResultTable(table, fileUploadWriter.getTmpFilePath(table));
        // Keyed by datasetName; a later table with the same name replaces the earlier entry.
        parsedResultTableMap.put(table.datasetName, parsedResultTable);
      });
    }
    catch (InsightsException e) {
      // InsightsExceptions pass through unchanged; any other exception is logged and replaced by a
      // generic UPLOAD_FAILED.
      cleanup();
      throw e;
    } catch (Exception e) {
      cleanup();
      LOG.error("Parsing of file data failed", e);
      throw Errors.UPLOAD_FAILED.exception();
    }
  }

  /** Delete all the temporary files generated during parsing
   *
   */
  public void cleanup() {
    // Safe to call repeatedly; the null check makes later calls no-ops.
    if (parsedResultTableMap != null) {
      parsedResultTableMap.values().forEach(r -> this.fileUploadWriter.cleanup(r.getTable()));
      parsedResultTableMap = null;
    }
  }

  /** Wrap up the user asset into a data structure supported by Insights
   *
   * @param parsedResultTable collection of parsed user asset
   * @return asset data structure written in common format
   */
  public abstract CommonTable transformParsedTablesToCommonTable(ParsedResultTable parsedResultTable);

  /** Convert table records into data stream
   *
   * @param commonTable common table object
   * @return data record stream
   */
  public abstract Stream<List<Object>> createRecordStream(CommonTable commonTable);
}
