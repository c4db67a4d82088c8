/*
 * JSON-mapped holder of a file name and a map from string keys to lists of field names; the map is
 * stored and returned by reference, so changes made through either side are shared.
 */
package com.esri.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public final class FileEntityType {
  private final String fileName;
  private final Map<String, List<String>> relatedFileEntityFields;

  public FileEntityType(@JsonProperty("fileName") String fileName,
                        @JsonProperty("relatedFileEntityFields") Map<String, List<String>> relatedFileEntityFields) {
    this.fileName = fileName;
    this.relatedFileEntityFields = relatedFileEntityFields;
  }

  @JsonProperty("fileName")
  public String getFileName() {
    return fileName;
  }

  @JsonProperty("relatedFileEntityFields")
  public Map<String, List<String>> getRelatedFileEntityFields() {
    return relatedFileEntityFields;
  }
}
