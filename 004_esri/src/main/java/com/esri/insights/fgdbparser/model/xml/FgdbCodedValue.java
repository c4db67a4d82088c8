/*
 * Binds one coded value entry of a domain. It keeps the code as an untyped Object taken from the
 * map Jackson builds for the Code element, and converts the entry to the API CodedValue that
 * domain datasets use.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

public class FgdbCodedValue {
  private final Object code;
  private final String name;

  public FgdbCodedValue(@JsonProperty("Code") Map<?, ?> code, @JsonProperty("Name") String name) {
    this.name = name;
    this.code = code.get("");
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Code")
  public Object getCode() {
    return code;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Name")
  public String getName() {
    return name;
  }

  public CodedValue toCodedValue() {
    return new CodedValue(code, name);
  }
}
