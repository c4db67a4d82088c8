/*
 * Describes one statistic to compute in a query: its type, the field it reads and the name of the
 * output field, bound to and written as JSON under the same keys. When no output name is given,
 * the getter derives one from type and field, while equals and hashCode compare the stored values
 * as given.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.StatisticType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class OutStatistic {
    private final StatisticType statisticType;
    private final String onStatisticField;
    private final String outStatisticFieldName;

    public OutStatistic(@JsonProperty("statisticType") StatisticType statisticType,
                        @JsonProperty("onStatisticField") String onStatisticField,
                        @JsonProperty("outStatisticFieldName") String outStatisticFieldName) {

        this.statisticType = statisticType;
        this.onStatisticField = onStatisticField;
        this.outStatisticFieldName = outStatisticFieldName;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("statisticType")
    public StatisticType getStatisticType() {
        return statisticType;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("outStatisticFieldName")
    public String getOutStatisticFieldName() {
        // Null and empty names both fall back: for a type that prints as T on field pop the result
        // is T_pop.
        if (StringUtils.isEmpty(outStatisticFieldName)) {
            return getStatisticType().toString() + "_" + getOnStatisticField();
        }
        return outStatisticFieldName;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("onStatisticField")
    public String getOnStatisticField() {
        return onStatisticField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OutStatistic that = (OutStatistic) o;
        // Compares the raw outStatisticFieldName, so an instance with no name and one whose name
        // equals the derived default are not equal.
        return statisticType == that.statisticType &&
                Objects.equals(onStatisticField, that.onStatisticField) &&
                Objects.equals(outStatisticFieldName, that.outStatisticFieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statisticType, onStatisticField, outStatisticFieldName);
    }
}
