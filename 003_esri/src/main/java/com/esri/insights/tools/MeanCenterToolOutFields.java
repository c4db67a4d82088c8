/*
 * Holds a point-output field set: x, y and point fields, plus an optional group field and optional
 * statistics fields. It exposes them as one ordered list and derives the key fields from whether a
 * group field is present.
 */
package com.esri.insights.tools;

import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class MeanCenterToolOutFields<F extends AdvancedField> {
    
    private final F xfield;
    private final F yfield;
    private final F groupField;
    private final F pointField;
    private final List<F> statisticsFields;
    private List<F> fields;

    public MeanCenterToolOutFields(F xfield, F yfield, F pointField, @Nullable F groupField, @Nullable List<F> statisticsFields) {
        this.xfield = xfield;
        this.yfield = yfield;
        this.pointField = pointField;
        this.groupField = groupField;
        this.statisticsFields = ListUtils.newList(statisticsFields);

        // Order is x, y, point, then statistics, then group, so the group field is always last
        // when present.
        fields = new ArrayList<>();
        fields.add(xfield);
        fields.add(yfield);
        fields.add(pointField);
        // A null statistics list adds nothing, and a null group field is skipped, so the list
        // never holds nulls from these.
        if (statisticsFields != null) {
            fields.addAll(statisticsFields);
        }
        if (groupField != null) {
            fields.add(groupField);
        }

    }

    public List<F> getAllFields() {
        return ListUtils.newList(fields);
    }
    
    /**
     * With a group field, rows are keyed by its name alone; without one, by the x and y names
     * together.
     */
    public List<String> getKeyFieldNames() {
        if (groupField != null) {
            return List.of(groupField.getName());
        } else {
            return List.of(xfield.getName(), yfield.getName());
        }
    }

    public F getXfield() {
        return xfield;
    }

    public F getYfield() {
        return yfield;
    }

    public F getPointField() {
        return pointField;
    }

    @Nullable
    public F getGroupField() {
        return groupField;
    }

    public List<F> getStatisticsFields() {
        return ListUtils.newList(statisticsFields);
    }
}
