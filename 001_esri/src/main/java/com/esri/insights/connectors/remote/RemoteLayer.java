/*
 * Stored, JSON-serialized result that names a remote feature layer by URL together with the where
 * clause, out statistics and group-by fields to apply to it. Jackson builds it through the
 * annotated constructor, and all four properties are exposed in the REST API view.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import javax.annotation.Nullable;

/**
 * NON_EMPTY drops null or empty properties, such as a missing where clause or an empty statistics
 * list, from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ResultType(name = "remote-layer", typeVisibleInRestAPI = true)
public class RemoteLayer implements Result {

    private final String url;
    private final String where;
    private final List<OutStatistic> outStatistics;
    private final String groupByFieldsForStatistics;

    /**
     * Each argument is bound by its JSON property name; groupByFieldsForStatistics is kept as one
     * string, not as a list.
     */
    public RemoteLayer(@JsonProperty("url") String url, @JsonProperty("where") String where, @JsonProperty("outStatistics") List<OutStatistic> outStatistics, @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics ) {
        this.url = url;
        this.where = where;
        this.outStatistics = ListUtils.newList(outStatistics);
        this.groupByFieldsForStatistics = groupByFieldsForStatistics;
    }

    @JsonView(RestApi.Visible.class)
    public String getUrl() {
        return url;
    }

    @JsonView(RestApi.Visible.class)
    public String getWhere() {
        return where;
    }

    @JsonView(RestApi.Visible.class)
    public List<OutStatistic> getOutStatistics() {
        // Returns the stored list passed through ListUtils.newList again rather than the field
        // itself.
        return ListUtils.newList(outStatistics);
    }

    @JsonView(RestApi.Visible.class)
    public String getGroupByFieldsForStatistics() {
        return groupByFieldsForStatistics;
    }

    @Nullable
    @Override
    public String getConnectorId() {
        // Same literal as RemoteConnector.ID, which links this result to the remote connector.
        return "remote-connector";
    }
}
