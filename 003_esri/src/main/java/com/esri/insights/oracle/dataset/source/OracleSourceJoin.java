/*
 * Binds a join of two Oracle sources to JSON and to the source registry under the type name
 * source-join-oracle. All behaviour comes from SourceJoin, fixed here to QuerySpecification so
 * that the join's query spec and both sides use the Oracle form.
 */
package com.esri.insights.oracle.dataset.source;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

@SourceType(name = "source-join-oracle")
@JsonTypeName("source-join-oracle")
public class OracleSourceJoin extends SourceJoin<QuerySpecification> {

  /**
   * Each JSON property maps one to one onto a SourceJoin constructor argument in the same order,
   * so adding a property means extending both.
   */
  public OracleSourceJoin(@JsonProperty("querySpec") QuerySpecification querySpec,
                          @JsonProperty("leftSource") SourceDatabase<QuerySpecification> leftSource,
                          @JsonProperty("rightSource") SourceDatabase<QuerySpecification> rightSource,
                          @JsonProperty("joinType") JoinParameters.JoinType joinType,
                          @JsonProperty("joinConditions") List<JoinParameters.JoinCondition> joinConditions,
                          @JsonProperty("renamedColumns") Map<String, String> renamedColumns) {
    super(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }
}
