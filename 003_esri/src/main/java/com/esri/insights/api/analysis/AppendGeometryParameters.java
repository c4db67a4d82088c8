/*
 * Parameters for the "append-geometry" tool, which takes a dataset and a geometry dataset. Params
 * also names a geometry field, the join fields and a normalize flag. validate looks up both
 * datasets through the ResultProvider and requires that every join field exists in each of them.
 * getInputIds lists both dataset ids.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Jackson builds this exact class, registered under NAME ("append-geometry").
 */
@JsonDeserialize(as = AppendGeometryParameters.class)
@ToolType(name = AppendGeometryParameters.NAME)
public class AppendGeometryParameters extends ToolParameters {

    public static final String NAME = "append-geometry";

    /**
     * Public as well as exposed through getParams(), so callers can read it either way.
     */
    public final Params params;

    public AppendGeometryParameters(@JsonProperty("outDataset") String outDataset,
                                    @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    public Params getParams() {
        return params;
    }

    /**
     * The order is main dataset first, then the geometry dataset.
     */
    @Override
    public List<String> getInputIds() {
        return Lists.newArrayList(params.getDataset(), params.getGeometryDataset());
    }

    /**
     * The main dataset is checked fully before the geometry dataset is fetched. The first missing
     * join field throws FIELD_NOT_FOUND with that name. For example, with joinFields ["id"], a
     * main dataset that has "id" and a geometry dataset that lacks it, the error comes from the
     * second loop.
     */
    @Override
    public void validate(ResultProvider resultProvider) {
        Dataset dataset = resultProvider.get(params.getDataset(), Dataset.class);
        params.getJoinFields().forEach(f -> {
            if (!dataset.hasField(f)) {
                throw Errors.FIELD_NOT_FOUND.exception("name", f);
            }
        });
        Dataset appendDataset = resultProvider.get(params.getGeometryDataset(), Dataset.class);
        params.getJoinFields().forEach(f -> {
            if (!appendDataset.hasField(f)) {
                throw Errors.FIELD_NOT_FOUND.exception("name", f);
            }
        });
    }


    @Override
    public String toString() {
        return "AppendGeometryParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    /**
     * joinFields is passed through ListUtils.newList when stored and again when read.
     */
    public static class Params {

        private final String dataset;
        private final String geometryDataset;
        private final String geometryField;
        private final List<String> joinFields;
        /**
         * A primitive, so when "normalize" is absent from the JSON, Jackson leaves it false.
         */
        private final boolean normalize;

        public Params(@JsonProperty("dataset") String dataset,
                      @JsonProperty("geometryDataset") String geometryDataset,
                      @JsonProperty("geometryField") String geometryField,
                      @JsonProperty("joinFields") List<String> joinFields,
                      @JsonProperty("normalize") boolean normalize

        ) {
            this.dataset = dataset;
            this.geometryDataset = geometryDataset;
            this.geometryField = geometryField;
            this.joinFields = ListUtils.newList(joinFields);
            this.normalize = normalize;
        }

        public String getDataset() {
            return dataset;
        }

        public String getGeometryDataset() {
            return geometryDataset;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public List<String> getJoinFields() {
            return ListUtils.newList(joinFields);
        }

        public boolean isNormalize() {
            return normalize;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", geometryDataset='" + geometryDataset + '\'' +
                    ", geometryField='" + geometryField + '\'' +
                    ", joinFields=" + joinFields +
                    ", normalize=" + normalize +
                    '}';
        }
    }
}
