package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.queries.util.FieldOptimizer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A query on a feature layer: besides the view's conditions it applies the layer's time filter,
 * and it returns no more than the layer's maximum record count.
 */
public class FeatureLayerQueryConfig extends ViewQueryConfig {

    protected final IFeatureLayer featureLayer;

    public FeatureLayerQueryConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        super(dialect, featureLayer.getView(), parameters);
        this.featureLayer = featureLayer;
    }

    @Override
    public Set<IField> requiredFields() {
        return FieldOptimizer.minimalFields(featureLayer, parameters);
    }

    @Override
    public Set<ICondition> conditions() {
        Set<ICondition> conditions = super.conditions();
        ICondition time = timeCondition();
        if (time != null) {
            conditions.add(time);
        }
        return conditions;
    }

    /**
     * Features whose time overlaps the requested instant or interval: they start no later than its
     * end and end no earlier than its start. A layer without an end field has instants only; an
     * open end of the request sets no bound.
     */
    protected ICondition timeCondition() {
        ITimeInfo timeInfo = featureLayer.getTimeInfo();
        List<Timestamp> time = parameters.getTimeFilter();
        if (timeInfo == null || CollectionUtils.isEmpty(time) || timeInfo.getStartTimeField() == null) {
            return null;
        }
        Timestamp from = time.get(0);
        Timestamp to = time.size() > 1 ? time.get(1) : from;
        IField start = timeInfo.getStartTimeField();
        IField end = timeInfo.getEndTimeField() != null ? timeInfo.getEndTimeField() : start;
        List<ICondition> bounds = new ArrayList<>();
        if (to != null) {
            bounds.add(new Condition(ConditionOperators.LTE, start, new Literal(to)));
        }
        if (from != null) {
            bounds.add(new Condition(ConditionOperators.GTE, end, new Literal(from)));
        }
        return Condition.conjunction(new ArrayList<>(bounds));
    }

    /**
     * The requested record count, capped by the layer's maximum record count.
     */
    @Override
    public Integer limit() {
        Integer requested = parameters.getResultRecordCount();
        Integer max = featureLayer.getMaxRecordCount();
        if (requested == null) {
            return max;
        }
        return max == null ? requested : Math.min(requested, max);
    }
}
