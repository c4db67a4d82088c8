/*
 * Pairs a result with the data files written for it, for serialization into package.json. Each
 * FileEntityType names one data file and maps related file names to the key fields that join them.
 * A non-dataset result has an empty file list. The constructor copies the list into an ArrayList,
 * and the getter returns a new LinkedList, so callers cannot change the stored list.
 */
package com.esri.insights;

import com.esri.insights.api.Result;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageResult {
  private final Result result;
  private final List<FileEntityType> fileEntityTypes;

  public PackageResult(@JsonProperty("result") Result result,
                       @JsonProperty("fileEntityTypes") List<FileEntityType> fileEntityTypes) {
    this.result = result;
    // A null list throws NullPointerException here, because the ArrayList copy constructor needs a
    // collection.
    this.fileEntityTypes = new ArrayList<>(fileEntityTypes);
  }

  @JsonProperty("result")
  public Result getResult() {
    return result;
  }

  @JsonProperty("fileEntityTypes")
  public List<FileEntityType> getFileEntityTypes() {
    return new LinkedList<>(fileEntityTypes);
  }

  /**
   * One data file plus its joins, for example {"abc_2.data": ["id"]}: join with that file on the
   * id column.
   */
  public static class FileEntityType {
    private final String fileName;
    private final Map<String, List<String>> relatedFileEntityFields;

    public FileEntityType(@JsonProperty("fileName") String fileName,
                          @JsonProperty("relatedFileEntityFields") Map<String, List<String>> relatedFileEntityFields) {
      this.fileName = fileName;
      // The map is stored and returned as given, not copied.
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
}
