/*
 * Declares the HANA kind of join source, so that JSON tagged "source-join-hana" is bound to a join
 * of two HANA database sources. Jackson fills each constructor argument from the property of the
 * same name. All join behaviour comes from the generic SourceJoin base, typed here to HanaQuery.
 */
package com.esri.insights.saphana.dataset.source;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

@SourceType(name = "source-join-hana")
@JsonTypeName("source-join-hana")
public class HanaSourceJoin extends SourceJoin<HanaQuery> {

    /**
     * Every argument goes unchanged to the base class. Both sides must be HanaQuery-based sources,
     * so a join that mixes in sources of another query type does not compile.
     */
    public HanaSourceJoin(@JsonProperty("querySpec") HanaQuery querySpec,
                          @JsonProperty("leftSource") SourceDatabase<HanaQuery> leftSource,
                          @JsonProperty("rightSource") SourceDatabase<HanaQuery> rightSource,
                          @JsonProperty("joinType") JoinParameters.JoinType joinType,
                          @JsonProperty("joinConditions") List<JoinParameters.JoinCondition> joinConditions,
                          @JsonProperty("renamedColumns") Map<String, String> renamedColumns) {
        super(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }
}
