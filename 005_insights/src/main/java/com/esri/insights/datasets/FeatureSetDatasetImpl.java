/*
 * Simple dataset whose features are held in the list passed at construction, so counts and
 * extraction read that list instead of running a query. Every instance gets the same shared empty
 * FeatureLayerQuery. The superclass receives null for flat view entity, required items, usage ids
 * and managed entities. Distinct counts are not supported.
 */
package com.esri.insights.datasets;

import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Implementation of FeatureSetDataset - a Simple Dataset backed by an in-memory list of Features.
 */
class FeatureSetDatasetImpl extends SimpleDatasetImpl implements FeatureSetDataset {

    // shared empty query assigned to every feature set dataset
    private final static FeatureLayerQuery dummy = new FeatureLayerQuery();

    /**
     * Kept as given, not copied; the count and extract methods read it directly, so a null list
     * makes them throw NullPointerException.
     */
    @JsonIgnore
    List<FeatureLayer.Feature> features;

    /**
     * Stays null until setExceededTransferLimit is called.
     */
    @JsonIgnore
    Boolean exceededTransferLimit;

    @SuppressWarnings("unchecked")
    FeatureSetDatasetImpl(@JsonProperty("id") String id,
                          @JsonProperty("name") String name,
                          @JsonProperty("fields") List<Field.Simple> fields,
                          @JsonProperty("entities") Map<String, Entity> entities,
                          @JsonProperty("created") Long created,
                          @JsonProperty("progress") Integer progress,
                          @JsonProperty("error") Error error,
                          @JsonProperty("warnings") List<Warning> warnings,
                          @JsonProperty("state") State state,
                          @JsonProperty("features") List<FeatureLayer.Feature> features,
                          @JacksonInject Workspace workspace) {

        super(id, name, fields, null, entities, created, progress, error, warnings, state, null, null, null, workspace);

        // Gives the dataset a non-null query; the same static instance goes to every feature set
        // dataset, so mutating it through one dataset changes it for all of them.
        setFeatureLayerQuery(dummy);
        this.features = features;
    }

    @Override
    public void setExceededTransferLimit(boolean val) {
        exceededTransferLimit = val;
    }

    /**
     * The geometry field is ignored: every field reports the size of the whole feature list.
     */
    @Override
    public Integer getFeatureCount(String geoField) {
        return getCount();
    }

    @Override
    public Integer getFeatureCount() {
        return getCount();
    }

    private Integer getCount() {
        return features.size();
    }

    @Override
    public List<FeatureLayer.Feature> getFeatures() {
        return features;
    }

    @Override
    public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
        throw new NotImplementedException("not supported for FeatureSet datasets");
    }

    @Override
    public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
        // Options are ignored; every feature in the list is handed over in iterator order.
        return TransferingQueue.fromIterator("extract featureSet iterator", features.iterator());
    }

}
