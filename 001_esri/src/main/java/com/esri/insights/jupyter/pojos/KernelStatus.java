/*
 * Immutable view of the gateway's kernel JSON. It is read from snake_case keys through the
 * annotated constructor and written back under the same keys by the @JsonGetter methods.
 * GatewayConnection keeps only id from a start reply, while GatewayApi's heartbeat reads
 * connections.
 */
package com.esri.insights.jupyter.pojos;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class KernelStatus {
    public final String id;
    public final String name;
    public final String lastActivity;
    public final String executionState;
    public final int connections;

    public KernelStatus(@JsonProperty("id") String id,
            @JsonProperty("name") String name,
                        @JsonProperty("last_activity") String lastActivity,
                        @JsonProperty("execution_state") String executionState,
                        @JsonProperty("connections") int connections){
        this.id = id;
        this.name = name;
        this.lastActivity = lastActivity;
        this.executionState = executionState;
        this.connections = connections;
    }

    @JsonGetter("id")
    public String getId() {
        return id;
    }

    @JsonGetter("name")
    public String getName() {
        return name;
    }

    @JsonGetter("last_activity")
    public String getLastActivity() { return lastActivity; }

    @JsonGetter("execution_state")
    public String getExecutionState() { return executionState; }

    @JsonGetter("connections")
    public int getConnections() { return connections; }
}
