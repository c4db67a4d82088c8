/*
 * Serves a dataset whose records live behind a feature layer service, and answers count and
 * extract requests by calling that service. Each count builds a new FeatureLayerClient from the
 * URL in the inherited feature layer query, resolved through the injected ServiceUrlProvider.
 * Extraction is handed to SimpleExtract together with the same provider. Service definitions are
 * rejected with NotImplementedException.
 */
package com.esri.insights.datasets;

import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.SimpleExtract;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A class representing a BDS dataset
 */
class BDSDatasetImpl extends SimpleDatasetImpl implements BDSDataset.Simple {

    /**
     * Shared message for both service-definition methods, which always throw.
     */
    private static final String NOT_SUPPORTED = "not supported for bds datasets";

    /**
     * FeatureLayer Service URL provider
     */
    final private ServiceUrlProvider serviceUrlProvider;

    BDSDatasetImpl(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("fields") List<Field.Simple> fields,
                   @JsonProperty("entities") Map<String, Entity> entities,
                   @JsonProperty("created") Long created,
                   @JsonProperty("progress") Integer progress,
                   @JsonProperty("error") Error error,
                   @JsonProperty("warnings") List<Warning> warnings,
                   @JsonProperty("state") State state,
                   @JacksonInject Workspace workspace,
                   @JacksonInject ServiceUrlProvider serviceUrlProvider) {
        // A dataset read without a "state" property is treated as LIVE; the nulls fill superclass
        // slots this type does not use.
        super(id, name, fields, null, entities, created, progress, error, warnings, state == null ? State.LIVE : state, null, null, null, workspace);
        this.serviceUrlProvider = serviceUrlProvider;
    }

    @Override
    public void addField(Field.Simple field) {
        // Each OID field added calls setKeyField before being stored, so with several OID fields
        // the key name passed last is the last one added.
        if (field.getType() == esriFieldType.esriFieldTypeOID) {
            setKeyField(field.getName());
        }
        super.addField(field);
    }

    public Type getType() {
        return Type.BDS;
    }

    @Override
    @JsonIgnore
    public String getServiceDefinition() {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    public void setServiceDefinition(String serviceDefinition) {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    public Integer getFeatureCount(String geoField) {
        // The geometry field is ignored; both overloads return the same whole-layer count.
        return getCount();
    }

    @Override
    public Integer getFeatureCount() {
        return getCount();
    }

    /**
     * Method to count records
     * @return number of records
     */
    private Integer getCount() {
        FeatureLayerQuery query = getFeatureLayerQuery();
        // A fresh client per call; the query's url is relative and must go through the provider to
        // become a full service URL.
        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
        // Only the query's where clause and time filter narrow the count; the third argument is
        // passed as null.
        return featureLayerClient.getCountFeatures(query.where, query.time, null);
    }

    @Override
    public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
        return SimpleExtract.extract(this, serviceUrlProvider, options);
    }

    @Override
    public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
        FeatureLayerQuery query = getFeatureLayerQuery();
        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
        // Asks the service for its capabilities on every call; when count-distinct is unsupported
        // the result is empty rather than an exception, so callers must handle the absent value.
        if (featureLayerClient.getInfo().supportsCountDistinct) {
            // For example ["state","city"] becomes "state,city", and a null list counts distinct
            // over all fields with "*".
            query.outFields = distinctOn != null ? distinctOn.stream().collect(Collectors.joining(",")) : "*";
            return Optional.of(featureLayerClient.getDistinctCountFeatures(query));
        }
        return Optional.empty();
    }
}
