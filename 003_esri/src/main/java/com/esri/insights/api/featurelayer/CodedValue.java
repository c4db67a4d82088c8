package com.esri.insights.api.featurelayer;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Objects;

/**
 * One entry of a coded-value domain: the code stored in the data and the name shown for it. The
 * code keeps the Java type of the field (number, epoch milliseconds or text).
 */
public class CodedValue {
    private final Object code;
    private final String name;

    public CodedValue(@JsonProperty("code") Object code, @JsonProperty("name") String name) {
        this.code = code;
        this.name = name;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("code")
    public Object getCode() {
        return code;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CodedValue that = (CodedValue) o;
        return Objects.equals(code, that.code) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, name);
    }
}
