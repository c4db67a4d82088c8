/*
 * Parameters for the "aggregate" tool: one input dataset id, the statistics to compute, the
 * groupBy fields and the outFields. validate looks up the input Dataset through the ResultProvider
 * and runs a fixed series of checks from AggregateParametersInputValidation. The first check that
 * fails throws an INVALID_PARAMETER error. Params holds the request lists and passes each one
 * through ListUtils.newList both when storing and when returning it.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * Jackson builds this exact class, and the tool is registered under NAME ("aggregate").
 */
@JsonDeserialize(as = AggregateParameters.class)
@ToolType(name = AggregateParameters.NAME)
public class AggregateParameters extends ToolParameters {

    public static final String NAME = "aggregate";

    private final Params params;

    public AggregateParameters(@JsonProperty("outDataset") String outDataset,
                               @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    /**
     * The only input is the dataset named in params, so params must be non-null here.
     */
    @Override
    public List<String> getInputIds() {
        return Collections.singletonList(params.getDataset());
    }

    public Params getParams() {
        return params;
    }

    /**
     * Order matters. The unknown-field checks on statistics, groupBy and outFields run before
     * checkForGroupByOnGeometricField, which calls getField(s).getType() on each groupBy name and
     * so relies on those names existing. A statistic with a null field passes only when its type
     * is COUNT. At most one SPATIAL_EXTENT statistic is accepted.
     */
    @Override
    public void validate(ResultProvider resultProvider) {

        // validate parameters
        Dataset dataset = resultProvider.get(params.dataset, Dataset.class);

        AggregateParametersInputValidation.checkForUnknownFieldsInStatistics(dataset, params.statistics);
        AggregateParametersInputValidation.checkForUnknownFields(dataset, params.groupBy, "groupBy");
        AggregateParametersInputValidation.checkForUnknownFields(dataset, params.outFields, "outFields");
        AggregateParametersInputValidation.checkForOutFieldsSpecifiedWithNoGroupBy(params.groupBy, params.outFields);
        AggregateParametersInputValidation.checkForNoStatisticsAndNoGroupBy(params.groupBy, params.statistics);
        AggregateParametersInputValidation.checkForGroupByOnGeometricField(dataset, params.groupBy);
        AggregateParametersInputValidation.validateStatisticOperations(dataset, params.statistics);
        AggregateParametersInputValidation.validateAtMostOneSpatialExtent(params.statistics);
    }

    @Override
    public String toString() {
        return "AggregateParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    /**
     * The request body under "params". groupBy and statistics may not both be empty, and outFields
     * need a non-empty groupBy.
     */
    public static class Params {
        private final String dataset;
        private final List<Statistic> statistics;
        private final List<String> groupBy;
        private final List<String> outFields;

        public Params(@JsonProperty("dataset") String dataset,
                      @JsonProperty("statistics") List<Statistic> statistics,
                      @JsonProperty("groupBy") List<String> groupBy,
                      @JsonProperty("outFields") List<String> outFields) {
            this.dataset = dataset;
            this.statistics = ListUtils.newList(statistics);
            this.groupBy = ListUtils.newList(groupBy);
            this.outFields = ListUtils.newList(outFields);
        }

        public String getDataset() {
            return dataset;
        }

        public List<Statistic> getStatistics() {
            return ListUtils.newList(statistics);
        }

        public List<String> getGroupBy() {
            return ListUtils.newList(groupBy);
        }

        public List<String> getOutFields() {
            return ListUtils.newList(outFields);
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", statistics=" + statistics +
                    ", groupBy=" + groupBy +
                    ", outFields=" + outFields +
                    '}';
        }
    }
}
