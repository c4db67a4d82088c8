/*
 * Deserialized as the "package-dataset" subtype of PackageResult, it pairs a Result, expected to
 * be a Dataset, with a list of FileEntityType values.
 */
package com.esri.insights;

import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDataset extends PackageResult {
  private final List<FileEntityType> fileEntityTypes;

  public PackageDataset(
      @JsonProperty("result") Result result,
      @JsonProperty("fileEntityTypes") List<FileEntityType> fileEntityTypes) {
    super(result);
    // The list is copied, so later changes to the caller's list have no effect. A null list throws
    // NullPointerException from the ArrayList constructor.
    this.fileEntityTypes = new ArrayList<>(fileEntityTypes);
  }

  @JsonIgnore
  public Dataset getDataset() {
    // Throws ClassCastException if the stored result is not a Dataset.
    return (Dataset) super.getResult();
  }

  @JsonProperty("fileEntityTypes")
  public List<FileEntityType> getFileEntityTypes() {
    // Each call returns a new copy, so callers cannot modify the internal list.
    return new LinkedList<>(fileEntityTypes);
  }
}
