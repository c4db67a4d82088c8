/*
 * Carries the settings of the copy tool: the source Dataset object, the field names to copy, an
 * optional filter, a distinct-values flag, the extract type and a prefix for the result table.
 * Input ids are read from the Dataset itself, so renaming calls setId on that object instead of
 * replacing a field of this class.
 */
package com.esri.insights.tools.copy;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.tools.ToolParameters;
import com.esri.insights.tools.filter.Filter;
import com.esri.insights.utils.Prefix;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

public class CopyParameters extends ToolParameters {
  public static final String name = "copy";
  public final Dataset<? extends Dataset.Field> dataset;
  public final List<String> fields;
  public final ExtractType extractType;
  /**
   * No constructor takes this setting, so it stays false unless it is assigned after construction.
   */
  public boolean storeAsRoundEarth = false;
  public final Filter filter;
  public final boolean copyOnlyDistinctValues;
  public final Prefix resultTablePrefix;

  public CopyParameters(Dataset dataset,
                        List<String> fields,
                        @Nullable Filter filter,
                        boolean copyOnlyDistinctValues,
                        ExtractType extractType,
                        Prefix resultTablePrefix) {
    this.dataset = dataset;
    this.fields = fields;
    this.extractType = extractType;
    this.filter = filter;
    this.copyOnlyDistinctValues = copyOnlyDistinctValues;
    this.resultTablePrefix = resultTablePrefix;
  }

  /**
   * Shorthand for a copy with no filter and copyOnlyDistinctValues false.
   */
  public CopyParameters(Dataset dataset, List<String> fields, ExtractType extractType, Prefix resultTablePrefix) {
    this(dataset, fields, null, false, extractType, resultTablePrefix);
  }


  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getInputDatasetIds() {
    return Lists.newArrayList(dataset.getId());
  }

  @Override
  public void replaceInputDatasetIds(String oldId, String newId) {
    if (dataset.getId().equals(oldId)) {
      dataset.setId(newId);
    }
  }
}
