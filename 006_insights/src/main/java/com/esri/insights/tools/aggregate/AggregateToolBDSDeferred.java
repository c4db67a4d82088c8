/*
 * Aggregates a joined BDS dataset by one of two routes. If every statistic field and every
 * group-by field is on the left dataset, the request goes to the aggregate tool that matches the
 * left dataset's concrete type. Otherwise, when there is a single group-by field that is the right
 * key field or the right join field, a static BDS dataset is built from the joined dataset's
 * precomputed columns. That dataset is keyed on the right key field and reuses the joined
 * dataset's GeoAnalytics feature layer query. Every other combination throws a RuntimeException.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.tools.AGSTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.GAUtils;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AggregateToolBDSDeferred extends AGSTool<AggregateParameters>
{
    private       BDSDataset.Joined                 joined;
    private final ArcGISServerRelationalDataStoreContext context;

    public AggregateToolBDSDeferred(AggregateParameters                   params,
                                    ArcGISServerRelationalDataStoreContext context,
                                    BDSDataset.Joined                            joined)
    {
        super(params,context);
        this.joined = joined;
        this.context = context;
    }

    @Override
    protected Dataset execute(String outDataset)
    {
        SimpleDataset leftDataset = joined.getLeftDataset();
        // Null statistics and an empty group-by both count as satisfied by the left dataset. For
        // example, groupBy [x] with x only on the right goes to retrieveFromJoinedDataset, while
        // groupBy [x, y] with y not on the left throws.
        if (params.statistics == null ||
            params.statistics.stream().allMatch(statistic -> leftDataset.hasField(statistic.field)))
        {
            if (params.groupBy.isEmpty() ||
                params.groupBy.stream().allMatch(leftDataset::hasField))
            {
                return applyStatisticsToLeftDataset(outDataset, leftDataset);
            } else if (params.groupBy.size() == 1)
            {
                return retrieveFromJoinedDataset(outDataset);
            }
        }
        throw new RuntimeException("BDSJoined dataset aggregate request of statistics/group by fields is not supported.");

    }

    private Dataset retrieveFromJoinedDataset(String outDataset)
    {
        // The result is always static and points at the joined dataset's name; its fields are
        // filled in by buildDataset.
        BDSDataset.Simple bdsDataset = AGSDatasetFactory.createBDSDataset(
                outDataset,
                joined.getName(),
                serviceUrlProvider,
                workspace,
                Dataset.State.STATIC
        );

        buildDataset(bdsDataset);

        return bdsDataset;
    }

    private Dataset applyStatisticsToLeftDataset(String outDataset, SimpleDataset leftDataset)
    {
        // Left datasets of any type not listed here are rejected with a RuntimeException.
        if (leftDataset instanceof BDSDataset.Simple)
        {
            return new AggregateToolBDS(
                    params,
                    context,
                    (BDSDataset.Simple) leftDataset
            ).execute(outDataset);
        } else if (leftDataset instanceof HostedDataset.Simple)
        {
            return new AggregateToolSQL(
                    params,
                    context,
                    (HostedDataset.Simple) leftDataset,
                    true
            ).execute(outDataset);
        } else if (leftDataset instanceof RemoteDataset)
        {
            return new AggregateToolRemote(
                    params,
                    context,
                    (RemoteDataset) leftDataset
            ).execute(outDataset);
        } else if (leftDataset instanceof ADSDataset.Simple)
        {
            return new AggregateToolADS(
                    params,
                    context,
                    (ADSDataset) leftDataset
            ).execute(outDataset);
        } else
        {
            throw new RuntimeException("BDS Aggregate unknown dataset type");
        }
    }

    private void buildDataset(SimpleDataset resultDataset)
    {
        Dataset.Field.Multi groupByField = (Dataset.Field.Multi)
                joined.getField(params.groupBy.get(0));
        Dataset.Field rightKeyField = joined.getRightKeyField();

        // Only these two fields can be group-by fields, because the result rows are keyed by the
        // right key field.
        boolean groupByIsKeyField = rightKeyField.getName().equals(groupByField.getName());
        boolean groupByIsAttrJoinField = joined.getRightJoinField().getName().equals(groupByField.getName());

        if(groupByIsAttrJoinField || groupByIsKeyField)
        {
            List<Dataset.Field> outFields = new ArrayList<>();

            Dataset.Field.Simple newField = resultDataset.createField(groupByField);
            resultDataset.addField(newField);
            // outFields holds the joined dataset's fields, not the copies, and later steps compare
            // names against it so that no field is added twice.
            outFields.add(groupByField);

            if (params.statistics != null)
               addStatistics(resultDataset, outFields);

            if (params.outFields != null)
               addOutFields(resultDataset, outFields);

            // The key field is added only if a statistic or out field has not already added it, so
            // it appears once.
            if (outFields.stream().noneMatch(out -> out.getName().equals(rightKeyField.getName())))
            {
                Dataset.Field.Simple newKeyField = resultDataset.createField(rightKeyField);
                resultDataset.addField(newKeyField);
            }

            resultDataset.setKeyField(rightKeyField.getName());
            // The result gets its own FeatureLayerQuery built from the joined dataset's
            // GeoAnalytics query.
            resultDataset.setFeatureLayerQuery(new FeatureLayerQuery(joined.getGaFeatureLayerQuery()));
        }
        else
        {
            throw new RuntimeException("BDSJoined dataset aggregate group by field not supported.");
        }
    }

    private void addStatistics(SimpleDataset resultDataset, List<Dataset.Field> outFields)
    {
        for(Statistic statistic : params.statistics)
        {
            // The requested output name must already be in sanitized form; a reserved word would
            // change when sanitized and is rejected.
            if(!statistic.outField.equals(Utils.getSanitizedOutStatisticFieldName(statistic.outField)))
               throw new RuntimeException("Statistic outField cannot be a reserved word: " + statistic.outField);

            // Statistics are read from columns the joined dataset already holds, named by
            // GAUtils.getStatisticOutName from the field and statistic type; if no such column
            // exists, the statistic is skipped without error.
            String bdsDeferredStatName = GAUtils.getStatisticOutName(statistic.field, statistic.type);
            if(joined.hasField(bdsDeferredStatName))
            {
                Dataset.Field field = joined.getField(bdsDeferredStatName);
                Dataset.Field.Simple newField = resultDataset.createField(field);
                // The precomputed column name stays as the internal name, and the field is shown
                // under the requested outField name.
                newField.setInternalName(newField.getName());
                newField.setName(statistic.outField);
                resultDataset.addField(newField);
                outFields.add(field);
            }
        }
    }

    private void addOutFields(SimpleDataset resultDataset, List<Dataset.Field> outFields)
    {

        for(String out : params.outFields)
        {
            Dataset.Field addField = null;

            // A field that comes from the right dataset is copied under its own name. Any other
            // field is looked up as its precomputed "any" statistic column, renamed to the
            // requested name, and skipped if that column is absent.
            boolean fromRightDatasetField = joined.fromRightDatasetField(out);
            if (fromRightDatasetField)
            {
               addField = joined.getField(out);
            }
            else
            {
               String anyField = GAUtils.getStatisticOutName(out, esriStatisticType.any);
               if (joined.hasField(anyField))
                  addField = joined.getField(anyField);
            }
            if (addField==null)
                continue;

            String addFieldName = addField.getName();
            // Fields already in outFields are skipped. Child fields are added through
            // AggregateToolSQL.addChildFields before the field itself is recorded.
            if (outFields.stream().noneMatch(o -> o.getName().equals(addFieldName)))
            {
                Dataset.Field.Simple newField = resultDataset.createField(addField);
                if (!fromRightDatasetField)
                {
                    newField.setInternalName(newField.getName());
                    newField.setName(out);
                }
                resultDataset.addField(newField);
                AggregateToolSQL.addChildFields(params, joined, resultDataset, outFields, addField);
                outFields.add(addField);
            }
        }

    }
}
