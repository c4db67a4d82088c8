/*
 * Turns one feature layer URL into a result for the analysis by asking the desktop dataset factory
 * for a hosted dataset. It then sends either that dataset or a RemoteLayer to the result receiver.
 * The URL and field-name flag are fixed at construction, so each instance handles a single layer.
 */
package com.esri.insights.desktop.connector.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.remote.RemoteLayer;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.desktop.connector.DesktopDatasetFactory;
import com.esri.insights.portal.HostedDatasetFactory;

import java.util.Optional;

/**
 * Adds portal analysis dataset to analysis via URL
 */
public class AddDesktopFeatureLayerTool implements Tool {

  private final String featureLayerUrl;
  private final boolean lowerCaseFieldNames;
  private final DesktopDatasetFactory datasetFactory;

  public AddDesktopFeatureLayerTool(String url,
                                    final boolean lowerCaseFieldNames,
                                    final DesktopDatasetFactory datasetFactory) {
    this.featureLayerUrl = url;
    this.lowerCaseFieldNames = lowerCaseFieldNames;
    this.datasetFactory = datasetFactory;
  }

  @Override
  public void execute(final ResultReceiver resultReceiver,
                      final ToolServices toolServices,
                      final CancellationService cancellationService) {

    // When the Optional is empty, the final branch sends on the bare URL instead.
    final Optional<HostedDatasetFactory.HostedDataset<Dataset<? extends Field>>> hosted = datasetFactory.create(featureLayerUrl, lowerCaseFieldNames);
    if (hosted.isPresent()) {
      final Dataset<? extends Field> dataset = hosted.get().getDataset();
      // A remote dataset is passed on as a RemoteLayer carrying its own URL, filter, statistics
      // and group-by fields. The group-by fields are joined into one comma-separated string, so
      // [a, b] becomes "a,b".
      if (dataset instanceof RemoteDataset) {
        final RemoteDataset remoteDataset = (RemoteDataset) dataset;
        resultReceiver.update(new RemoteLayer(remoteDataset.getUrl(), remoteDataset.getWhere(), remoteDataset.getOutStatistics(), String.join(",", remoteDataset.getGroupByFieldsForStatistics())));
      } else {
        resultReceiver.update(dataset);
        // References are inherited only for non-remote datasets, and only after the dataset has
        // been sent to the receiver.
        datasetFactory.inheritReferences(resultReceiver, featureLayerUrl);
      }
    } else {
      // When there is no hosted dataset, the layer is passed on by URL alone, with no where
      // clause, statistics or grouping.
      resultReceiver.update(new RemoteLayer(featureLayerUrl, null, null, null));
    }
  }

}
