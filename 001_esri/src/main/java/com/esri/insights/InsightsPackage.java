/*
 * JSON model of a package descriptor, holding a format version, a package type and a map of
 * packaged results. Jackson builds it through the annotated constructor, skips unknown properties
 * when reading, and leaves out null fields when writing.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InsightsPackage {
  /**
   * Packages built with the two-argument constructor are stamped with this version, and
   * isSupported compares read versions against it.
   */
  private static final int LATEST_VERSION = 1;

  private final int version;
  private final PackageType type;
  private final Map<String, PackageResult> packagedResults;

  public InsightsPackage(PackageType type, Map<String, PackageResult> packagedResults) {
    this.version = LATEST_VERSION;
    this.type = type;
    this.packagedResults = packagedResults;
  }

  public InsightsPackage(@JsonProperty("version") int version, @JsonProperty("type") PackageType type, @JsonProperty("packagedResults") Map<String, PackageResult> packagedResults) {
    this.version = version;
    this.type = type;
    this.packagedResults = packagedResults;
  }

  /**
   * Left out of JSON. A package at version 1 is supported; one at version 2 is not.
   */
  @JsonIgnore
  public boolean isSupported() {
    return version <= LATEST_VERSION;
  }

  @JsonView(RestApi.Visible.class)
  public int getVersion() {
    return version;
  }

  @JsonView(RestApi.Visible.class)
  public PackageType getType() {
    return type;
  }

  @JsonView(RestApi.Visible.class)
  public Map<String, PackageResult> getPackagedResults() {
    return packagedResults;
  }

  public enum PackageType {
    WORKBOOK, PAGE
  }
}
