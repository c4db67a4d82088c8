/*
 * Holds a dataset result registered under the result type "ads". Jackson builds it from JSON
 * through the annotated constructor and writes it back through the annotated getters. The
 * relational catalog service string is exposed three ways: as the connector id that Result
 * requires, under "sourceCatalog", and under "relationalCatalogService". Serialized output
 * therefore carries it under both keys. Collections pass through ListUtils on the way in and on
 * the way out. Null properties are left out of output because of NON_NULL.
 */
package com.esri.insights.ads;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is reference for AdsResultTypeProvider
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = AdsDataset.class)
@ResultType(name = "ads")
@JsonTypeName("ads")
public class AdsDataset implements Result {
    public static final String OID = "esri_oid";

    /**
     * Dataset name, read from and written to "name".
     */
    private final String name;
    /**
     * The analytic view behind this dataset, bound to the JSON key "analyticDataset" rather than
     * to the field's own name.
     */
    private final AdsView adsView;
    private final String relationalCatalogService;
    /**
     * Legacy entities keyed by name; both the constructor and getEntities pass the map through
     * ListUtils.newMap.
     */
    private final Map<String, LegacyEntity> entities;
    private final List<DatasetField> fields;
    private final State state;
    private final Long created;
    private final Collection<RequiredItem> requiredItems;

    /**
     * Unknown keys are ignored by the class annotation. When output written by this class is read
     * again, its "sourceCatalog" key is dropped, and the catalog value is restored from
     * "relationalCatalogService" alone.
     */
    public AdsDataset(@JsonProperty("name") String name,
                      @JsonProperty("analyticDataset") AdsView adsView,
                      @JsonProperty("relationalCatalogService") String relationalCatalogService,
                      @JsonProperty("entities") Map<String, LegacyEntity> entities,
                      @JsonProperty("fields") List<DatasetField> fields,
                      @JsonProperty("state") State state,
                      @JsonProperty("created") Long created,
                      @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems) {
        this.name = name;
        this.adsView = adsView;
        this.relationalCatalogService = relationalCatalogService;
        this.entities = ListUtils.newMap(entities);
        this.fields = ListUtils.newList(fields);
        this.state = state;
        this.created = created;
        this.requiredItems = ListUtils.newList(requiredItems);
    }


    /**
     * The connector id of this result is the relational catalog service, the same value that
     * getSourceCatalog and getRelationalCatalogService return.
     */
    @Override
    public String getConnectorId() {
        return relationalCatalogService;
    }

    @JsonProperty("sourceCatalog")
    public String getSourceCatalog() {
        return relationalCatalogService;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("relationalCatalogService")
    public String getRelationalCatalogService() {
        return relationalCatalogService;
    }

    @JsonProperty("analyticDataset")
    public AdsView getAnalyticDataset() {
        return adsView;
    }

    @JsonProperty("entities")
    public Map<String, LegacyEntity> getEntities() {
        return ListUtils.newMap(entities);
    }

    @JsonProperty("fields")
    public List<DatasetField> getFields() {
        return ListUtils.newList(fields);
    }

    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("created")
    public Long getCreated() {
        return created;
    }

    @JsonProperty("requiredItems")
    public Collection<AdsDataset.RequiredItem> getRequiredItems() {
        // The stored requiredItems is built with ListUtils.newList, so the collection read from
        // JSON is held and returned as a list.
        return ListUtils.newList(requiredItems);
    }

    /**
     * Pairs an item id with a feature layer URL, read from each entry of "requiredItems"; it has
     * no setters, so both values are fixed once constructed.
     */
    public static final class RequiredItem {

        private final String id;
        private final String featureLayerUrl;

        public RequiredItem(@JsonProperty("id") String id, @JsonProperty("featureLayerUrl") String featureLayerUrl) {
            this.id = id;
            this.featureLayerUrl = featureLayerUrl;
        }

        @JsonProperty("id")
        public String getId() {
            return id;
        }

        @JsonProperty("featureLayerUrl")
        public String getFeatureLayerUrl() {
            return featureLayerUrl;
        }
    }
}
