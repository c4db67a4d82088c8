/*
 * Base for service responses; it carries an optional error object read from the "error" JSON
 * property.
 */
package com.esri.insights.gp.dsl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class BaseResponse {
    private final Error error;

    public BaseResponse() {
        error = null;
    }

    public BaseResponse(@JsonProperty("error") Error error) {
        this.error = error;
    }

    @JsonIgnore
    public Optional<Error> getError() {
        if (error == null) {
            return Optional.empty();
        }
        return Optional.of(error);
    }
}
