/*
 * Summarizes points within polygons in two steps. First, the polygon dataset is inner-joined with
 * the point dataset where their geometries intersect, and the result is written to a new workspace
 * dataset. Then that joined data is aggregated, grouped by the polygon key field. Point field
 * names that clash with polygon field names are renamed for the join, and the requested statistics
 * are repointed at the new names before the aggregation reads them. Both datasets are cast to
 * HostedDataset, so each must be one.
 */
package com.esri.insights.tools.spatialaggregate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.AGSTool;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolSQL;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolSQL;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpatialAggregate extends AGSTool<SpatialAggregateParameters> {

    private final Dataset dataset;
    private final Dataset polygonDataset;
    private final boolean persist;
    private final ArcGISServerRelationalDataStoreContext context;

    public SpatialAggregate(SpatialAggregateParameters params, ArcGISServerRelationalDataStoreContext context,
                     Dataset pointDataset, Dataset polygonDataset, boolean persist) {
        super(params, context);
        this.dataset = pointDataset;
        this.polygonDataset = polygonDataset;
        this.persist = persist;
        this.context = context;
    }

    /**
     * Each name in fieldNames that dataset also has gets a name that is unique within allFields.
     * Adding that new name to allFields stops a later rename from picking the same one. allFields
     * is changed in place.
     */
    private static List<JoinParameters.FieldRename> getFieldRename(Dataset dataset, List<String> allFields, List<String> fieldNames) {
        List<JoinParameters.FieldRename> renameList = new ArrayList<>();

        for (String fieldName : fieldNames) {
            if (dataset.hasField(fieldName)) {
                String newName = Utils.getUniqueNameFor(fieldName, allFields, Utils.Suffixer.EMPTY);
                renameList.add(new JoinParameters.FieldRename(fieldName, newName));
                allFields.add(newName); //add new name to allfields
            }
        }
        return renameList;
    }

    @Override
    protected Dataset execute(String outDataset) {
        Dataset joinDataset = executeJoin();
        return executeAggregate(outDataset, joinDataset);
    }

    private Dataset executeJoin() {
        // Reserves a new dataset id in the workspace to hold the intermediate join output, which
        // executeAggregate then reads.
        String joinId = workspace.insertDataset();

        return new JoinToolSQL(
                getJoinParameters(),
                context,
                (HostedDataset) polygonDataset,
                Collections.singletonList((HostedDataset) dataset))
                .execute(joinId);
    }

    private JoinParameters getJoinParameters() {
        JoinParameters.Join join = new JoinParameters.Join(
                dataset.getId(),
                JoinParameters.JoinType.INNER,
                Collections.singletonList(new JoinParameters.JoinField(
                        params.polygonGeometry,
                        params.geometry,
                        JoinParameters.JoinOperator.INTERSECTS)),
                new ArrayList<>());

        List<String> datasetFieldNames = dataset.getFieldNames();
        List<String> polygonFieldNames = polygonDataset.getFieldNames();
        List<String> allFields = new ArrayList<>();
        allFields.addAll(datasetFieldNames);
        allFields.addAll(polygonFieldNames);

        // Renames are computed for the point-side names that also appear in the polygon dataset,
        // since the polygon dataset is the join's base.
        join.renameFields = getFieldRename(polygonDataset, allFields, datasetFieldNames);

        if (params.statistics != null) {
            // Changes the caller's Statistic objects in place. A statistic whose field matches a
            // renamed point field is pointed at the new name, so that executeAggregate finds the
            // joined column.
            params.statistics.forEach(s ->
                    join.renameFields.stream()
                            .filter(fieldRename -> fieldRename.field.equals(s.field))
                            .findFirst()
                            .ifPresent(fieldRename -> s.field = fieldRename.outField));

        }

        return new JoinParameters(polygonDataset.getId(), Collections.singletonList(join), false);
    }

    private Dataset executeAggregate(String outDataset, Dataset joinDataset) {
        AggregateParameters aggregateParameters = new AggregateParameters();
        aggregateParameters.dataset = joinDataset.getId();
        aggregateParameters.statistics = params.statistics;
        // The output keeps the polygon fields, and grouping on the key field found for the polygon
        // geometry gives one row per polygon. With an INNER join, polygons that no point
        // intersects produce no joined rows.
        aggregateParameters.outFields = polygonDataset.getFieldNames();
        List<String> groupByField = new ArrayList<>();
        groupByField.add(((HostedDataset) polygonDataset).getKeyField(Collections.singletonList(polygonDataset.getField(params.polygonGeometry))).getName());
        aggregateParameters.groupBy = groupByField;
        // persist is passed only to this final step; the join above is given no such flag.
        AggregateToolSQL aggregateToolSQL = new AggregateToolSQL(aggregateParameters, context, (HostedDataset) joinDataset, persist);
        return aggregateToolSQL.execute(outDataset);
    }

}
