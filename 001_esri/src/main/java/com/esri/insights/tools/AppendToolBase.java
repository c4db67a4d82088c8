/*
 * Appends one chunk of incoming rows to a table created earlier and, on the last chunk, publishes
 * the finished dataset. execute reads the first entity type's fields and key names and the table
 * name from the CreateTableResult. It calls append when the chunk carries data values. It then
 * either calls createFinalDataset and stores the result under tableId, or returns an Empty while
 * more chunks follow. append, createFinalDataset and getBatchStatement throw
 * UnsupportedOperationException here, so a connector subclass must override whichever of them its
 * execute path reaches.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

/**
 * Base class for append tools. Connectors override the append and final dataset steps.
 */
public class AppendToolBase implements Tool {

  protected final AppendParameters toolParams;
  protected final CreateTableResult tableResult;
  private final String tableId;

  protected AppendToolBase(AppendParameters appendParameters, String tableId, CreateTableResult tableResult) {
    this.tableId = tableId;
    toolParams = appendParameters;
    this.tableResult = tableResult;
  }

  /**
   * Picks the first STRING field by list order; with no STRING field it falls back to the first
   * field, so the list must then be non-empty.
   */
  protected static String getDisplayFieldName(List<BaseField> flds) {
    String displayFieldName = null;
    // find first string column to use as out dataset display field
    Optional<BaseField> stringField = flds.stream().filter(f -> f.getType() == FieldType.STRING).findFirst();
    if (stringField.isPresent()) {
      BaseField sbf = stringField.get();
      displayFieldName = sbf.getName();
    } else {
      displayFieldName = flds.get(0).getName();
    }
    return displayFieldName;
  }

  /**
   * The value must be a Number holding epoch milliseconds; the instant is read in UTC and its
   * wall-clock fields become the Timestamp, so 0 gives a Timestamp reading midnight at the start
   * of the epoch.
   */
  protected static Object convertTimeValue(Object value) {
    Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
    return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
  }


  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
    List<BaseField> fields = tableResult.getEntityTypes().get(0).getFields();
    List<String> keyFieldNames = tableResult.getEntityTypes().get(0).getKeyFieldNames();
    String table = tableResult.getTable();

    // An empty chunk skips append but still goes through the final-or-more check below.
    if (!toolParams.getParams().getDataValues().isEmpty()) {
      append(fields, table);
    }

    if (!toolParams.getParams().isMoreChunks()) {
      Dataset resultDataset = createFinalDataset(keyFieldNames, fields, table, resultReceiver);
      resultReceiver.update(tableId, resultDataset);
    } else {
      // Intermediate chunks answer with an Empty carrying the connector id taken from the table
      // result.
      resultReceiver.update(new Empty(1, tableResult.getConnectorId()));
    }

  }

  protected void append(List<BaseField> fields, String targetTable) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  protected Dataset createFinalDataset(List<String> keyFieldNames, List<BaseField> fields,
                                       String targetTable, ResultReceiver receiver) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

  protected String getBatchStatement(String table, List<BaseField> fields) {
    throw new UnsupportedOperationException("Not implemented in connector");
  }

}
