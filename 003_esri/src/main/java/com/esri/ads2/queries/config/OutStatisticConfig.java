/*
 * Builds a grouped statistics query. groupFields resolves the requested group-by names against the
 * view, and the same list feeds both the leading columns and the GROUP BY, so every grouped value
 * is also selected. Each out statistic is computed by the dialect function for its statistic type.
 * Conditions, limit and offset come from FeatureLayerQueryConfig.
 */
package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Statistics over the matching features, grouped by the group-by fields: one row per group with
 * the group values and each statistic under its out name.
 */
public class OutStatisticConfig extends FeatureLayerQueryConfig {

    public OutStatisticConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        super(dialect, featureLayer, parameters);
    }

    private List<IField> groupFields() {
        List<IField> fields = new ArrayList<>();
        // Names the view does not have are skipped. A null list gives no grouping, so the
        // statistics are taken over all matching features as one row.
        if (parameters.getGroupByForStatistics() != null) {
            for (String name : parameters.getGroupByForStatistics()) {
                IField field = ViewUtil.getFieldByName(view, name);
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        for (IField field : groupFields()) {
            columns.add(as(column.apply(field), field.getName()));
        }
        for (IOutStatistic statistic : parameters.getOutStatistics()) {
            // The statistic type is the key into the dialect's functions. For example, a type that
            // maps to a sum, on field pop with out name total, becomes that function applied to
            // the pop reference, AS total.
            SQLPart value = dialect.getFunction(statistic.getStatisticType()).translate(column.apply(statistic.getOnStatisticField()));
            columns.add(as(value, statistic.getOutStatisticFieldName()));
        }
        return columns;
    }

    @Override
    public List<SQLPart> groupBys(Function<IField, SQLPart> column) {
        List<SQLPart> groupBys = new ArrayList<>();
        for (IField field : groupFields()) {
            groupBys.add(column.apply(field));
        }
        return groupBys;
    }

    /**
     * Only the requested order: there is no object id to page by.
     */
    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        // Checked before delegating, so the superclass never falls back to object id order for a
        // paged request.
        if (parameters.getOrderByFields() == null || parameters.getOrderByFields().isEmpty()) {
            return new ArrayList<>();
        }
        return super.orderBys(column);
    }
}
