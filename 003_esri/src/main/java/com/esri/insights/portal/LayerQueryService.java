/*
 * Declares an interface that exposes a layer's query service, dataset, fields, layer info, record
 * count and whether it is hosted; implementations supply all behaviour.
 */
package com.esri.insights.portal;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;

import java.util.List;

public interface LayerQueryService {

  public QueryService getQueryService();

  public Dataset getDataset();

  /**
   * The caller passes its CancellationService into the record count.
   */
  public long getNumberOfRecords(CancellationService cancellationService);

  public Layer getLayerInfo();

  public List<? extends Field> getFields();

  public boolean isHosted();

}
