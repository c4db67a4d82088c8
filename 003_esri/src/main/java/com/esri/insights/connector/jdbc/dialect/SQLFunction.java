/*
 * Holds one dialect function read from JSON configuration: its name, an optional SQL template,
 * input and output types, and a geometry output type. translate fills the template with caller
 * arguments. getSql returns the template text, so the object serializes under the same property
 * names it was built from. Null properties are left out of the output, and unknown properties are
 * ignored on input.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SQLFunction {

  private final SQLFunctionName name;

  private final SQLTemplate sqlTemplate;

  @Nullable
  private final SQLParameterType outputType;

  private final List<SQLParameterType> inputTypes;

  @Nullable
  private final SQLFunctionGeometryOutputType geometryOutputType;

  public SQLFunction(
      @JsonProperty("name") SQLFunctionName name,
      @JsonProperty("sql") String sql,
      @JsonProperty("input") List<SQLParameterType> inputTypes,
      @JsonProperty("output") SQLParameterType outputType,
      @JsonProperty("geometry output type") SQLFunctionGeometryOutputType geometryOutputType) {
    this.name = name;
    this.inputTypes = ListUtils.newList(inputTypes);
    this.outputType = outputType;
    this.geometryOutputType = geometryOutputType;
    // A blank or missing sql entry stores no template, so getSql then returns null and translate
    // throws IllegalStateException naming the function.
    if (StringUtils.isBlank(sql)) {
      this.sqlTemplate = null;
    } else {
      this.sqlTemplate = new SQLTemplate(sql);
    }
  }

  @JsonProperty("name")
  public SQLFunctionName getName() {
    return name;
  }

  @JsonProperty("sql")
  public String getSql() {
    if (sqlTemplate == null) {
      return null;
    } else {
      return sqlTemplate.getTemplate();
    }
  }

  @JsonProperty("input")
  public List<SQLParameterType> getInputTypes() {
    // return copy to avoid mutate of inputs
    return ListUtils.newList(inputTypes);
  }

  @JsonProperty("output")
  public SQLParameterType getOutputType() {
    return outputType;
  }

  @JsonProperty("geometry output type")
  public SQLFunctionGeometryOutputType getGeometryOutputType() {
    return this.geometryOutputType;
  }

  /**
   * The varargs go to the template as given; the type caster, for example, passes the expression
   * first and the column type name second.
   */
  public String translate(Object... args) {
    if (sqlTemplate == null) {
      throw new IllegalStateException(String.format("function %s does not have sql configuration", name));
    }
    return sqlTemplate.translate(args);
  }
}
