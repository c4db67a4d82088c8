/*
 * Holds the snapshot tool's parameters: an input dataset and a list of queries. Each query has
 * output fields, a geometry and a distinct-values flag. The Query constructor splits the
 * comma-separated outFields text into trimmed names. The outer constructor requires that all
 * queries share the same distinct-values setting and stores it once as isReturnDistinctValues.
 */
package com.esri.insights.api.analysis;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@ToolType(name = SnapshotParameters.NAME)
@JsonDeserialize(as = SnapshotParameters.class)
public class SnapshotParameters extends ToolParameters {

    public static final String NAME = "snapshot";

    private final String inDataset;
    private final List<Query> queries;
    private final boolean isReturnDistinctValues;

    public SnapshotParameters(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("inDataset") String inDataset,
            @JsonProperty("queries") Collection<Query> queries) {
        super(outDataset);
        this.inDataset = inDataset;
        this.queries = ListUtils.newList(queries);

        // The first query's flag sets the expected value, and any later query that differs throws:
        // [true, true] gives true, [true, false] throws at the second query, and no queries at all
        // leaves false.
        boolean first=false;
        for (int i = 0; i < this.queries.size(); i++) {
            final boolean value = this.queries.get(i).isReturnDistinctValues();
            if (i == 0) {
                first = value;
            } else if (value != first) {
                throw InsightsException.invalidParameters("Either none or all queries have to have returnDistinctValues=true");
            }
        }
        isReturnDistinctValues = first;
    }

    @Override
    public List<String> getInputIds() {
        return Lists.newArrayList(inDataset);
    }

    public String getInDataset() {
        return this.inDataset;
    }

    public List<Query> getQueries() {
        // Returns a copy, so callers cannot change the stored query list.
        return new ArrayList<>(queries);
    }

    public boolean isReturnDistinctValues() {
        return this.isReturnDistinctValues;
    }

    public static class Query {
        private final List<String> outFields;
        private final MapGeometry mapGeometry;
        private final boolean returnDistinctValues;

        public Query(
                @JsonProperty("outFields") String rawOutFields,
                @JsonProperty("geometry") MapGeometry geometry,
                @JsonProperty("returnDistinctValues") Boolean returnDistinctValues
        ) {
            // outFields is required; a missing value throws NullPointerException before splitting.
            Objects.requireNonNull(rawOutFields);
            // The raw text is split on commas and each piece trimmed: "a, b ,c" becomes ["a", "b",
            // "c"].
            this.outFields = Arrays.stream(rawOutFields.split(",")).map(String::trim).collect(Collectors.toList());
            this.mapGeometry = geometry;
            // A missing or null flag counts as false.
            this.returnDistinctValues = returnDistinctValues != null ? returnDistinctValues : false;
        }

        @JsonProperty("outFields")
        public List<String> getOutFields() {
            return new ArrayList<>(this.outFields);
        }

        /**
         * Read from the JSON property geometry but written as mapGeometry.
         */
        @JsonProperty("mapGeometry")
        public MapGeometry getMapGeometry() {
            return this.mapGeometry;
        }

        @JsonProperty("returnDistinctValues")
        public boolean isReturnDistinctValues() {
            return this.returnDistinctValues;
        }

        @Override
        public String toString() {
            return "Query{" +
                    "outFields=" + outFields +
                    ", mapGeometry=<scrubbed>" +
                    ", returnDistinctValues=" + returnDistinctValues +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "SnapshotParameters{" +
                "inDataset='" + inDataset + '\'' +
                ", queries=" + queries +
                ", isReturnDistinctValues=" + isReturnDistinctValues +
                "} " + super.toString();
    }
}
