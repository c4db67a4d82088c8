/*
 * Copies features into a catalog table in batches. loadData calls createTable, then
 * createInsertSql once, then sends features to the SQLRunner in groups of BATCH_SIZE, and finally
 * calls finishLoading; subclasses supply those three steps. Each feature becomes one row of values
 * in the order of fields, with geometry fields taking the feature's geometry and numeric values
 * for date-typed fields turned into JDBC date objects.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.catalog.CatalogTable;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractDataLoader<F extends Field>
        implements DataLoader {

    /**
     * Rows per executeBatch call; e.g. 2500 features give batches of 1000, 1000 and 500.
     */
    protected static final int BATCH_SIZE = 1000;

    protected final CatalogTable targetTable;
    protected final SQLRunner sqlRunner;
    protected final List<F> fields;
    protected final List<F> keyFields;
    protected final CancellationService cancellationService;

    public AbstractDataLoader(CatalogTable targetTable, SQLRunner sqlRunner, List<F> fields, List<F> keyFields, CancellationService cancellationService) {
        this.targetTable = targetTable;
        this.sqlRunner = sqlRunner;
        this.fields = fields;
        this.keyFields = keyFields;
        this.cancellationService = cancellationService;
    }

    protected abstract void finishLoading();

    protected abstract void createTable();

    protected abstract String createInsertSql();

    @Override
    public void loadData(Iterator<Feature> featureIterator) {
        createTable();
        String insertSql = createInsertSql();
        List<Feature> batch = new ArrayList<>();
        // Null features are skipped and do not count toward the batch size. The same list is
        // cleared after addBatch returns, so executeBatch must finish reading the row iterator
        // before it returns.
        featureIterator.forEachRemaining(f -> {
            if (f != null) {
                batch.add(f);
            }
            if (batch.size() == BATCH_SIZE) {
                addBatch(batch, insertSql);
                batch.clear();
            }
        });
        // Sends the remainder; an empty iterator sends no batch, but createTable and finishLoading
        // still run.
        if (!batch.isEmpty()) {
            addBatch(batch, insertSql);
        }
        finishLoading();
    }

    protected void addBatch(List<Feature> batch, String insertSql) {
        sqlRunner.executeBatch(insertSql, batch.stream().map(this::getValues).iterator(), cancellationService);
    }

    /**
     * One value per field, in fields order, so the insert SQL must list its columns in that same
     * order; a missing attribute gives null.
     */
    private List<Object> getValues(Feature feature) {
        return fields.stream()
                .map(f -> {
                    Object value;
                    if (f.getType() == FieldType.GEOMETRY) {
                        value = feature.getGeometry();
                    } else {
                        value = feature.getAttributes().get(f.getName());
                    }
                    return convertValue(value, f);
                }).collect(Collectors.toList());
    }

    /**
     * Numbers are taken as epoch milliseconds; the UTC wall-clock time is read back in the JVM
     * default zone by Timestamp.valueOf, e.g. 0 in a JVM at UTC+2 gives getTime -7200000, which
     * prints as midnight. DATE yields java.sql.Date, TIME yields Time, other date types a
     * Timestamp; all other values pass unchanged.
     */
    protected Object convertValue(Object value, F field) {
        if (field.getType().isDateType() && (value instanceof Number)) {
            final Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
            final Timestamp fullTimestamp = Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
            final Object converted;
            if (field.getType() == FieldType.DATE) {
                converted = new Date(fullTimestamp.getTime());
            } else if (field.getType() == FieldType.TIME) {
                converted = new Time(fullTimestamp.getTime());
            } else {
                converted = fullTimestamp;
            }
            return converted;
        }
        return value;
    }
}
