/*
 * Changes aggregation so that each string-typed group-by field is replaced in the result by two
 * calculated fields built by ADSCalcUtils, and rows get no unique id fields when there is no
 * geometry. Statistics, out fields and geometry handling are inherited unchanged.
 */
package com.esri.insights.tools.aggregate;

import com.esri.ads.dialect.esriFieldType;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.calculatefield.ADSCalcUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AggregateToolADSFuzzy extends AggregateToolADS {

    public AggregateToolADSFuzzy(AggregateParameters parameters, Context context, ADSDataset dataset) {
        super(parameters, context, dataset);
    }

    /**
     * Column order is statistics first, then the two calculated fields for each string group-by
     * parameter, then the remaining group-by and out-field columns. Unlike the parent, statistics
     * are not filtered against group-by names.
     */
    @Override
    protected List<AnalyticDataset.Field> initResultFields(
            AnalyticDataset ads, List<AnalyticDataset.Field> groupByFields)
    {
        List<AnalyticDataset.Field> resultFields = new ArrayList<>();
        List<AnalyticDataset.Field> groupByFieldsClone = new ArrayList<>(groupByFields);
        resultFields.addAll(statistics);

        List<String> candidates = params.groupBy.stream().collect(Collectors.toList());
        for(String fieldName : candidates) {
            AnalyticDataset.Field field = ads.getField(fieldName);
            String fieldCatalogId = ADSCalcUtils.fieldToCalcId(field);
            if (esriFieldType.esriFieldTypeString.name().equals(ADSConfigManager.getFieldType(field))) {
                AnalyticDataset.CalculatedField trimLowerField =
                        ADSCalcUtils.applyCaseInsensitveField(fieldCatalogId, fieldName, ads);
                // Only the copy loses the plain column; groupByFields itself is left unchanged.
                groupByFieldsClone.removeIf(f -> f.name.equals(fieldName));
                AnalyticDataset.CalculatedField maxCategoryField =
                        ADSCalcUtils.applyMaxGroupByField(fieldCatalogId, fieldName, ads);
                resultFields.add(trimLowerField);
                resultFields.add(maxCategoryField);
            }
        }
        resultFields.addAll(groupByFieldsClone);
        return resultFields;
    }

    /**
     * Without geometry this returns an empty list instead of the group-by names the parent uses.
     */
    @Override
    protected List<String> getUniqueIdFields(
            AnalyticDataset ads, List<AnalyticDataset.Field> groupByFields)
    {
        return ads.geometryField == null
                ? Collections.emptyList()
                : ADSConfigManager.getLocDefKeyFields(
                ads.geometryField.keyFields, ads.fields, ads.geometryField.entityName);
    }
}
