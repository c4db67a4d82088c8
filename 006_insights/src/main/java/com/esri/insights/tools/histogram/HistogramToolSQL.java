/*
 * Builds a histogram of one numeric field of a hosted dataset as a single SQL query over its
 * table. The constructor resolves the field once. execute checks that the field is numeric,
 * creates a result dataset carrying the histogram output fields, and has getViewSql render the
 * query with those fields' internal names. Without persist, the query is wrapped in a feature-set
 * dataset and nothing is stored. With persist, it becomes a database view that is registered in
 * the workspace and given its own feature layer.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;

import java.util.Collections;

public class HistogramToolSQL extends RelationalDataStoreDependentTool<HistogramParameters> {
    /**
     * These names match the columns of the stats CTE in the query built by getViewSql.
     */
    public static final String DS_STATS_COUNT = "count";
    public static final String DS_STATS_MIN = "min";
    public static final String DS_STATS_MAX = "max";
    private final HostedDataset dataset;
    private final boolean persist;
    private final Dataset.Field statField;

    public HistogramToolSQL(HistogramParameters parameters,
                            ArcGISServerRelationalDataStoreContext context,
                            HostedDataset dataset,
                            boolean persist) {
        super(parameters, context);
        this.persist = persist;
        this.dataset = dataset;
        // The field is resolved once here from params.field, so execute and getViewSql both work
        // on this same field object.
        this.statField = this.dataset.getField(params.field);
    }

    @Override
    protected Dataset execute(String outDataset) {
        // Precondition: min, max and the bucket arithmetic need a numeric column, so any other
        // type fails before a dataset is created.
        if(!statField.getType().isNumeric()) {
            throw new RuntimeException("field type is not numeric: " + params.field);
        }
        HostedDataset.Simple resultDataset =
                AGSDatasetFactory.createHostedDataset(
                    outDataset,
                    dataset.getName(),
                    relationalDataStoreService.generateSchemaTableName(),
                    null,
                    persist,
                    dataset.getState(),
                    dataset.getTimestamp(),
                    workspace,
                    relationalDataStoreService
                );
        // The output fields must be added before getViewSql runs, because it looks them up by
        // alias (f__oid__, bucket, low, high, freq) to get their internal column names.
        HistogramUtils.getFields().forEach(f -> resultDataset.addField(f.name, f.alias, f.type, true, null));
        String bucketSql = getViewSql(resultDataset);
        // Without persist, the result is a feature-set dataset over the query itself;
        // resultDataset only supplies the name, fields and schema table, and nothing is recorded
        // in the workspace.
        if(!persist) {
            return AGSDatasetFactory.createFeatureSetDatasetFromSql(
                bucketSql,
                outDataset,
                dataset.getName(),
                resultDataset.getFields(),
                workspace,
                relationalDataStoreService);
        } else {
            // The dataset is recorded first, then the view is created under its table name, then
            // references to the source and to itself are added, and the feature layer is built
            // last, over the view.
            workspace.updateDataset(resultDataset);
            relationalDataStoreService.createView(resultDataset.getTable(), bucketSql);
            workspace.addTableReference(resultDataset, dataset);
            workspace.addTableReference(resultDataset);
            resultDataset.createAndSetFeatureLayer(featureServiceService);
        }
        return resultDataset;
    }

    private String getViewSql(HostedDataset.Simple resultDataset) {

        // Each lookup yields null if HistogramUtils.getFields has no field with that alias, but
        // the put calls below need all five present.
        Dataset.Field outOIDField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("f__oid__")).findFirst().orElse(null);
        Dataset.Field outBucketField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("bucket")).findFirst().orElse(null);
        Dataset.Field outLowField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("low")).findFirst().orElse(null);
        Dataset.Field outHighField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("high")).findFirst().orElse(null);
        Dataset.Field outStatField = resultDataset.getFields().stream().filter(f -> f.getAlias().equals("freq")).findFirst().orElse(null);

        // stats holds count, min and max, and nbins is either the explicit bins value or
        // floor(log2(count)+1) with a minimum of 1, so 100 values give 7 bins. Generate_series
        // with a LEFT JOIN keeps empty buckets at 0, because count(keyField) skips unmatched
        // nulls. Width_bucket puts a value equal to max in bucket n+1, so last counts those rows
        // into bucket n: with min 0, max 10 and 5 bins, 3 lands in bucket 2 (low 2, high 4) and 10
        // in bucket 5. When max equals min, every row goes to bucket 1, and low and high both
        // equal min.
        return new StringTemplate("WITH stats AS " +
            "(SELECT count(${onField}) count, min(${onField})::numeric min, max(${onField})::numeric max FROM ${fromTable}), " +
            "    nbins AS (SELECT ${numberOfBins} v), " +
            "    buckets AS " +
            "       (SELECT ${seriesColumn} AS bucket, count(${keyField}) AS cnt " +
            "        FROM Generate_series(1, (SELECT v FROM nbins)) ${seriesColumn} " +
            "        LEFT OUTER JOIN ${fromTable} a " +
            "          ON (${seriesColumn} = CASE WHEN (SELECT max-min FROM stats)=0 THEN 1 ELSE Width_bucket(${onField}::numeric, (SELECT min FROM stats), (SELECT max FROM stats), (SELECT v FROM nbins)) END) " +
            "        GROUP BY 1 ORDER BY 1), " +
            "    last AS (SELECT (SELECT v FROM nbins) bucket, count(${keyField}) cnt FROM ${fromTable} WHERE ${onField}::numeric = (SELECT max FROM stats) AND (SELECT max-min FROM stats) <> 0) " +

            // counter by bucket, the original field value min/max bounds for the bucket
            "SELECT Row_number() OVER() AS ${outOID}, " +
            "        t1.bucket AS ${outBucket}, " +
            "       (SELECT min FROM stats) + ((SELECT (max-min)/(SELECT v FROM nbins) FROM stats) * (t1.bucket - 1)) AS ${outLow}, " +
            "       (SELECT min FROM stats) + ((SELECT (max-min)/(SELECT v FROM nbins) FROM stats) * t1.bucket) AS ${outHigh}, " +
            "       (t1.cnt + coalesce(t2.cnt, 0)) AS ${outStat} " +
            " FROM buckets t1 left join last t2 on t1.bucket = t2.bucket")
                    .put("seriesColumn", relationalDataStoreService.generateRandomIdentifier())
                    .put("numberOfBins", params.bins!=null ? params.bins.toString() :
                            "(SELECT CASE WHEN count < 1 THEN 1 ELSE FLOOR(LOG(count)/LOG(2)+1)::int END FROM stats)")
                    .put("fromTable", SQLUtils.escapeIdentifier(dataset.getTable()))
                    .put("keyField", SQLUtils.escapeIdentifier(dataset.getKeyField(Collections.singletonList(statField)).getInternalName()))
                    .put("onField", SQLUtils.escapeIdentifier(statField.getInternalName()))
                    .put("outOID", SQLUtils.escapeIdentifier(outOIDField.getInternalName()))
                    .put("outBucket", SQLUtils.escapeIdentifier(outBucketField.getInternalName()))
                    .put("outStat", SQLUtils.escapeIdentifier(outStatField.getInternalName()))
                    .put("outLow", SQLUtils.escapeIdentifier(outLowField.getInternalName()))
                    .put("outHigh", SQLUtils.escapeIdentifier(outHighField.getInternalName()))
                    .build();
    }
}
