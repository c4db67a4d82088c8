/*
 * Lets a join of two PostgreSQL-query sources be read from JSON and found as a source type, both
 * by the name source-join-postgres. All join behaviour comes from SourceJoin, which gets every
 * JSON property unchanged.
 */
package com.esri.insights.connectors.postgresql.base.dataset.source;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

@SourceType(name = "source-join-postgres")
@JsonTypeName("source-join-postgres")
public class PostgresSourceJoin extends SourceJoin<PostgresQuerySpec> {

    public PostgresSourceJoin(
            @JsonProperty("querySpec") PostgresQuerySpec querySpec,
            @JsonProperty("leftSource") SourceDatabase<PostgresQuerySpec> leftSource,
            @JsonProperty("rightSource") SourceDatabase<PostgresQuerySpec> rightSource,
            @JsonProperty("joinType") JoinParameters.JoinType joinType,
            @JsonProperty("joinConditions") List<JoinParameters.JoinCondition> joinConditions,
            @JsonProperty("renamedColumns") Map<String, String> renamedColumns) {
        // Both sides are typed to PostgresQuerySpec, so only sources that produce PostgreSQL
        // queries can be joined here; the query spec of the join itself is passed in rather than
        // built.
        super(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

}
