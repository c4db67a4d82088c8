/*
 * Describes a stored feature-layer query as an immutable value: service URL, where clause,
 * group-by field text and a list of output statistics, each bound to a JSON property of the same
 * name. With NON_EMPTY inclusion, null or empty strings and empty lists are left out when it is
 * written back to JSON. Equality and hashing cover all four values.
 */
package com.esri.insights.connectors.remote.legacy;

import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * The query that's done with the feature layer.
 */
@SuppressWarnings("WeakerAccess")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class LegacyFeatureLayerQuery {
  private final String url;
  private final String where;
  private final String groupByFieldsForStatistics;
  private final List<OutStatistic> outStatistics;

  public LegacyFeatureLayerQuery(@JsonProperty("url") String url, @JsonProperty("where") String where,
                           @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics,
                           @JsonProperty("outStatistics") List<OutStatistic> outStatistics) {
    this.url = url;
    this.where = where;
    this.groupByFieldsForStatistics = groupByFieldsForStatistics;
    // The statistics list goes through ListUtils.newList both here and in the getter, and equals
    // compares what the getter returns.
    this.outStatistics = ListUtils.newList(outStatistics);
  }

  public String getUrl() {
    return url;
  }

  public String getWhere() {
    return where;
  }

  public List<OutStatistic> getOutStatistics() {
    return ListUtils.newList(outStatistics);
  }

  public String getGroupByFieldsForStatistics() {
    return groupByFieldsForStatistics;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final LegacyFeatureLayerQuery that = (LegacyFeatureLayerQuery) o;
    // List equality is ordered, so two queries with the same output statistics in a different
    // order are not equal.
    return Objects.equals(getUrl(), that.getUrl()) &&
            Objects.equals(getWhere(), that.getWhere()) &&
            Objects.equals(getGroupByFieldsForStatistics(), that.getGroupByFieldsForStatistics()) &&
            Objects.equals(getOutStatistics(), that.getOutStatistics());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getUrl(), getWhere(), getGroupByFieldsForStatistics(), getOutStatistics());
  }

}
