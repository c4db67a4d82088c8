/*
 * A dataset backed by a remote feature service. Its query settings are read from the single entity
 * that SimpleDatasetImpl keeps, and counts are answered by a FeatureLayerClient built on the URL
 * that the injected ServiceUrlProvider makes from that query. Construction sets a missing state to
 * LIVE and passes null for flat view entity, required items, usage ids and managed entities.
 * Reading or writing the service definition throws. Extraction is handed to SimpleExtract with the
 * same URL provider.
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

import org.apache.commons.lang3.NotImplementedException;

class RemoteDatasetImpl extends SimpleDatasetImpl implements RemoteDataset {

    /**
     * Injected by Jackson at deserialization; every count and extraction uses it to turn the
     * stored query's url into a full service URL.
     */
    private ServiceUrlProvider serviceUrlProvider;

    RemoteDatasetImpl(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("fields") List<Field.Simple> fields,
            @JsonProperty("entities") Map<String, Entity> entities,
            @JsonProperty("created") Long created,
            @JsonProperty("progress") Integer progress,
            @JsonProperty("error") Error error,
            @JsonProperty("warnings") List<Warning> warnings,
            @JsonProperty("state") State state,
            @JacksonInject ServiceUrlProvider serviceUrlProvider,
            @JacksonInject Workspace workspace) {
        super(id, name, fields, null, entities, created, progress, error, warnings, state != null ? state : State.LIVE, null, null, null, workspace);
        this.serviceUrlProvider = serviceUrlProvider;
    }


    @Override
    public void addField(Field.Simple field) {
        // An object-id field is recorded as the key field before it is stored, so hasKeyField
        // becomes true with the first OID field; a later OID field replaces the earlier key name.
        if (field.getType() == esriFieldType.esriFieldTypeOID) {
            setKeyField(field.getName());
        }
        super.addField(field);
    }

    @Override
    public Type getType() {
        return Type.REMOTE;
    }

    @Override
    @JsonIgnore
    public String getServiceDefinition() {
        throw new NotImplementedException("not supported for remote datasets");
    }

    @Override
    public void setServiceDefinition(String serviceDefinition) {
        throw new NotImplementedException("not supported for remote datasets");
    }

    /**
     * The geoField argument is not used; both overloads return the same total count.
     */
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
        return SimpleExtract.extract(this, serviceUrlProvider, options);
    }

    private Integer getCount() {
        // A new client is built on each call from the entity's current query, and only its where
        // and time filters are sent, with null as the third argument.
        FeatureLayerQuery query = getFeatureLayerQuery();
        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
        return featureLayerClient.getCountFeatures(query.where, query.time, null);
    }

    /**
     * Returns the number of distinct features for given group by fields.
     * If remote service doesn't support it, empty Optional is returned
     */
    @Override
    public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
        FeatureLayerQuery query = getFeatureLayerQuery();
        FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
        // When the service reports no distinct-count support, no query is attempted and empty is
        // returned.
        if (featureLayerClient.getInfo().supportsCountDistinct) {
            // The query is the object stored on the entity, not a copy made here, so distinctOn is
            // swapped in only for this request and the old group-by list is restored in finally,
            // even if the request throws; without that the stored query would keep distinctOn.
            List<String> previousGroupBy = query.groupByFieldsForStatistics;
            query.groupByFieldsForStatistics = distinctOn;
            try {
                return Optional.of(featureLayerClient.getDistinctCountFeatures(query));
            } finally {
                query.groupByFieldsForStatistics = previousGroupBy;
            }
        }
        return Optional.empty();
    }

}
