/*
 * Jackson deserializes this result type from JSON under the name "hosted-single". It binds the
 * same properties as HostedMulti except flatViewEntity, which this constructor does not read.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@ResultType(name = "hosted-single")
public class HostedSingle extends Hosted {
    public HostedSingle(@JsonProperty("name") String name,
                        @JsonProperty("entities") Map<String, HostedEntity> entityMap,
                        @JsonProperty("created") Long created,
                        @JsonProperty("state") State state,
                        @JsonProperty("error") Error error,
                        @JsonProperty("warnings") List<Warning> warnings,
                        @JsonProperty("table") String table,
                        @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                        @JsonProperty("fields") List<HostedField> fields) {
        // The last argument is a literal null, so a HostedSingle always passes null as the
        // superclass flatViewEntity, even if the JSON it came from had such a key.
        super(name, entityMap, created, state, error, warnings, table, requiredItems, fields, null);
    }
}
