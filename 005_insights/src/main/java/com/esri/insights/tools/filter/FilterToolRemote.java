/*
 * Runs the filter tool against a remote dataset. It creates a remote result dataset under the
 * requested output id, reuses the source dataset's name, and lets FilterUtils apply the
 * parameters' filter.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.Context;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.tools.Tool;

public class FilterToolRemote extends Tool<FilterParameters> {
  private final RemoteDataset dataset;

  public FilterToolRemote(FilterParameters parameters, Context context, RemoteDataset dataset) {
    super(parameters, context);
    this.dataset = dataset;
  }

  /**
   * serviceUrlProvider and workspace are inherited from Tool; the returned Dataset is whatever
   * finishRemoteDatasetFilter produces.
   */
  @Override
  protected Dataset execute(String outDataset) {
    RemoteDataset resultDataset = DatasetFactory.createRemoteDataset(outDataset, dataset.getName(), serviceUrlProvider, workspace);
    FilterUtils filterUtils = new FilterUtils();
    return filterUtils.finishRemoteDatasetFilter(serviceUrlProvider, dataset, resultDataset, params.filter);
  }
}
