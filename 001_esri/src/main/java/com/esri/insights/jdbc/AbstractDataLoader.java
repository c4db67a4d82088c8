/*
 * Loads a stream of features into a database table. loadData has the subclass create the table and
 * build one insert statement, then sends the features through SQLRunner.executeBatch in groups of
 * up to 1000, and finally lets the subclass finish. Each feature becomes one row of values in the
 * order of the fields list, so the subclass's insert statement must list its columns in that same
 * order.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.featurelayer.Feature;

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

public abstract class AbstractDataLoader<F extends Field> implements DataLoader {
    protected static final int BATCH_SIZE = 1000;

    protected final String targetTable;
    protected final SQLRunner sqlRunner;
    protected final List<F> fields;
    protected final List<F> keyFields;

    public AbstractDataLoader(String targetTable, SQLRunner sqlRunner, List<F> fields, List<F> keyFields) {
        this.targetTable = targetTable;
        this.sqlRunner = sqlRunner;
        this.fields = fields;
        this.keyFields = keyFields;
    }

    @Override
    public void loadData(Iterator<Feature> featureIterator) {
        // The table is created before the insert statement is built and before any batch runs.
        createTable();
        String insertSql = createInsertSql();

        // Null features are skipped. The batch is flushed at exactly BATCH_SIZE and then cleared
        // for reuse, so 2,500 features run as 1000, 1000 and a final 500 below.
        List<Feature> batch = new ArrayList<>();
        featureIterator.forEachRemaining(feature -> {
            if (feature != null) {
                batch.add(feature);
            }
            if (batch.size() == BATCH_SIZE) {
                addBatch(batch, insertSql);
                batch.clear();
            }
        });

        if (!batch.isEmpty()) {
            addBatch(batch, insertSql);
        }

        // Runs only after the last partial batch; an exception from any batch means it is not
        // reached.
        finishLoading();
    }

    /**
     * Each feature is turned into its own value list before the call, so the caller can clear the
     * batch once this returns.
     */
    protected void addBatch(List<Feature> batch, String insertSql) {
        sqlRunner.executeBatch(insertSql, batch.stream()
            .map(this::getValues)
            .collect(Collectors.toList())
        );
    }

    /**
     * Gives one value per field, in fields order. A geometry field takes the feature's geometry
     * whatever its name, and any other field takes its attribute by name.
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
            })
            .collect(Collectors.toList());
    }

    /**
     * Only DATE fields holding a Number change. The number is read as epoch milliseconds in UTC
     * wall-clock time, so 0 becomes a Timestamp showing 1970-01-01 00:00:00. Format DATE narrows
     * that to java.sql.Date and TIME to java.sql.Time.
     */
    protected Object convertValue(Object value, F field) {
        if (field.getType() == FieldType.DATE && value instanceof Number) {
            Instant instant = Instant.ofEpochMilli(((Number)value).longValue());
            Timestamp fullTimestamp = Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));

            Object converted = fullTimestamp;
            if (field.getFormat() == Format.DATE) {
                converted = new Date(fullTimestamp.getTime());
            } else if (field.getFormat() == Format.TIME) {
                converted = new Time(fullTimestamp.getTime());
            }
            return converted;
        }
        return value;
    }

    protected abstract void createTable();

    protected abstract String createInsertSql();

    protected abstract String escapeIdentifier(String identifier);

    protected abstract void finishLoading();
}
