/*
 * Adapts the generic density calculation to HANA. The base class drives the work and calls two
 * hooks here: one supplies the input as a HanaDataset, importing it when it is not already held,
 * and the other turns the returned feature layer into a HANA dataset via HanaGPToolUtils. The
 * spatial reference service and SQL runner are only passed through to that helper.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.CalcDensityTool;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.Collection;
import java.util.Iterator;

public class CalcDensityToolHana extends CalcDensityTool<HanaField> {

  private final HanaSpatialReferenceService hanaSpatialReferenceService;
  private final HanaSQLRunner hanaSQLRunner;
  private final DatasetImporterHana datasetImporter;

  public CalcDensityToolHana(Dataset<? extends Field> inDataset,
    CalcDensityParameters toolParameters,
    DatasetImporterHana datasetImporter,
    RequestService requestService,
    HanaSpatialReferenceService hanaSpatialReferenceService,
    HanaSQLRunner runner) {

    super(requestService, inDataset, toolParameters);
    this.datasetImporter = datasetImporter;
    this.hanaSpatialReferenceService = hanaSpatialReferenceService;
    this.hanaSQLRunner = runner;
  }

  /**
   * The base class gets its input from this hook, so the density run works on the imported copy
   * rather than the caller's dataset.
   */
  @Override
  protected Dataset<HanaField> getInputDataset(
    ResultReceiver resultReceiver,
    QueryServiceProvider queryServiceProvider,
    CancellationService cancellationService) {

    return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
  }

  /**
   * Receives the feature layer fields, geometry field, key name and feature iterator produced by
   * the base class, and builds the result from them.
   */
  @Override
  protected Result generateResult(
    Dataset<HanaField> dataset,
    Collection<com.esri.insights.api.featurelayer.Field> layerFields,
    FeatureLayerGeometryField layerGeometryField,
    String layerKeyFieldName,
    Iterator<Feature> featureIterator,
    ResultReceiver resultReceiver,
    CancellationService cancellationService) {

    // Rows whose "class" column equals 1 are left out of the generated dataset.
    final String whereClause = "WHERE \"class\" <> 1";

    // The imported dataset and the original input's name are both passed to the helper, along with
    // the output field from the parameters.
    return HanaGPToolUtils.generateDataset(layerFields,
      layerGeometryField,
      featureIterator,
      layerKeyFieldName,
      dataset,
      parameters.getOutField(),
      inDataset.getName(),
      whereClause,
      hanaSpatialReferenceService,
      hanaSQLRunner,
      resultReceiver,
      cancellationService);
  }

}
