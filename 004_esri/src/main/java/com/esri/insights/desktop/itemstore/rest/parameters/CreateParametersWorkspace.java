/*
 * Request body holding only a name, which Jackson sets through the @JsonProperty("name")
 * constructor.
 */
package com.esri.insights.desktop.itemstore.rest.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateParametersWorkspace {

    private final String name;

    public CreateParametersWorkspace(@JsonProperty("name") String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
