/*
 * Filters a joined BDS dataset by rebuilding the join with the filter folded into the join
 * condition. The source feature layer's info is fetched first, because the attribute filter is
 * rendered by FilterUtilsArcade using that layer's standardized-query flag, time info and
 * date-field time reference. The where builders recurse over nested filters, and each attribute's
 * field name is resolved to the "target." or "join." side of the join. JoinToolGA then executes
 * with the original join parameters and the two source datasets.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.tools.AGSTool;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolGA;

public class FilterToolBDSDeferred extends AGSTool<FilterParameters> {
    private final BDSDataset.Joined joined;
    private final SimpleDataset leftDataset;
    private final SimpleDataset rightDataset;
    private final ArcGISServerRelationalDataStoreContext context;

    public FilterToolBDSDeferred(FilterParameters parameters, ArcGISServerRelationalDataStoreContext context, BDSDataset.Joined joined) {
        super(parameters, context);
        this.joined = joined;
        this.leftDataset = joined.getLeftDataset();
        this.rightDataset = joined.getRightDataset();
        this.context = context;
    }

    @Override
    protected Dataset execute(String outDataset) {
        // Requests the layer info that the where rendering needs, from the URL stored in the
        // join's feature layer query.
        FeatureLayerClient featureLayer = new FeatureLayerClient(serviceUrlProvider.constructUrl(joined.getGaFeatureLayerQuery().url));
        FeatureLayer featureLayerInfo = featureLayer.getInfo();
        // The filter text becomes the join condition passed to JoinToolGA.
        String joinCondition = getWhere(joined, leftDataset, rightDataset, params.filter, featureLayerInfo);
        return new JoinToolGA(joined.getJoinParameters(), context, leftDataset, rightDataset, joinCondition).execute(outDataset);
    }

    /**
     * Dispatches on filter type. Attribute filters render one condition, and compound filters
     * recurse. A compound with one child is unwrapped, so it gains no extra parentheses. Any other
     * filter type throws.
     */
    private static String getWhere(BDSDataset.Joined dataset, SimpleDataset leftDataset, SimpleDataset rightDataset, Filter filter, FeatureLayer sourceFeatureLayer) {
        if (filter instanceof FilterParameters.AttributeFilter) {
            return getWhere(dataset, leftDataset, rightDataset, (FilterParameters.AttributeFilter) filter, sourceFeatureLayer);
        } else if (filter instanceof FilterParameters.CompoundFilter) {
            FilterParameters.CompoundFilter compoundFilter = (FilterParameters.CompoundFilter) filter;
            if(compoundFilter.filters.size() == 1) {
                return getWhere(dataset, leftDataset, rightDataset, compoundFilter.filters.get(0), sourceFeatureLayer);
            }
            return getWhere(dataset, leftDataset, rightDataset, (FilterParameters.CompoundFilter) filter, sourceFeatureLayer);
        } else {
            throw new RuntimeException("unsupported filter");
        }
    }

    /**
     * The field's type comes from the joined dataset; its name comes from the source-side
     * resolution below.
     */
    private static String getWhere(BDSDataset.Joined dataset, SimpleDataset leftDataset, SimpleDataset rightDataset, FilterParameters.AttributeFilter filter, FeatureLayer sourceFeatureLayer) {
        Dataset.Field field = dataset.getField(filter.field);
        String fieldName = getFilterFieldName(dataset, leftDataset, rightDataset, filter);
        FilterUtilsArcade filterUtils = new FilterUtilsArcade();
        return filterUtils.getWhere(field, fieldName, filter, sourceFeatureLayer.useStandardizedQueries, sourceFeatureLayer.timeInfo, sourceFeatureLayer.dateFieldsTimeReference);
    }

    /**
     * Joins the children's conditions with the joiner FilterUtils picks for this compound and
     * wraps the result in parentheses. Two children joined by AND give "(a AND b)", with each
     * child rendered recursively.
     */
    private static String getWhere(BDSDataset.Joined dataset, SimpleDataset leftDataset, SimpleDataset rightDataset, FilterParameters.CompoundFilter filter, FeatureLayer sourceFeatureLayer) {
        return "(" + filter.filters.stream()
                .map(f -> getWhere(dataset, leftDataset, rightDataset, f, sourceFeatureLayer))
                .collect(FilterUtils.getJoiner(filter)) + ")";
    }

    /**
     * Resolves a joined-dataset field to a prefixed internal column name, in this order: first a
     * rename of the first join entry, then the left dataset's fields, then the right dataset's
     * fields. A field found nowhere throws.
     */
    private static String getFilterFieldName(BDSDataset.Joined dataset, SimpleDataset leftDataset, SimpleDataset rightDataset, FilterParameters.AttributeFilter filter) {
        JoinParameters joinParameters = dataset.getJoinParameters();
        // Only the first join entry's renames are checked; a match means the filter names a
        // renamed right-side field.
        JoinParameters.FieldRename renamed = joinParameters.join.get(0).renameFields.stream()
                .filter(r -> r.outField.equals(filter.field))
                .findFirst()
                .orElse(null);
        // A renamed field maps back to its original right-side field under the "target." prefix.
        if(renamed != null) {
            return String.format("target.%s", ((Dataset.Field.Simple)rightDataset.getField(renamed.field)).getInternalName());
        } else if(leftDataset.hasField(filter.field)) {
            return String.format("join.%s", ((Dataset.Field.Simple)leftDataset.getField(filter.field)).getInternalName());
        } else if(rightDataset.hasField(filter.field)) {
            return String.format("target.%s", ((Dataset.Field.Simple)rightDataset.getField(filter.field)).getInternalName());
        } else {
            throw new RuntimeException("cannot filter: field not from source datasets");
        }
    }
}
