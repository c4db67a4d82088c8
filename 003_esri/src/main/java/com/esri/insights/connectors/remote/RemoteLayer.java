/*
 * Holds a remote layer query as a result of type remote-layer: service URL, where clause, output
 * statistics and a group-by string. Jackson builds it through the annotated constructor and writes
 * it through the annotated getters, leaving out null or empty values because of NON_EMPTY.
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
import java.util.Objects;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ResultType(name = "remote-layer", typeVisibleInRestAPI = true)
public class RemoteLayer implements Result {

  private final String url;
  private final String where;
  private final List<com.esri.insights.api.featurelayer.OutStatistic> outStatistics;
  private final String groupByFieldsForStatistics;

  /**
   * There are no setters, so every field keeps its constructor value; the statistics list is
   * stored as returned by ListUtils.newList, and its getter returns another ListUtils.newList of
   * it.
   */
  public RemoteLayer(@JsonProperty("url") String url,
                     @JsonProperty("where") String where,
                     @JsonProperty("outStatistics") List<OutStatistic> outStatistics,
                     @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics) {
    this.url = url;
    this.where = where;
    this.outStatistics = ListUtils.newList(outStatistics);
    this.groupByFieldsForStatistics = groupByFieldsForStatistics;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("where")
  public String getWhere() {
    return where;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("outStatistics")
  public List<OutStatistic> getOutStatistics() {
    return ListUtils.newList(outStatistics);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("groupByFieldsForStatistics")
  public String getGroupByFieldsForStatistics() {
    return groupByFieldsForStatistics;
  }

  /**
   * Points stored remote layers to RemoteConnector, whose afterGetResultFromWorkspace produces
   * them from legacy datasets.
   */
  @Nullable
  @Override
  public String getConnectorId() {
    return RemoteConnector.ID;
  }

  /**
   * Equality and hashCode both use all four fields, so layers with the same URL, filter,
   * statistics and grouping are equal and hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RemoteLayer that = (RemoteLayer) o;
    return Objects.equals(getUrl(), that.getUrl()) &&
        Objects.equals(getWhere(), that.getWhere()) &&
        Objects.equals(getOutStatistics(), that.getOutStatistics()) &&
        Objects.equals(getGroupByFieldsForStatistics(), that.getGroupByFieldsForStatistics());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getUrl(), getWhere(), getOutStatistics(), getGroupByFieldsForStatistics());
  }

}
