/*
 * Registers a SQL Server join source under the type name "source-join-sqlserver". The SourceType
 * annotation and Jackson's polymorphic typing both use that name, so JSON with that type id
 * becomes this class. The constructor maps each named JSON property, from the query spec and the
 * two sides to the join type, the conditions and the column renames, and passes them unchanged to
 * SourceJoin. This class adds no behavior of its own.
 */
package com.esri.insights.sqlserver.dataset.source;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

@SourceType(name = "source-join-sqlserver")
@JsonTypeName("source-join-sqlserver")
public class SqlServerSourceJoin extends SourceJoin<QuerySpecification> {

    public SqlServerSourceJoin(
            @JsonProperty("querySpec") QuerySpecification querySpec,
            @JsonProperty("leftSource") SourceDatabase<QuerySpecification> leftSource,
            @JsonProperty("rightSource") SourceDatabase<QuerySpecification> rightSource,
            @JsonProperty("joinType") JoinParameters.JoinType joinType,
            @JsonProperty("joinConditions") List<JoinParameters.JoinCondition> joinConditions,
            @JsonProperty("renamedColumns") Map<String, String> renamedColumns) {
        super(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

}
