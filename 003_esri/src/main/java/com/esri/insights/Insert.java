/*
 * Writes rows into a table through the insert service of a connector that the ConnectorStore
 * creates from an id, then exposes that table as a dataset. Rows come either from an iterable or
 * iterator of value lists, or from a MessagePack stream that insertMsgPack turns into a lazy
 * iterator. That iterator replaces null values in string key fields with empty strings.
 * finishInsert asks the insert service to view the table as a dataset and passes it, with the
 * dataset id, to the updateResult callback given at construction. Each call is timed with a
 * Stopwatch and logged at trace level.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.msgpack.MessagePackReader;
import com.google.common.base.Stopwatch;

import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;

public class Insert<D extends Dataset<F>, F extends Field> {

  private static final Logger LOG = LoggerFactory.getLogger(Insert.class);
  private final ConnectorStore connectorStore;
  /**
   * Receives the dataset id and the dataset built by finishInsert.
   */
  private final BiConsumer<String, Result> updateResult;

  public Insert(ConnectorStore connectorStore, BiConsumer<String, Result> updateResult) {
    this.connectorStore = connectorStore;
    this.updateResult = updateResult;
  }

  public void insert(String tableSchema, String tableId, EntityType<? extends InternalField> entityType, QueryService.GeometryFormat geometryFormat, String connectorId, Iterable<? extends List<Object>> rows, CancellationService cancellationService) {
    // Delegates to the iterator overload, where the caller's tableId becomes the table name.
    insert(tableSchema, tableId, entityType, geometryFormat, connectorId, rows.iterator(), cancellationService);
  }

  public void insert(String tableSchema, String tableName, EntityType<? extends InternalField> entityType, QueryService.GeometryFormat geometryFormat, String connectorId, Iterator<? extends List<Object>> rows, CancellationService cancellationService) {
    Connector connector = connectorStore.create(connectorId);

    InsertService insertService = connector.getInsertService();
    Stopwatch insert = Stopwatch.createStarted();
    // Rows and the cancellation service are handed to the insert service unchanged; the caller
    // chooses the geometry format.
    insertService.insert(tableSchema, tableName, entityType, geometryFormat, rows, cancellationService);
    insert.stop();
    LOG.trace(String.format("/insert::insert %s took %s", tableName, insert.toString()));
  }

  public void insertMsgPack(String tableSchema, String tableId, EntityType<? extends InternalField> entityType, String connectorId, InputStream inputStream, CancellationService connectionMonitor) {
    final List<? extends InternalField> fields = entityType.getFields();

    // the reader is opened now, rows are read lazily by the iterator below
    final MessagePackReader reader = new MessagePackReader(inputStream, fields);
    // this bitvector will indicate which fields shall have empty string substituted instead of null
    final BitSet isStringKeyField = new BitSet(fields.size());
    // For fields (name STRING key, count INT), only bit 0 is set; a STRING field that is not among
    // the key field names stays unset.
    for (int i = 0; i < fields.size(); i++) {
      final Field field = fields.get(i);
      if (field.getType() == FieldType.STRING && entityType.getKeyFieldNames().contains(field.getName())) {
        isStringKeyField.set(i);
      }
    }

    final Iterator<List<Object>> rowProducer = new Iterator<List<Object>>() {
      @Override
      public boolean hasNext() {
        return reader.hasNext();
      }

      @Override
      public List<Object> next() {
        // Checking first keeps the Iterator contract: next() past the end throws
        // NoSuchElementException instead of reading further.
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        final Object[] row = reader.read();
        // string key fields get an empty string instead of null
        for (int i = 0; i < fields.size(); i++) {
          if (row[i] == null && isStringKeyField.get(i)) {
            row[i] = "";
          }
        }
        // Arrays.asList wraps the array just read, so each row is a fixed-size list.
        return Arrays.asList(row);
      }
    };

    Connector connector = connectorStore.create(connectorId);

    InsertService insertService = connector.getInsertService();
    Stopwatch insert = Stopwatch.createStarted();
    // MessagePack input always uses WKB geometry, unlike the other insert, which takes the format
    // as a parameter.
    insertService.insert(tableSchema, tableId, entityType, QueryService.GeometryFormat.WKB, rowProducer, connectionMonitor);
    insert.stop();
    LOG.trace(String.format("/insert::insertMsgPack %s took %s", tableId, insert.toString()));
  }

  public D finishInsert(String resultName, String tableSchema, String tableId, EntityType<? extends InternalField> entityType, String connectorId, String datasetId, InsertService.DateFields dateFieldHandling, CancellationService cancellationService) {
    // Typed as Connector<D> so that viewTableAsDataset yields the caller's dataset type D.
    Connector<D> connector = connectorStore.create(connectorId);

    InsertService<D> insertService = connector.getInsertService();
    Stopwatch finishInsert = Stopwatch.createStarted();
    D dataset = insertService.viewTableAsDataset(tableSchema, tableId, entityType, dateFieldHandling, resultName, cancellationService);

    // store the new dataset as the result
    updateResult.accept(datasetId, dataset);

    finishInsert.stop();
    LOG.trace(String.format("/insert::finishInsert %s took %s", tableId, finishInsert.toString()));

    return dataset;
  }

}
