/*
 * Holds what is needed to export one named item: the source dataset, the fields to include,
 * per-field overrides used by FeatureServicePublisher, and the QueryService to read data with. All
 * values are set once in the constructor and then only read through getters.
 */
package com.esri.insights.export;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;
import java.util.List;

public class ExportItem {

  private final String itemName;
  private final Dataset dataset;
  private final List<? extends Field> fields;
  private final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides;
  private final QueryService queryService;

  public ExportItem(String itemName,
                    Dataset dataset,
                    List<? extends Field> fields,
                    Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                    QueryService queryService) {
    this.itemName = itemName;
    this.dataset = dataset;
    // Both collections are stored through ListUtils.newList, so the fields hold whatever list that
    // helper builds from the caller's argument.
    this.fields = ListUtils.newList(fields);
    this.fieldOverrides = ListUtils.newList(fieldOverrides);
    this.queryService = queryService;
  }

  public String getItemName() {
    return itemName;
  }

  public Dataset getDataset() {
    return dataset;
  }

  public QueryService getQueryService() {
    return queryService;
  }

  /**
   * Each call passes the stored list through ListUtils.newList again rather than returning the
   * field directly; getFieldOverrides does the same.
   */
  public List<? extends Field> getFields() {
    return ListUtils.newList(fields);
  }

  public Collection<FeatureServicePublisher.FieldOverride> getFieldOverrides() {
    return ListUtils.newList(fieldOverrides);
  }
}
