/*
 * Streams a shape table's rows as geocoding input through OFFSET/LIMIT pages of batchSize rows,
 * each read on its own connection inside the TransferingQueue's producer. Each row becomes a
 * Record keyed by the integer key column, with one attribute per address field, named by the map's
 * value. A page's records are queued only after the page has been fully read and its connection
 * closed.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.client.IGPReader;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Connection;
import com.google.common.base.Throwables;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AGSGeocodeReader implements IGPReader<Record> {
  /**
   * Rows fetched per query page.
   */
  private static final int batchSize = 10000;

  private final String shapeTable;
  private int totalCt;
  private final Dataset.Field keyField;
  private final String newKeyField;
  private final Map<? extends Dataset.Field, String> addressFields;

  private final RelationalDataStoreService relationalDataStoreService;

  public AGSGeocodeReader(RelationalDataStoreService relationalDataStoreService,
                          String shapeTable, int totalCt, Dataset.Field keyField, String newKeyField, Map<? extends Dataset.Field, String> addressFields) {
    this.relationalDataStoreService = relationalDataStoreService;
    this.shapeTable = shapeTable;
    this.totalCt = totalCt;
    this.keyField = keyField;
    this.newKeyField = newKeyField;
    this.addressFields = addressFields;
  }

  public TransferingQueue<Record> readFeatures() {
    // When newKeyField is set, it replaces the key field's internal name as the column selected,
    // sorted and read.
    String finalKeyField = newKeyField == null ? keyField.getInternalName() : newKeyField;
    String addressFieldsSql = addressFields.keySet()
        .stream().map(Dataset.Field::getInternalName).map(SQLUtils::escapeIdentifier).collect(Collectors.joining(","));
    // Ceiling division: totalCt 25000 gives 3 pages at offsets 0, 10000 and 20000, and totalCt 0
    // gives none, so no query runs.
    int nrChunks = (totalCt + batchSize - 1) / batchSize;
    return new TransferingQueue<>("ags geocode input reader", queue -> {
      for (int i = 0; i < nrChunks; i++) {
        int offset = (i * batchSize);
        String offsetSql = "OFFSET " + offset + " LIMIT " + batchSize;
        // Ordering by the key keeps row order the same across the separate queries, so consecutive
        // pages neither skip nor repeat rows.
        String querySql = new StringTemplate("SELECT ${keyField}, ${fields} FROM ${table} ORDER BY ${keyField} ${offset}").put("table", SQLUtils.escapeIdentifier(shapeTable))
            .put("keyField", SQLUtils.escapeIdentifier(finalKeyField))
            .put("fields", addressFieldsSql).put("offset", offsetSql).build();
        List<Record> records = new ArrayList<>();
        try (Connection connection = relationalDataStoreService.getConnection();
             Statement ps = connection.createStatement();
             ResultSet rs = ps.executeQuery(querySql)) {
          while (rs.next()) {
            // JDBC getInt returns 0 for a SQL NULL key.
            int addressId = rs.getInt(finalKeyField);
            Record record = new Record(addressId);
            for (Map.Entry<? extends Dataset.Field, String> entry : addressFields.entrySet()) {
              try {
                String column = entry.getKey().getInternalName();
                record.addAttribute(entry.getValue(), rs.getObject(column));
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            }
            records.add(record);
          }
        } catch (Exception ex) {
          // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones,
          // so the producer fails with an unchecked exception.
          throw Throwables.propagate(ex);
        }
        records.forEach(queue::add);
      }
    });
  }
}
