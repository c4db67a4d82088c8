/*
 * Base type for the connection properties a user fills in. The JSON "type" field picks the
 * subclass (string, int, boolean or file_base64), and each subclass fixes T. Every field is set
 * once in the constructor and exposed read-only through getters tagged with the RestApi.Visible
 * view.
 */
package com.esri.insights.connector.jdbc.connection;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonView;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = StringProperty.class, name = "string"),
        @JsonSubTypes.Type(value = IntegerProperty.class, name = "int"),
        @JsonSubTypes.Type(value = BooleanProperty.class, name = "boolean"),
        @JsonSubTypes.Type(value = FileBase64Property.class, name = "file_base64"),
})
public class UserDefinedProperty<T> {

    // ConnectionProperties matches this name against validation-query placeholders and against the
    // keys of the values a user supplies.
    private final String name;
    private final String alias;
    private final boolean required;
    private final T defaultValue;

    // The constructor is protected, so instances come from the subclasses, and the default may be
    // null, as it always is for file_base64.
    protected UserDefinedProperty(String name, String alias, boolean required, T defaultValue) {
        this.name = name;
        this.alias = alias;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "name")
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "alias")
    public String getAlias() {
        return alias;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "required")
    public boolean isRequired() {
        return required;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "default")
    public T getDefaultValue() {
        return defaultValue;
    }
}
