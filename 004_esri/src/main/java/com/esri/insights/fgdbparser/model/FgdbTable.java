/*
 * Adds a file geodatabase path and parsed table metadata to the shared table model. A nested
 * Builder collects both values, and build() passes the builder to the private constructor, which
 * lets the parent read its own settings first and then copies the path and metadata; any value
 * never set stays null.
 */
package com.esri.insights.fgdbparser.model;

import com.esri.insights.api.fileoperations.CommonTable;

/**
 * Derived class for creation of FgdbTable class using builder pattern
 */
public class FgdbTable extends CommonTable {

  private final String path;
  private final FgdbTableMetaInfo fgdbTableMetaInfo;

  private FgdbTable(Builder tableBuilder) {
    super(tableBuilder);
    this.path = tableBuilder.fgdbPath;
    this.fgdbTableMetaInfo = tableBuilder.fgdbTableMetaInfo;
  }

  public String getPath() {
    return path;
  }

  public FgdbTableMetaInfo getFgdbTableMetaInfo() {
    return fgdbTableMetaInfo;
  }


  public static class Builder extends TableBuilder<FgdbTable.Builder> {

    private String fgdbPath = null;
    private FgdbTableMetaInfo fgdbTableMetaInfo;

    /**
     * Returning this typed as Builder lets chained calls that start with the parent TableBuilder
     * methods still reach withFgdbPath and withFgdbTableMetaInfo.
     */
    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public FgdbTable build() {
      return new FgdbTable(this);
    }

    public Builder withFgdbPath(String fgdbPath) {
      this.fgdbPath = fgdbPath;
      return self();
    }

    public Builder withFgdbTableMetaInfo(FgdbTableMetaInfo fgdbTableMetaInfo) {
      this.fgdbTableMetaInfo = fgdbTableMetaInfo;
      return self();
    }

  }

}
