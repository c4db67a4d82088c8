/*
 * Jackson deserializes this result type from JSON and registers it under the name "hosted-multi".
 * Its constructor hands every bound property, including flatViewEntity, unchanged to the Hosted
 * superclass constructor.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@ResultType(name = "hosted-multi")
public class HostedMulti extends Hosted {

    /**
     * Jackson binds each argument by its JsonProperty string, not by parameter name, so editing an
     * annotation string changes which JSON key is read.
     */
    public HostedMulti(@JsonProperty("name") String name,
                       @JsonProperty("entities") Map<String, HostedEntity> entityMap,
                       @JsonProperty("created") Long created,
                       @JsonProperty("state") State state,
                       @JsonProperty("error") Error error,
                       @JsonProperty("warnings") List<Warning> warnings,
                       @JsonProperty("table") String table,
                       @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                       @JsonProperty("fields") List<HostedField> fields,
                       @JsonProperty("flatViewEntity") String flatViewEntity) {
        super(name, entityMap, created, state, error, warnings, table, requiredItems, fields, flatViewEntity);
    }
}
