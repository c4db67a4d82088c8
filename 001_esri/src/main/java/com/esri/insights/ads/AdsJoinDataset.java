/*
 * Same dataset shape as AdsDataset, registered under the "join-ads" result type name instead of
 * "ads"; the constructor hands every property unchanged to the parent. Its own JsonDeserialize
 * annotation takes the place of the inherited one, so Jackson builds this class rather than the
 * parent. The JSON property names match the parent's, so both types read and write the same
 * document layout.
 */
package com.esri.insights.ads;

import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.State;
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
@JsonDeserialize(as = AdsJoinDataset.class)
@ResultType(name = "join-ads")
@JsonTypeName("join-ads")
public class AdsJoinDataset extends AdsDataset {
    public AdsJoinDataset(@JsonProperty("name") String name,
                          @JsonProperty("analyticDataset") AdsView adsView,
                          @JsonProperty("relationalCatalogService") String relationalCatalogService,
                          @JsonProperty("entities") Map<String, LegacyEntity> entities,
                          @JsonProperty("fields") List<DatasetField> fields,
                          @JsonProperty("state") State state,
                          @JsonProperty("created") Long created,
                          @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems) {
        super(name, adsView, relationalCatalogService, entities, fields, state, created, requiredItems);
    }
}
