/*
 * Creates the output table, then inserts every feature from the iterator through one prepared
 * INSERT, sending rows in batches and returning the table name. Column names and placeholders are
 * built from the same metadata list in the same order, so one parameter index walks both. A
 * geometry column takes two parameters: its value, then the column's SRID.
 */
package com.esri.ads2.dialect.impl.postgresql.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.dialect.copy.BulkCopy;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Loads features into a new PostgreSQL table with batched INSERTs. Geometries go in as
 * well-known binary with the geometry column's spatial reference; dates given as epoch
 * milliseconds become timestamps.
 */
public class BulkCopyPostgreSQL extends BulkCopy {

    /**
     * Number of rows added before a batch is sent: 1200 features go out as batches of 500, 500 and
     * then the remaining 200.
     */
    private static final int BATCH_SIZE = 500;

    public BulkCopyPostgreSQL() {
        super(new PostgreSQLFunctions());
    }

    @Override
    public String loadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect,
                           Iterator<Feature> featureSet) {
        // createTable's returned name is used both in the INSERT and as the result, so a feature
        // set with no rows still leaves an empty table.
        String table = createTable(md, outputSchemaName, outputTableName, dialect);
        List<IColumnMetadata> columns = md.getColumns();
        String names = columns.stream().map(c -> qualifyUtil.qualify(c.getName()).SQL()).collect(Collectors.joining(", "));
        String values = columns.stream()
                .map(c -> c.getEsriType() == esriFieldType.esriFieldTypeGeometry ? "ST_GeomFromWKB(?, ?)" : "?")
                .collect(Collectors.joining(", "));
        Connection connection = dialect.getConnection();
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")")) {
            int count = 0;
            while (featureSet.hasNext()) {
                Feature feature = featureSet.next();
                int index = 1;
                for (IColumnMetadata column : columns) {
                    Object value;
                    if (column.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
                        value = feature.geometry.orElse(null);
                    } else {
                        value = feature.attributes.get(column.getName());
                        // Only Long dates become timestamps; a date value of any other type is
                        // passed on unchanged.
                        if (column.getEsriType() == esriFieldType.esriFieldTypeDate && value instanceof Long) {
                            value = new Timestamp((Long) value);
                        }
                    }
                    if (value == null) {
                        // Nulls are bound with the JDBC type the metadata gives the column.
                        statement.setNull(index++, column.getColumnType());
                    } else {
                        dialect.setPreparedStatementValue(connection, statement, new StatementParameter(value), index++);
                    }
                    if (column.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
                        // The SRID is bound even when the geometry is null, which keeps the next
                        // column's index in step with the placeholders.
                        statement.setInt(index++, column.getSrid());
                    }
                }
                statement.addBatch();
                if (++count % BATCH_SIZE == 0) {
                    statement.executeBatch();
                }
            }
            // Sends the rows left after the last full batch; when the count is a multiple of 500,
            // this batch is empty.
            statement.executeBatch();
        } catch (SQLException e) {
            throw dialect.convertSQLExceptionToADS(e);
        }
        return table;
    }
}
