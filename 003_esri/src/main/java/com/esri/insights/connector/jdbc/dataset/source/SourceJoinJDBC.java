/*
 * Lets the JDBC connector read a join source from JSON. The "source-join-jdbc" type name lets
 * polymorphic JSON choose this class. The constructor passes all six named properties unchanged to
 * the generic join base, typed on QuerySpecification.
 */
package com.esri.insights.connector.jdbc.dataset.source;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

@SourceType(
    name = "source-join-jdbc"
)
@JsonTypeName("source-join-jdbc")
public class SourceJoinJDBC extends SourceJoin<QuerySpecification>
{
    /**
     * Each argument is bound from the JSON property of the same name. Nothing is checked here, so
     * whatever Jackson supplies, null included, reaches the base class as is.
     */
    public SourceJoinJDBC(
        @JsonProperty("querySpec") final QuerySpecification querySpec,
        @JsonProperty("leftSource") final SourceDatabase<QuerySpecification> leftSource,
        @JsonProperty("rightSource") final SourceDatabase<QuerySpecification> rightSource,
        @JsonProperty("joinType") final JoinParameters.JoinType joinType,
        @JsonProperty("joinConditions") final List<JoinParameters.JoinCondition> joinConditions,
        @JsonProperty("renamedColumns") final Map<String, String> renamedColumns)
    {
        super(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }
}
