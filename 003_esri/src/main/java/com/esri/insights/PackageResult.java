/*
 * Jackson base type for package results: the "type" property chooses the subclass.
 * "package-dataset" maps to PackageDataset, which is also used when the type property is absent.
 * Unknown JSON properties are ignored, and null values are left out when writing.
 */
package com.esri.insights;

import com.esri.insights.api.Result;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = PackageDataset.class)
@JsonTypeName("PackageResult")
@JsonSubTypes({
  @JsonSubTypes.Type(value = PackageDataset.class, name = "package-dataset")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageResult {
  protected final Result result;

  // Protected, so instances come from subclasses such as PackageDataset, which Jackson builds
  // through the "result" property.
  protected PackageResult(@JsonProperty("result") Result result) {
    this.result = result;
  }

  @JsonProperty("result")
  public Result getResult() {
    return result;
  }
}
