/*
 * Builds a time-series summary of a hosted dataset inside the relational data store. execute
 * checks that the chosen field is a date, registers an output dataset with the fields from
 * Timeseries.getFields, reads the field's min and max through getStats, and fills the string
 * templates into one CREATE TABLE AS statement that buckets rows into fixed intervals. A temporary
 * expression index on the date field exists only while that statement runs, and the new table is
 * then published as a feature layer.
 */
package com.esri.insights.tools.timeseries;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class TimeseriesToolSQL extends RelationalDataStoreDependentTool<TimeseriesParameters> {
    // buckets the date field into generated intervals and aggregates the rows falling into each
    public static final String INTERVAL_BUCKET_SQL = "" +
            "WITH t AS " +
            " (SELECT Row_number() OVER() AS id, interval AS low, interval + '${intStepNumber} ${intStep}' AS high " +
            "      FROM (SELECT Generate_series(${startSeries},${endSeries},'${intStepNumber} ${intStep}') AS interval) a) " +
            " SELECT Row_number() OVER(ORDER BY t.id) as ${outOID}, " +
            "                 t.id as ${outBucket}, " +
            "        t.low AS \"${outLow}\", " +
            "                t.high AS \"${outHigh}\"${outGroupBy}${outStats} " +
            "          FROM t LEFT JOIN ${fromTable} a " +
            "     ON a.\"${onField}\" >= t.low AND a.\"${onField}\"< t.high  GROUP  BY t.id,t.low,t.high${groupBy} ORDER  BY 1 ";

    /**
     * Fragments for one aggregate and one group-by column of the select list; execute joins them
     * with commas and prefixes a comma so they follow the high column.
     */
    public static final String INTERVAL_OUT_STAT_SQL = " ${stat} as \"${outStat}\" ";
    public static final String INTERVAL_OUT_GROUP_BY = " ${groupByName} as \"${groupByAs}\" ";
    /**
     * Source table read by both the statistics query and the bucketing query.
     */
    private final HostedDataset dataset;

    /**
     * Materializes the bucketing SELECT as a new table in a single statement.
     */
    private static final String CREATE_TABLE = "CREATE TABLE ${newTable} AS ${selectSql}";
    /**
     * Used both as template keys and as the column aliases that getStats reads back by name.
     */
    public static final String DS_STATS_MIN = "min";
    public static final String DS_STATS_MAX = "max";

    public TimeseriesToolSQL(TimeseriesParameters params, ArcGISServerRelationalDataStoreContext relationalDataStoreService, HostedDataset dataset) {
        super(params, relationalDataStoreService);
        this.dataset = dataset;
    }

    @Override
    protected Dataset execute(final String outDataset) {
        Dataset.Field statField = dataset.getField(params.field);
        // Only esriFieldTypeDate is accepted, since the bucketing SQL compares this column against
        // timestamp bounds.
        if (statField.getType() != esriFieldType.esriFieldTypeDate)
            throw new RuntimeException("field must be a date field: " + params.field);

        // The output gets a table name from generateSchemaTableName and the source's timestamp;
        // its table is only created by the CREATE TABLE below.
        final HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, dataset.getName(),
                relationalDataStoreService.generateSchemaTableName(), null, Dataset.State.STATIC, dataset.getTimestamp(), workspace,
                relationalDataStoreService);

        final List<Dataset.Field> groupByFields = new ArrayList<>();
        if (params.groupByFields != null) {
            // Resolved against the source dataset so the SQL can use each field's internal column
            // name.
            for (String fName : params.groupByFields) {
                Dataset.Field field = dataset.getField(fName);
                groupByFields.add(field);
            }
        }

        Timeseries.getFields(params.statistics, groupByFields, dataset).forEach(field -> {
            // Fields that exist in the source keep their role there; computed fields not found in
            // the source get a null role.
            fieldRole role = null;
            try {
                role = dataset.getField(field.name).getRole();
            } catch (Dataset.FieldNotFoundException ignored) {
            }
            resultDataset.addField(field.name, field.alias, field.type, role, true, resultDataset.getTable());
        });

        // Stores the dataset definition with its fields in the workspace before the table is
        // built.
        workspace.updateDataset(resultDataset);

        Stats stats = getStats(statField);

        // Looked up by alias; if one is absent the value is null and its getInternalName call
        // during the template build throws a NullPointerException.
        Dataset.Field outOIDField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("f__oid__")).findFirst().orElse(null);
        Dataset.Field outBucketField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("bucket")).findFirst().orElse(null);
        Dataset.Field outLowField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("low")).findFirst().orElse(null);
        Dataset.Field outHighField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("high")).findFirst().orElse(null);

        // When min or max is null these defaults give a start of to_timestamp(0), an end of NULL
        // and a '1 year' step; Generate_series yields no rows for a NULL bound, so the created
        // table has no rows.
        Long startSeconds = 0L;
        Long stopSeconds = null;
        Timeseries.Interval interval = null;
        // getStats returns a null calendar when min or max is null, so the fallback above is
        // kept.
        if (stats.minFeatureCalendarDate != null && stats.maxFeatureCalendarDate != null) {
            interval = Timeseries.determineInterval(params.intervalType, stats.minFeatureCalendarDate);
            // Integer division drops the sub-second part, e.g. 1577836800123 ms becomes 1577836800
            // s, the unit to_timestamp expects.
            startSeconds = interval.startMilliseconds / 1000L;
            stopSeconds = stats.maxFeatureCalendarDate.getTime().getTime() / 1000L;
        }

        List<String> outStats = new ArrayList<>();
        // Each statistic becomes an aggregate in the data store's dialect, aliased to the internal
        // name of the output field whose alias equals its outField; get() throws if no such field
        // exists.
        for (Statistic s : params.statistics) {
            outStats.add(new StringTemplate(INTERVAL_OUT_STAT_SQL)
                    .put("stat", relationalDataStoreService.getAggregateFunction(s.type, s.field))
                    .put("outStat", resultDataset.getFields().stream().filter(f -> f.getAlias().equals(s.outField)).findFirst().get().getInternalName())
                    .build()
            );
        }

        List<String> outGroupBy = new ArrayList<>();
        // Group-by columns enter the select list only when there is at least one statistic, while
        // they are appended to GROUP BY whenever any exist.
        if (!outStats.isEmpty()) {
            for (Dataset.Field g : groupByFields) {
                outGroupBy.add(new StringTemplate(INTERVAL_OUT_GROUP_BY)
                        .put("groupByName", g.getInternalName())
                        .put("groupByAs", resultDataset.getFields().stream().filter(f -> f.getAlias().equals(g.getAlias())).findFirst().get().getInternalName())
                        .build());
            }
        }

        // The quoted placeholders receive internal column names; group-by columns carry the a.
        // prefix so they refer to the source table rather than the interval CTE.
        String bucketSql = new StringTemplate(INTERVAL_BUCKET_SQL)
                .put("outStats", outStats.size() > 0 ? ", " + outStats.stream().collect(Collectors.joining(", ")) : "")
                .put("outGroupBy", outGroupBy.size() > 0 ? ", " + outGroupBy.stream().collect(Collectors.joining(", ")) : "")
                .put("startSeries", String.format("to_timestamp(%s) at time zone 'UTC'", startSeconds))
                .put("endSeries", stopSeconds != null ? String.format("to_timestamp(%s) at time zone 'UTC'", stopSeconds) : "NULL")
                .put("intStepNumber", interval != null ? interval.step.toString() : "1")
                .put("intStep", interval != null ? interval.interval.toString() : "year")
                .put("fromTable", dataset.getTable())
                .put("onField", statField.getInternalName())
                .put("outOID", outOIDField.getInternalName())
                .put("outBucket", outBucketField.getInternalName())
                .put("outLow", outLowField.getInternalName())
                .put("outHigh", outHighField.getInternalName())
                .put("groupBy", groupByFields.size() > 0 ? ", " + groupByFields.stream().map(f -> "a." + f.getInternalName()).collect(Collectors.joining(", ")) : "")
                .build();
        String createTableSql = new StringTemplate(CREATE_TABLE)
                .put("newTable", resultDataset.getTable())
                .put("selectSql", bucketSql).build();

        // The index is created before the statement runs; the finally block drops it whether the
        // statement succeeds or fails, but only when a name was returned.
        String indexName = relationalDataStoreService.createExpressionIndex(statField);

        try (AGSConnection connection = relationalDataStoreService.getConnection(); PreparedStatement ps = connection.prepareStatement(createTableSql)) {
            ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (indexName != null) relationalDataStoreService.deleteIndexes(Arrays.asList(indexName));
        }
        // Runs after the CREATE TABLE has completed, so the layer is built over the filled table.
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }

    private Stats getStats(Dataset.Field statField) {
        // Unlike the bucketing SQL, table and column names pass through SQLUtils.escapeIdentifier
        // here.
        String getStatsSql = new StringTemplate("SELECT min(${onField}) ${min}, max(${onField}) ${max} FROM ${fromTable} a")
                .put(DS_STATS_MIN, DS_STATS_MIN)
                .put(DS_STATS_MAX, DS_STATS_MAX)
                .put("fromTable", SQLUtils.escapeIdentifier(dataset.getTable()))
                .put("onField", SQLUtils.escapeIdentifier(statField.getInternalName()))
                .build();

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(getStatsSql)) {
            if (rs.next()) {
                // Passing a UTC calendar makes the driver read the stored timestamp as UTC; the
                // same calendar is then set to that value and returned.
                Calendar minFeatureCalendarDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Timestamp min = rs.getTimestamp(DS_STATS_MIN, minFeatureCalendarDate);
                if (min != null) minFeatureCalendarDate.setTime(min);
                Calendar maxFeatureCalendarDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Timestamp max = rs.getTimestamp(DS_STATS_MAX, maxFeatureCalendarDate);
                if (max != null) maxFeatureCalendarDate.setTime(max);
                // A null min or max, as with an empty table or an all-null column, yields a null
                // calendar, which execute checks before computing the interval.
                return new Stats(min != null ? minFeatureCalendarDate : null, max != null ? maxFeatureCalendarDate : null);
            } else {
                throw new RuntimeException("can't determine min/max");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Result holder for getStats; either calendar may be null.
     */
    private static class Stats {
        Calendar minFeatureCalendarDate;
        Calendar maxFeatureCalendarDate;

        Stats(Calendar min, Calendar max) {
            minFeatureCalendarDate = min;
            maxFeatureCalendarDate = max;
        }
    }
}
