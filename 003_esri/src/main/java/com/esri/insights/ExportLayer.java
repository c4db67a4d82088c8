package com.esri.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * A layer of a feature service chosen for download: its id within the service, and the name to
 * give its file (null to use the layer's own name).
 */
public class ExportLayer {

    private final int id;
    private final String name;

    public ExportLayer(@JsonProperty("id") int id, @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @Nullable
    @JsonProperty("name")
    public String getName() {
        return name;
    }
}
