/*
 * Imports an analytic dataset into a hosted dataset in two stages. createHostedFromADS builds the
 * hosted schema from the analytic fields: it keeps requested fields, their related child fields
 * and unique-id fields, then adds the geometry field and the source layer's object-id field.
 * copyFeatureLayerADSNative then reads the source in fixed-size chunks on a dedicated executor.
 * Each chunk goes through a FeaturesLoader, with progress saved to the workspace after every
 * chunk. The extract type decides how a copy limit applies: page extracts are truncated and tool
 * extracts are rejected.
 */
package com.esri.insights.utils;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.ThreadContext;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class ADSDatasetImporter<T extends HostedDataset> extends DatasetImporter<T, ADSDataset> {
  /**
   * Sizes the per-import executor in copyFeaturesLoop, so with 1 only one chunk task runs at a
   * time.
   */
  protected static final int CONCURRENCY = 1;

  protected boolean hasCopyLimit = false;
  protected boolean supplementFeatures = false;

  protected AnalyticDataset analyticDataset;
  protected ExtractType extractType;

  public ADSDatasetImporter(Workspace workspace, RelationalDataStoreService relationalDataStoreService, FeatureServiceServiceAGS featureServiceService, ServiceUrlProvider serviceUrlProvider, AnalyticDataset ads, @Nullable String datasetId, List<String> fields, ExtractType extractType) {
    super(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, datasetId, fields);
    this.analyticDataset = ads;
    this.extractType = extractType;
  }

  protected HostedDataset.Simple createHostedFromADS(Workspace workspace, RelationalDataStoreService relationalDataStoreService, AnalyticDataset ads, Long timestamp) {
    // Convenience overload that first reserves a new dataset id in the workspace.
    return createHostedFromADS(workspace, relationalDataStoreService, ads, workspace.insertDataset(), timestamp);
  }

  protected HostedDataset.Simple createHostedFromADS(Workspace workspace, RelationalDataStoreService relationalDataStoreService, AnalyticDataset ads, String outDataset, Long timestamp) {
    HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, ads.name,
            relationalDataStoreService.generateSchemaTableName(), null, Dataset.State.STATIC, timestamp, workspace, relationalDataStoreService);

    // Related fields of every included field, without duplicates, so child fields are kept even
    // when they were not requested.
    List<String> includedChildFields = ads.fields.stream().filter(adsField -> includeField(adsField.name) && adsField.relatedFields != null).
            map(adsField -> adsField.relatedFields).flatMap(Collection::stream).distinct().collect(Collectors.toList());

    AnalyticDataset.CatalogField adsGeoField = null;
    for (AnalyticDataset.Field f : ads.fields) {
      // A field is skipped unless it was requested, is a child of a requested field, or is a
      // unique-id field.
      if (!includeField(f.name) && !includedChildFields.contains(f.name) && !ads.uniqueIdFields.contains(f.name)) {
        continue;
      }
      // The dataset's geometry field is held back and added after the loop through the geometry
      // overload, which carries its spatial reference.
      if (ads.geometryField != null && f instanceof AnalyticDataset.CatalogField) {
        AnalyticDataset.CatalogField catF = (AnalyticDataset.CatalogField) f;
        if (catF.geometryType != null && catF.name.equals(ads.geometryField.name)) {
          adsGeoField = catF;
          continue;
        }
      }
      esriFieldType type = esriFieldType.valueOf(ADSConfigManager.getFieldType(f));
      // A source OID becomes a plain integer because the hosted dataset receives its own OID field
      // below.
      if (type.equals(esriFieldType.esriFieldTypeOID)) {
        type = esriFieldType.esriFieldTypeInteger;
      }
      Dataset.Field.Simple newField = resultDataset.createField(f.name, f.alias, type);
      newField.setChildFields(f.relatedFields);
      newField.setRole(f.role == null ? null : fieldRole.valueOf(f.role));
      newField.setTable(resultDataset.getTable());
      // Fields with a geometry type other than the chosen geometry field are created but never
      // added to the dataset.
      if (f.geometryType == null) {
        resultDataset.addField(newField, true);
      }
    }

    if (adsGeoField != null) {
      resultDataset.addField(adsGeoField.name, adsGeoField.alias, esriGeometryType.valueOf(adsGeoField.geometryType), new FeatureLayer.Extent(null, null, null, null, adsGeoField.spatialReference));
    }
    try {
      // the object id field name is taken from the source feature layer
      RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
      FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);
      // Any failure in the catalog or layer lookup is rethrown unchecked, so the updateDataset
      // call below is not reached.
      resultDataset.addField(featureLayer.getObjectIdField().getName(), "esri_oid", esriFieldType.esriFieldTypeOID);
    } catch (Exception e) {
      throw new RuntimeException("Error adding OID field", e);
    }
    workspace.updateDataset(resultDataset);
    return resultDataset;
  }

  protected void copyFeatureLayerADSNative(HostedDataset.Simple resultDataset, JsonNode geometry, boolean hasCopyLimit, boolean supplementFeatures) {
    try {
      // The same setting gives the layer page size and the per-chunk read size.
      int chunkSize = (Integer) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT);
      RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
      FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, analyticDataset, chunkSize);
      // The record count from these statistics drives both the number of chunks and the progress
      // percentage.
      MinMaxCount fieldStats = ADSDatasetQueryUtil.getFieldStatistics(featureLayerInfo, relationalCatalogInfo, "esri_oid", geometry);

      FeaturesLoader copier = new FeaturesLoader(workspace, relationalDataStoreService, featureServiceService, resultDataset, supplementFeatures);

      copyFeaturesLoop(resultDataset, chunkSize, relationalCatalogInfo, featureLayerInfo, fieldStats, copier, geometry, hasCopyLimit);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void copyFeaturesLoop(HostedDataset.Simple resultDataset, int chunkSize, RelationalCatalogInfo relationalCatalogInfo, FeatureLayerInfo featureLayerInfo, MinMaxCount stats, FeaturesLoader copier, JsonNode geometry, boolean hasCopyLimit) {
    // Ceiling division: 2500 records with chunk size 1000 give 3 chunks, and a count of 0 gives
    // none.
    int nrChunks = (stats.getCount() + chunkSize - 1) / chunkSize;
    if (hasCopyLimit) {
      int maxDisplayFeatures = (Integer) ConfigManager.getSetting(Settings.MAX_DISPLAY_FEATURES);
      // Page extracts are cut to enough chunks to cover the display limit, rounded up: a limit of
      // 1500 with chunk size 1000 reads 2 chunks, up to 2000 rows. Tool extracts over the copy
      // limit throw before any read.
      if (extractType.equals(ExtractType.PageExtract) && stats.getCount() > maxDisplayFeatures) {
        nrChunks = (maxDisplayFeatures + chunkSize - 1) / chunkSize;
      } else if (extractType.equals(ExtractType.ToolExtract) && stats.getCount() > (Integer) ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)) {
        throw new InsightsException(LogCode.EXCEEDS_MAX_FEATURE_COPY_LIMIT, ImmutableMap.of("exceededLimit", ConfigManager.getSetting(Settings.MAX_FEATURE_COPY_LIMIT)));
      }
    }
    AtomicInteger processed = new AtomicInteger(0);
    // Geometry-typed fields are left out of the requested field list.
    List<String> outFields = resultDataset.getFields().stream().filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry).map(Dataset.Field::getName).collect(Collectors.toList());
    List<CompletableFuture<Void>> futures = new ArrayList<>();
    ExecutorService throttledExecutor = Utils.newFixedThreadPool(CONCURRENCY, "ads-import-" + datasetId);
    CompletableFuture<Void> fail = new CompletableFuture<>();
    for (int i = 0; i < nrChunks; i++) {
      // Offset of this chunk; for example, chunk 2 with size 1000 starts at record 2000.
      int from = i * chunkSize;
      futures.add(CompletableFuture.runAsync(new ThreadContext.ContextPreservingRunnable(
              () -> {
                try {
                  List<FeatureLayer.Feature> features = ADSDatasetQueryUtil
                          .readFeatureChunk(featureLayerInfo, relationalCatalogInfo, outFields
                                  , from, chunkSize, geometry);
                  copier.writeFeatures(features);
                  // processed sums the actual chunk sizes, so with a count of 2500, 1000 processed
                  // gives round(40.0) = 40 percent; a truncated page extract stops short of 100.
                  int p = processed.addAndGet(features.size());
                  resultDataset.setProgress((int) Math.round(100.0 / stats.getCount() * p));
                  workspace.updateDataset(resultDataset);
                } catch (Exception e) {
                  // Other chunk tasks are not stopped here; completing fail makes the handler
                  // below take the failure path.
                  fail.completeExceptionally(e);
                }
              }), throttledExecutor)
      );
    }

    CompletableFuture<Void> all = CompletableFuture.allOf(Iterables.toArray(futures, CompletableFuture.class));
    // Whichever finishes first wins; a failing task completes fail before its own future ends, so
    // the failure path runs ahead of all. With zero chunks, all is already complete and the
    // success path runs at once.
    fail.acceptEither(all, aVoid -> {
      // On success this only releases the pool threads; the loader is then finished and the
      // dataset marked done.
      throttledExecutor.shutdownNow();
      copier.finish(false);
      resultDataset.done();
      workspace.updateDataset(resultDataset);
    }).exceptionally(error -> {
      throttledExecutor.shutdownNow();
      throw Throwables.propagate(error);
    }).join();
  }
}
