/*
 * Result for one study area: the source feature's key and its variable values keyed by output
 * field name, in variable-map order.
 */
package com.esri.insights.geoenrichment;

import java.util.Map;

public class EnrichedFeature  {

    private final Map<String, Object> key;
    private final Map<String, Object> variables;

    EnrichedFeature(Map<String, Object> key, Map<String, Object> variables) {
        this.key = key;
        this.variables = variables;
    }

    public Map<String, Object> getKey() {
        return key;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
