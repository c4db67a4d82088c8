/*
 * Holds a legacy feature-layer query as read from JSON: url, where clause, group-by fields and out
 * statistics. Jackson calls the annotated constructor, and null or empty values are left out when
 * it is written back.
 */
package com.esri.insights.connectors.remote.legacy;

import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class LegacyFeatureLayerQuery {
    private final String url;
    private final String where;
    /**
     * Kept as one string, unlike the list of names that RemoteDataset uses, and never split here.
     */
    private final String groupByFieldsForStatistics;
    private final List<OutStatistic> outStatistics;

    public LegacyFeatureLayerQuery(@JsonProperty("url") String url,
                                   @JsonProperty("where") String where,
                                   @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics,
                                   @JsonProperty("outStatistics") List<OutStatistic> outStatistics) {
        this.url = url;
        this.where = where;
        this.groupByFieldsForStatistics = groupByFieldsForStatistics;
        this.outStatistics = ListUtils.newList(outStatistics);
    }

    public String getUrl() {
        return url;
    }

    public String getWhere() {
        return where;
    }

    /**
     * The statistics go through ListUtils.newList both when stored and when returned.
     */
    public List<OutStatistic> getOutStatistics() {
        return ListUtils.newList(outStatistics);
    }

    public String getGroupByFieldsForStatistics() {
        return groupByFieldsForStatistics;
    }
}
