/*
 * Queryable dataset of simple fields that holds metadata such as fields, entities, state and
 * progress but no data. Every count, distinct count and extract call throws. It passes null to the
 * superclass for required items, usage ids and managed entities.
 */
package com.esri.insights.datasets;

import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

@SuppressWarnings("Duplicates")
class PlaceholderDatasetImpl extends QueryableDatasetImpl<Dataset.Field.Simple> {

    PlaceholderDatasetImpl(@JsonProperty("id") String id,
                           @JsonProperty("name") String name,
                           @JsonProperty("fields") List fields,
                           @JsonProperty("flatViewEntity") String flatViewEntity,
                           @JsonProperty("entities") Map<String, Entity> entities,
                           @JsonProperty("created") Long created,
                           @JsonProperty("progress") Integer progress,
                           @JsonProperty("error") Error error,
                           @JsonProperty("warnings") List warnings,
                           @JsonProperty("state") State state,
                           @JacksonInject Workspace workspace) {
        super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state, null, null, null, workspace);
    }

    @Override
    public Integer getFeatureCount(String geoField) {
        return getCount();
    }

    @Override
    public Integer getFeatureCount() {
        return getCount();
    }

    @Override
    public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
        // The commons-lang3 NotImplementedException extends UnsupportedOperationException, so a
        // caller that catches UnsupportedOperationException handles this and the count failures
        // alike.
        throw new NotImplementedException("not supported for empty datasets");
    }

    /**
     * Both feature-count overloads route here, so either one throws whatever geometry field is
     * given.
     */
    private static Integer getCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
        throw new UnsupportedOperationException();
    }
}
