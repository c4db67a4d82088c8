/*
 * Holds a stored analytic dataset result: its name, the view definition read from the
 * "analyticDataset" property, the catalog service id, legacy entities, dataset fields, analysis
 * state, creation time and the items it depends on. Jackson builds it through the annotated
 * constructor, ignores unknown properties and leaves out null properties when writing. The
 * ResultType and JsonTypeName annotations register it under the "ads" type name, and
 * AdsResultTypeProvider lists it next to the join variant. Collection properties pass through
 * ListUtils both in the constructor and in their getters.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = AdsDataset.class)
@ResultType(name = "ads")
@JsonTypeName("ads")
public class AdsDataset implements Result {
    /**
     * Column name constant for callers; nothing in this class reads it.
     */
    public final static String OID = "esri_oid";
    private final String name;
    private final AdsView adsView;
    private final String relationalCatalogService;
    private final Map<String, LegacyEntity> entities;
    private final List<DatasetField> fields;
    private final State state;
    private final Long created;
    private final Collection<RequiredItem> requiredItems;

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
     * The Result connector id is the relational catalog service id, so getSourceCatalog and
     * getRelationalCatalogService return this same value.
     */
    @Override
    public String getConnectorId() {
        return relationalCatalogService;
    }

    public String getSourceCatalog() {
        return relationalCatalogService;
    }

    public String getName() {
        return name;
    }

    public String getRelationalCatalogService() {
        return relationalCatalogService;
    }

    /**
     * The getter name matches the JSON property "analyticDataset", so writing puts the view back
     * under the key it was read from.
     */
    public AdsView getAnalyticDataset() {
        return adsView;
    }

    public Map<String, LegacyEntity> getEntities() {
        return ListUtils.newMap(entities);
    }

    public List<DatasetField> getFields() {
        return ListUtils.newList(fields);
    }

    public State getState() {
        return state;
    }

    /**
     * A Long rather than a long, so a missing "created" key stays null and is then left out of the
     * written JSON.
     */
    public Long getCreated() {
        return created;
    }

    public Collection<RequiredItem> getRequiredItems() {
        return ListUtils.newList(requiredItems);
    }

    /**
     * Pairs an item id with its feature layer URL, both taken from the JSON properties of the same
     * names.
     */
    public final static class RequiredItem {
        private final String id;
        private final String featureLayerUrl;

        public RequiredItem(@JsonProperty("id") String id, @JsonProperty("featureLayerUrl") String featureLayerUrl) {
            this.id = id;
            this.featureLayerUrl = featureLayerUrl;
        }

        public String getId() {
            return id;
        }

        public String getFeatureLayerUrl() {
            return featureLayerUrl;
        }
    }
}
