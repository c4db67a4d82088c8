/*
 * Turns any supported dataset into a hosted dataset. The public importDataset returns hosted
 * datasets unchanged and checks the feature count against the configured copy limit. It then
 * dispatches on the runtime type to a private overload for BDS, remote, simple ADS or multi ADS
 * datasets. Each overload builds the matching importer with replaceSource off and
 * ExtractType.ToolExtract, calls go with the dataset's feature layer query, and returns what
 * finish produces. Any other dataset type ends in a RuntimeException.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.Portal;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.log.LogCode;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;

public final class ImportUtils {
  private ImportUtils() {
    // Throwing here makes any instantiation attempt, including one through reflection, fail.
    throw new IllegalAccessError("Utility class");
  }

  public static HostedDataset importDataset(Dataset dataset,
                                                      RelationalDataStoreService relationalDataStoreService,
                                                      FeatureServiceServiceAGS featureServiceService,
                                                      Portal portal,
                                                      ServiceUrlProvider serviceUrlProvider,
                                                      String... includeFields) {

    // A null and an empty include list both become a null field list for the importers.
    List<String> fields = includeFields != null && includeFields.length > 0 ? Arrays.asList(includeFields) : null;

    // Hosted datasets return before the limit check, so their feature count is never read.
    if (dataset instanceof HostedDataset) {
      return (HostedDataset) dataset;
    }

    Integer count = dataset.getFeatureCount();
    // -1 means no copy limit
    if ((Integer) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT) != -1
      && Integer.parseInt(count.toString()) > (Integer) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)) {
      throw new InsightsException(LogCode.EXCEEDS_MAX_FEATURE_COPY_LIMIT,
             ImmutableMap.of("exceededLimit",(Integer) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)));
      }

    // The type checks run in this order and the first match decides which overload is used.
    if (dataset instanceof BDSDataset.Simple) {
      return importDataset((BDSDataset.Simple) dataset, relationalDataStoreService, featureServiceService, serviceUrlProvider, fields);
    }
    else if (dataset instanceof RemoteDataset) {
      return importDataset((RemoteDataset) dataset, relationalDataStoreService, featureServiceService, serviceUrlProvider, fields);
    }
    else if (dataset instanceof ADSDataset.Simple) {
      return importDataset((ADSDataset.Simple) dataset, relationalDataStoreService, featureServiceService, serviceUrlProvider, fields);
    }
    else if (dataset instanceof ADSDataset.Multi) {
      return importDataset((ADSDataset.Multi) dataset, relationalDataStoreService, featureServiceService, portal, serviceUrlProvider, fields);
    }

    throw new RuntimeException("import not implemented yet for type " + dataset.getClass().getSimpleName());
  }

  private static HostedDataset.Simple importDataset(BDSDataset.Simple dataset,
                                                   RelationalDataStoreService relationalDataStoreService,
                                                   FeatureServiceServiceAGS featureServiceService,
                                                   ServiceUrlProvider serviceUrlProvider,
                                                   List<String> fields) {
    BDSDatasetImporter importer = new BDSDatasetImporter(dataset.getWorkspace(), serviceUrlProvider, relationalDataStoreService, featureServiceService, dataset, fields, false, ExtractType.ToolExtract);
    // go must run before finish, which returns the hosted dataset that was filled.
    importer.go(dataset.getFeatureLayerQuery());
    return importer.finish();
  }

  private static HostedDataset.Simple importDataset(RemoteDataset dataset,
                                                      RelationalDataStoreService relationalDataStoreService,
                                                      FeatureServiceServiceAGS featureServiceService,
                                                      ServiceUrlProvider serviceUrlProvider,
                                                      List<String> fields) {
    // This constructor also turns off date component extraction.
    RemoteDatasetImporter importer = new RemoteDatasetImporter(dataset.getWorkspace(), serviceUrlProvider, relationalDataStoreService, featureServiceService, dataset, fields, false, false, ExtractType.ToolExtract);
    importer.go(dataset.getFeatureLayerQuery());
    return importer.finish();
  }

  private static HostedDataset.Simple importDataset(ADSDataset.Simple dataset,
                                                    RelationalDataStoreService relationalDataStoreService,
                                                    FeatureServiceServiceAGS featureServiceService,
                                                    ServiceUrlProvider serviceUrlProvider,
                                                    List<String> fields) {
    // Imports from the analytic dataset behind the wrapper and passes along its timestamp.
    ADSSimpleDatasetImporter importer = new ADSSimpleDatasetImporter(dataset.getWorkspace(), relationalDataStoreService, featureServiceService, serviceUrlProvider, dataset.getAnalyticDataset(), null, fields, dataset.getTimestamp(), false, ExtractType.ToolExtract);
    importer.go(dataset.getFeatureLayerQuery());
    return importer.finish();
  }

  private static HostedDataset importDataset(ADSDataset.Multi dataset,
                                                      RelationalDataStoreService relationalDataStoreService,
                                                      FeatureServiceServiceAGS featureServiceService,
                                                      Portal portal,
                                                      ServiceUrlProvider serviceUrlProvider,
                                                      List<String> fields) {
    ADSMultiDatasetImporter importer = new ADSMultiDatasetImporter(dataset.getWorkspace(),
            relationalDataStoreService,
            featureServiceService,
            portal,
            serviceUrlProvider,
            null,
            dataset,
            fields,
            ExtractType.ToolExtract);
    // The multi dataset is imported starting from the feature layer of its entity with id "e0".
    importer.go(dataset.getEntity("e0").getFeatureLayer());
    return importer.finish();
  }
}
