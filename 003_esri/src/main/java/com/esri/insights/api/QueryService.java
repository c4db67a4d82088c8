/*
 * Defines the contract for reading a dataset: paged feature-set queries in JSON or PBF, streaming
 * rows to a consumer, and counting records. The convenience defaults choose a format or pass null
 * for the optional arguments, then cast the general QueryResult to the expected type.
 */
package com.esri.insights.api;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.FeatureSetPBF;
import com.esri.insights.api.featurelayer.OrderBy;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import javax.annotation.Nullable;

public interface QueryService<D extends Dataset<? extends Field>> {

    default FeatureSet query(D dataset, List<String> outFields, List<OrderBy> orderByFields, @Nullable Integer resultOffset, @Nullable Integer resultRecordCount, CancellationService cancellationService) {
        // The cast assumes the implementation returns a FeatureSet for the JSON format; anything
        // else throws ClassCastException.
        return (FeatureSet) this.query(dataset, outFields, orderByFields, resultOffset, resultRecordCount, QueryService.FeatureSetFormat.JSON, cancellationService);
    }

    QueryResult query(D dataset, List<String> outFields, @Nullable List<OrderBy> orderByFields, @Nullable Integer resultOffset, @Nullable Integer resultRecordCount, FeatureSetFormat format, CancellationService cancellationService);//NOSONAR

    default FeatureSetPBF queryPBF(D dataset, List<String> outFields, List<OrderBy> orderByFields, @Nullable Integer resultOffset, @Nullable Integer resultRecordCount, CancellationService cancellationService) {
        // The cast likewise assumes a FeatureSetPBF is returned for the PBF format.
        return (FeatureSetPBF) this.query(dataset, outFields, orderByFields, resultOffset, resultRecordCount, QueryService.FeatureSetFormat.PBF, cancellationService);
    }

    default void queryStream(final D dataset, final List<String> fields, final Consumer<Object[]> rowConsumer, final CancellationService cancellationService) {
        // Streams with no where condition, no target spatial references, Java geometry objects,
        // and no record cap or limit.
        this.queryStream(dataset, fields, null, null, rowConsumer, GeometryFormat.JAVA_GEOMETRY, null, null, cancellationService);
    }

    void queryStream(D dataset, List<String> fields, FilterParams.Condition where, Map<String, SpatialReference> targetSRs, Consumer<Object[]> rowConsumer, GeometryFormat geometryFormat, @Nullable MaxRecords maxRecords, @Nullable Limit limit, CancellationService cancellationService);//NOSONAR

    long getNumberOfRecords(D dataset, EntityType<? extends Field> entityType, CancellationService cancellationService);

    enum GeometryFormat {
        JAVA_GEOMETRY, WKB
    }

    enum FeatureSetFormat {
        JSON, PBF
    }

    /**
     * Pairs a record cap with a function that builds the InsightsException from a count. The
     * getters are excluded from Jackson output.
     */
    class MaxRecords {
        private final long count;
        private final LongFunction<InsightsException> exceptionProvider;

        public MaxRecords(long count, LongFunction<InsightsException> exceptionProvider) {
            this.count = count;
            this.exceptionProvider = exceptionProvider;
        }

        @JsonIgnore
        public long getCount() {
            return count;
        }

        @JsonIgnore
        public LongFunction<InsightsException> getExceptionProvider() {
            return exceptionProvider;
        }
    }

    /**
     * A row count paired with an optional starting offset; the offset may be null.
     */
    class Limit {
        private final int count;
        private final Integer offset;

        public Limit(int count, @Nullable Integer offset) {
            this.count = count;
            this.offset = offset;
        }

        @JsonIgnore
        public int getCount() {
            return count;
        }

        @JsonIgnore
        public @Nullable Integer getOffset() {
            return offset;
        }
    }

    /**
     * An unchecked exception that carries no message and no cause.
     */
    class LimitReachedException extends RuntimeException {
    }
}
