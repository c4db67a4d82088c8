/*
 * Parameters for the "append" tool. Params carries a batch of row values for a named dataset, a
 * moreChunks flag and a date-field handling mode. The connectorId goes to the superclass with the
 * output dataset. No other results are listed as inputs. Unknown JSON properties are ignored, and
 * null properties are left out when serialized.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsertService;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.json.JsonExcludeFromLog;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Jackson builds this exact class under NAME ("append"). Unknown JSON keys are skipped and nulls
 * are not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = AppendParameters.class)
@ToolType(name = AppendParameters.NAME)
public class AppendParameters extends ToolParameters {

    public static final String NAME = "append";

    private final Params params;

    public AppendParameters(@JsonProperty("outDataset") String outDataset,
                            @JsonProperty("connectorId") String connectorId,
                            @JsonProperty("params") Params params) {
        super(outDataset, connectorId);
        this.params = params;
    }

    /**
     * An empty list, because the rows arrive in params instead of coming from earlier results.
     */
    @Override
    public List<String> getInputIds() {
        return Collections.emptyList();
    }

    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "AppendParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    /**
     * Follows the same JSON rules as the outer class.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Params {

        private String dataset;
        private boolean moreChunks;
        private List<List<Object>> dataValues;
        private InsertService.DateFields dateFieldHandling;

        /**
         * The JSON key "values" fills dataValues. A missing or null dateFieldHandling becomes
         * InsertService.DateFields.RETAIN_UNCHANGED, so the getter never returns null.
         */
        public Params(@JsonProperty("values") List<List<Object>> dataValues,
                      @JsonProperty("dataset") String dataset,
                      @JsonProperty("moreChunks") boolean moreChunks,
                      @Nullable @JsonProperty("dateFieldHandling") InsertService.DateFields dateFieldHandling) {
            this.dataset = dataset;
            this.moreChunks = moreChunks;
            this.dataValues = ListUtils.newList(dataValues);
            this.dateFieldHandling = dateFieldHandling != null ? dateFieldHandling : InsertService.DateFields.RETAIN_UNCHANGED;
        }

        public String getDataset() {
            return dataset;
        }

        public boolean isMoreChunks() {
            return moreChunks;
        }

        /**
         * Row values are excluded from logging here, and toString prints "<scrubbed>" in their
         * place.
         */
        @JsonExcludeFromLog
        public List<List<Object>> getDataValues() {
            return ListUtils.newList(dataValues);
        }

        public InsertService.DateFields getDateFieldHandling() {
            return dateFieldHandling;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", moreChunks=" + moreChunks +
                    ", dataValues=<scrubbed>" +
                    ", dateFieldHandling=" + dateFieldHandling +
                    '}';
        }
    }
}
