/*
 * Holds the mean-center tool's parameters: an input dataset, its geometry field, optional weight
 * and group fields, statistics, and the names of the output x, y and geometry fields. The Params
 * constructor runs during JSON binding. It rejects a missing geometry field and fills in default
 * output names, so getters return non-null output names. validate only confirms that the geometry
 * field exists in the input dataset.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

@ToolType(name = MeanCenterParameters.NAME)
@JsonDeserialize(as = MeanCenterParameters.class)
public class MeanCenterParameters extends ToolParameters {
    public static final String NAME = "mean-center";

    /**
     * Public as well as exposed through getParams, so callers may read it either way.
     */
    public final Params params;

    public MeanCenterParameters(
            @JsonProperty("outDataset")
                    String outDataset,
            @JsonProperty("params")
                    Params params) {
        super(outDataset);
        this.params = params;
    }

    public Params getParams() {
        return params;
    }

    @Override
    public List<String> getInputIds() {
        // The single input is the dataset named in params.
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        // The enclosing class may read the nested class's private field directly; this is the same
        // value getDataset() returns.
        Dataset dataset = resultProvider.get(params.dataset, Dataset.class);
        // Only the geometry field is checked against the dataset. The weight and group fields are
        // not checked here. A failure throws a plain IllegalArgumentException rather than an
        // Errors-based exception.
        if (!dataset.hasField(params.getGeometryField())) {
            throw new IllegalArgumentException("MeanCenterParameters geometry.");
        }
    }

    @Override
    public String toString() {
        return "MeanCenterParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {
        private final String dataset;
        private final String geometryField;
        private final String outXField;
        private final String outYField;
        private final String outGeomField;
        private final String weightField;
        private final String groupField;
        private final Collection<Statistic> statistics;

        public Params(
                @JsonProperty("dataset") String dataset,
                @JsonProperty("geometryField") String geometryField,
                @Nullable @JsonProperty("outXField") String outXField,
                @Nullable @JsonProperty("outYField") String outYField,
                @Nullable @JsonProperty("outGeomField") String outGeomField,
                @Nullable @JsonProperty("weightField") String weightField,
                @Nullable @JsonProperty("groupField") String groupField,
                @Nullable @JsonProperty("statistics") Collection<Statistic> statistics
        ) {
            this.dataset = dataset;
            // A missing geometryField fails at construction, and so during deserialization, with a
            // NullPointerException carrying "no geometryField".
            this.geometryField = Objects.requireNonNull(geometryField, "no geometryField");
            // Omitted output names fall back to defaults: {"dataset":"d","geometryField":"g"}
            // gives outXField "x", outYField "y" and outGeomField "shape".
            this.outXField = Objects.requireNonNullElse(outXField, "x");
            this.outYField = Objects.requireNonNullElse(outYField, "y");
            this.outGeomField = Objects.requireNonNullElse(outGeomField, "shape");
            // Weight and group stay null when absent, matching the @Nullable getters.
            this.weightField = weightField;
            this.groupField = groupField;
            this.statistics = ListUtils.newList(statistics);
        }

        public String getDataset() {
            return dataset;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public String getOutXField() {
            return outXField;
        }

        public String getOutYField() {
            return outYField;
        }

        public String getOutGeomField() {
            return outGeomField;
        }

        public @Nullable String getWeightField() {
            return weightField;
        }

        public @Nullable String getGroupField() {
            return groupField;
        }

        public Collection<Statistic> getStatistics() {
            return ListUtils.newList(statistics);
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", geometryField='" + geometryField + '\'' +
                    ", outXField='" + outXField + '\'' +
                    ", outYField='" + outYField + '\'' +
                    ", outGeomField='" + outGeomField + '\'' +
                    ", weightField='" + weightField + '\'' +
                    ", groupField='" + groupField + '\'' +
                    ", statistics=" + statistics +
                    '}';
        }
    }
}
