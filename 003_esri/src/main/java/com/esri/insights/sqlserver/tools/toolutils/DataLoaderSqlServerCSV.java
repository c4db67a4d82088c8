/*
 * Creates a SQL Server table for a set of fields and fills it through the JDBC driver's bulk copy
 * API. CSV rows are turned into features one at a time, with OIDs numbered from 1. loadData
 * creates the table and builds column metadata in field order. It then hands SQLServerBulkCopy a
 * wrapper that pulls one feature per call to next() and converts its attributes by column type. On
 * any failure the new table is dropped and the exception is rethrown.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.dialect.copy.BulkRecordMetadata;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.KeepConnectionAlive;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;
import com.google.common.base.Throwables;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.opencsv.CSVIterator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.jdbc.pool.PooledConnection;

public class DataLoaderSqlServerCSV extends DataLoaderSqlServer {


  private static final Logger LOG = LoggerFactory.getLogger(DataLoaderSqlServerCSV.class);

  /**
   * Passed as the bulk copy timeout option; rows are sent to the server in batches of BATCH_SIZE.
   */
  private static final int BULK_LOAD_TIMEOUT = 60000;
  private static final int BATCH_SIZE = 500;

  private final boolean hasHeaders;
  private final DataSource datasource;

  public DataLoaderSqlServerCSV(DataSource datasource, String targetTable, SQLServerSQLRunner sqlRunner, List<SqlServerField> fields, List<SqlServerField> keyFields, boolean saveAsRoundEarth, boolean hasHeaders){
    super(targetTable,sqlRunner,fields,keyFields, saveAsRoundEarth);
    this.datasource = datasource;
    this.hasHeaders = hasHeaders;

  }

  /**
   * Geometry and string fields both become NVARCHAR(MAX); other types are taken from DbType using
   * the field's format.
   */
  private static String getFieldType(SqlServerField f){
    return f.getType() == FieldType.GEOMETRY || f.getType() == FieldType.STRING ?
            "NVARCHAR(MAX)" : DbType.fromFieldType(f.getType(), false, f.getFormat()).toString();
  }

  @Override
  protected void createTable() {
    // The PRIMARY KEY clause is added only when key fields exist, and it lists the escaped key
    // names joined by commas in keyFields order.
    String sql = keyFields.isEmpty() ? "CREATE TABLE ${name} (${fields})"
            : "CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))";

    String createTableSql = new StringTemplate(sql)
            .put("name", escapeIdentifier(targetTable))
            .put("fields", fields.stream()
                    .map(f -> String.format("%s %s", escapeIdentifier(f.getInternalName()), getFieldType(f)))
                    .collect(Collectors.joining(",")))
            .put("pk", keyFields.stream().map(f -> escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
            .build();

    sqlRunner.execute(createTableSql);
  }

  /**
   * The header row, when present, is consumed before iteration starts, so the first data row gets
   * OID 1. Rows are parsed lazily, as bulk copy pulls them through the anonymous iterator.
   */
  public void loadData(CSVIterator csvIterator){

    if (hasHeaders)
      csvIterator.next();

    AtomicInteger oid = new AtomicInteger(1);

    Iterator<Feature> featureIterator = new Iterator<Feature>() {
      @Override
      public boolean hasNext() {
        return csvIterator.hasNext();
      }

      @Override
      public Feature next() {
        return extractCSVFeature(oid.getAndIncrement(), csvIterator.next());
      }
    };

    loadData(featureIterator);
  }

  @Override
  public  void loadData(Iterator<Feature> featureSet) {
    // The table is created outside the try, so a failure here propagates without dropTable being
    // called.
    createTable();
    try {
      BulkRecordMetadataSQLServer metadata = new BulkRecordMetadataSQLServer();

      // Columns are added in fields order; the wrapper's ordinals 1..n refer to this order. A
      // field whose type has no esri mapping adds no column.
      for (SqlServerField field : fields){
        metadata.addColumn(field);
      }

      SQLServerBulkRecordWrapper wrapper = new SQLServerBulkRecordWrapper(metadata, featureSet);

      try (final Connection connection = datasource.getConnection()) {
        try (final SQLServerConnection sqlServerConnection = connection.unwrap(SQLServerConnection.class);
             final SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(sqlServerConnection);
             final KeepConnectionAlive keepConnectionAlive = new KeepConnectionAlive(connection, "SELECT 1")) {

          // Started before the write so the "SELECT 1" probe object is active on the same
          // connection during the long-running copy.
          keepConnectionAlive.start();
          bulkCopy.setDestinationTableName(SqlServer.quoted(targetTable));
          bulkCopy.getBulkCopyOptions().setBulkCopyTimeout(BULK_LOAD_TIMEOUT);
          bulkCopy.getBulkCopyOptions().setBatchSize(BATCH_SIZE);
          // writeToServer drives the wrapper, calling next() and getRowData() until next() returns
          // false.
          bulkCopy.writeToServer(wrapper);

        } finally {
          // Runs whether the copy succeeds or fails, marking the connection as discarded in the
          // Tomcat pool. An unwrap or discard failure is only logged, so it does not hide the
          // copy's outcome.
          try{
            final PooledConnection pooledConnection = connection.unwrap(PooledConnection.class);
            pooledConnection.setDiscarded(true);
          }
          catch(Exception e){
            LOG.error("Failed to discard pooled connection", e);
          }
        }
      }
    }
    catch (SQLException e){
      // Drops the partly loaded table, then converts the SQL error with toInsightsException.
      dropTable();
      throw SQLServerSQLRunner.toInsightsException(e);
    }
    catch (Exception e){
      // Covers runtime errors such as number parsing failures raised while rows are pulled.
      dropTable();
      throw Throwables.propagate(e);
    }
  }

  /**
   * CSV values are positional. valIdx advances only for non-OID fields, so the CSV carries no OID
   * column. For example, fields OID, name, pop with row ["A","12"] and oid 5 give {OID=5,
   * name="A", pop=12}. Empty strings become null, and a row with too few values throws
   * ArrayIndexOutOfBoundsException. Because of putIfAbsent, a duplicate internal name keeps its
   * first value, though valIdx still moves on.
   */
  private Feature extractCSVFeature(int oid, String[] values) {

    int valIdx = 0;

    final Map<String, Object> attributes = new HashMap<>();

    for (SqlServerField field : fields){

      String name = field.getInternalName();
      FieldType fldType = field.getType();

      if (fldType == FieldType.OID){
        attributes.putIfAbsent(name, oid);
        continue;
      }

      if (!fldType.isNumeric()){
        attributes.putIfAbsent(name, values[valIdx].isEmpty() ? null : values[valIdx]);
      }
      else {
        if (!fldType.isInteger()){
          // Non-integer numerics are parsed as Double; a malformed value throws
          // NumberFormatException.
          attributes.putIfAbsent(name, values[valIdx].isEmpty() ? null : Double.parseDouble(values[valIdx]));
        }
        else {
          try {
            // Integer fields are parsed with Integer.parseInt, so "12.0" or values beyond the int
            // range fail and are rethrown unchecked.
            attributes.putIfAbsent(name, values[valIdx].isEmpty() ? null : Integer.parseInt(values[valIdx]));
          } catch (Exception e) {
            throw Throwables.propagate(e);
          }
        }
      }

      valIdx++;
    }

    return new Feature(attributes);
  }

  public static class BulkRecordMetadataSQLServer extends BulkRecordMetadata{

    public BulkRecordMetadataSQLServer() {
      super(new QualifyUtil(new SQLServerFunctions()));
    }

    /**
     * String and geometry fields become nullable string columns, and float, double and single
     * become nullable double columns. Other types go to addColumn with zero sizes. A null esriType
     * adds nothing.
     */
    private  BulkRecordMetadata addColumn(SqlServerField field){

      String name = field.getInternalName();
      esriFieldType esriType = esriFieldType.fromString(field.getType().toEsriFieldType());

      if (esriType != null){
        switch (esriType) {
          case esriFieldTypeString:
          case esriFieldTypeGeometry: {
            addEsriFieldTypeString(name,true);
            break;
          }
          case esriFieldTypeFloat:
          case esriFieldTypeDouble:
          case esriFieldTypeSingle: {
            addEsriFieldTypeDouble(name, true);
            break;
          }
          default: {
            return addColumn(name, esriType, 0, 0, 0);
          }
        }
      }
      return this;
    }

    /**
     * Each column yields "name type [NOT ]NULL [IDENTITY (1,1) PRIMARY KEY]" followed by ",\n".
     * For example, columns a and b give "a ... NULL ,\nb ... NULL \n" after the final comma is
     * removed. With no columns the buffer is empty and deleteCharAt throws.
     */
    public String toDDL(){

      final StringBuilder buff = new StringBuilder();

      columns.forEach(col-> {
        buff.append(qualifyUtil.qualify(col.getName())).append(" ").append(col.getDBTypeName()).append(" ");
        if (!col.isNullable())
          buff.append("NOT ");
        buff.append("NULL ");
        if (col.isAutoIncrement())
          buff.append("IDENTITY (1,1) PRIMARY KEY");
        buff.append(",\n");
      });

      buff.deleteCharAt(buff.length() - 2);

      return buff.toString();
    }

    @Override
    public BulkRecordMetadata addGeographyColumn(String name, int srid) {
      addEsriFieldTypeGeometryGeography(name, true, srid);
      return this;
    }

    /**
     * -3 is the value of java.sql.Types.VARBINARY. The column is also recorded as geoFieldName.
     */
    protected BulkRecordMetadata addEsriFieldTypeGeometryGeography(String name, boolean isNullable, int srid) {
      geoFieldName = name;
      columns.add(new ColumnMetadata(this, name, isNullable, -3, 0, 0, "GEOGRAPHY", srid, esriFieldType.esriFieldTypeGeometry));
      return this;
    }
  }

  /**
   * The metadata and format setters below do nothing because column information comes entirely
   * from metadata. Columns are addressed by 1-based ordinals.
   */
  class SQLServerBulkRecordWrapper implements ISQLServerBulkRecord{

    BulkRecordMetadataSQLServer metadata;
    Iterator<Feature> featureSet;
    Object[] currentRow;
    Set<Integer> ordinals;


    public SQLServerBulkRecordWrapper(BulkRecordMetadataSQLServer metadata, Iterator<Feature> featureSet){
      this.metadata = metadata;
      this.featureSet = featureSet;
      this.ordinals = new HashSet<>();
      for (int i = 1; i <= metadata.getColumns().size(); i++){
        this.ordinals.add(i);
      }
    }

    @Override
    public void addColumnMetadata(int index, String name, int type, int precision, int scale, DateTimeFormatter dateTimeFormatter) throws SQLServerException {

    }

    @Override
    public void addColumnMetadata(int index, String name, int type, int precision, int scale) throws SQLServerException {

    }

    @Override
    public void setTimestampWithTimezoneFormat(String s) {

    }

    @Override
    public void setTimestampWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {

    }

    @Override
    public void setTimeWithTimezoneFormat(String s) {

    }

    @Override
    public void setTimeWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {

    }

    @Override
    public DateTimeFormatter getColumnDateTimeFormatter(int i) {
      // Null means no per-column date formatter is supplied.
      return null;
    }

    @Override
    public Set<Integer> getColumnOrdinals() {
      return ordinals;
    }

    @Override
    public String getColumnName(int i) {
      // Ordinal i maps to list index i - 1; the same mapping holds for the accessors below.
      return ((IColumnMetadata) metadata.getColumns().get(i - 1)).getName();
    }

    @Override
    public int getColumnType(int i) {
      return ((IColumnMetadata) metadata.getColumns().get(i - 1)).getColumnType();
    }

    @Override
    public int getPrecision(int i) {
      return ((IColumnMetadata) metadata.getColumns().get(i - 1)).getPrecision();
    }

    @Override
    public int getScale(int i) {
      return ((IColumnMetadata) metadata.getColumns().get(i - 1)).getScale();
    }

    @Override
    public boolean isAutoIncrement(int i) {
      return ((IColumnMetadata) metadata.getColumns().get(i - 1)).isAutoIncrement();
    }

    @Override
    public Object[] getRowData() throws SQLServerException {
      // Returns the row built by the last next() call, which is null before the first call.
      return currentRow;
    }

    @Override
    public boolean next() throws SQLServerException {
      // Each call consumes one feature and converts it eagerly, so parse errors surface inside
      // writeToServer.
      if (featureSet.hasNext()){
        currentRow = featureToObjectArray(featureSet.next());
        return true;
      }
      return false;
    }

    /**
     * Builds one value per metadata column in column order, looking each up by column name.
     * Missing attributes become null.
     */
    Object[] featureToObjectArray(Feature feature){

      return metadata.getColumns().stream().map(column -> {

        Object col = feature.getAttributes().get(column.getName());

        if (col == null){
          return null;
        }
        else if (column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof String && StringUtils.isBlank((String)col)){
          return  null;
        }
        else if (column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof Long){
          // A Long is read as epoch milliseconds and rendered as GMT wall-clock time. For example,
          // 0 becomes 1970-01-01 00:00:00 whatever the JVM zone is.
          ZonedDateTime gmt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) col), ZoneId.of("GMT"));
          return Timestamp.valueOf(gmt.toLocalDateTime());
        }
        else if (column.getEsriType() == esriFieldType.esriFieldTypeDouble){
          // A Double passes as is and other Numbers are widened; anything else is parsed from its
          // text, so "3.5" becomes 3.5.
          if (col instanceof Double)
          return col;
          else if (col instanceof Number)
            return ((Number)col).doubleValue();
          else
            return Double.parseDouble(col.toString());
        }
        else if (column.getEsriType() == esriFieldType.esriFieldTypeInteger){
          // Numbers are truncated by intValue, so 2.9 becomes 2; text goes through
          // Integer.parseInt.
          if (col instanceof Number)
            return ((Number)col).intValue();
          else
            return Integer.parseInt(col.toString());
        }
        else if (column.getEsriType() == esriFieldType.esriFieldTypeGeometry){
          // Text is parsed as WKT and sent as WKB bytes.
          return GeometryWkbUtils.toWkbGeometry(GeometryWktUtils.fromWkt(col.toString()));
        }
        else{
          // Other column types pass the attribute value unchanged.
          return col;
        }

      }).collect(Collectors.toList()).toArray();
    }
  }
}
