/*
 * Base importer whose result is a single hosted dataset built from a simple source dataset.
 * getResultDataset creates the target once through createDataset, using the inherited datasetId
 * and sourceDataset, and caches it. Subclasses override createDataset and call super first.
 * createDataset copies the selected fields, the key field and the child fields of selected fields,
 * checks the geometry field's spatial reference, and saves the dataset to the workspace.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.SpatialReferenceFactorySDE;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.workspace.Workspace;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public abstract class SimpleDatasetImporter<T extends SimpleDataset> extends DatasetImporter<HostedDataset.Simple, T> {

  /**
   * Null until the first getResultDataset call, then the same instance every time.
   */
  private HostedDataset.Simple resultDataset;

  public SimpleDatasetImporter(Workspace workspace,
                                RelationalDataStoreService relationalDataStoreService,
                                FeatureServiceServiceAGS featureServiceService,
                                ServiceUrlProvider serviceUrlProvider, T sourceDataset,
                                List<String> fields,
                                boolean replaceSource) {
    super(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, sourceDataset, fields, replaceSource);
  }

  public HostedDataset.Simple getResultDataset() {
    if (resultDataset == null) {
      resultDataset = createDataset(datasetId, sourceDataset);
    }
    return resultDataset;
  }

  protected HostedDataset.Simple createDataset(String outDataset, T fromDataset) {
    HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, fromDataset.getName(), relationalDataStoreService.generateSchemaTableName(), null, Dataset.State.STATIC, null, workspace, relationalDataStoreService);

    // Child field names of selected fields; a selected Address field with children Street and City
    // makes both children be copied even if they were not selected.
    List<String> includedChildFields = fromDataset.getFields().stream()
            .filter(f -> includeField(f.getName()))
            .filter(f -> f.getChildFields() != null)
            .map(Dataset.Field::getChildFields)
            .flatMap(Collection::stream)
            .distinct()
            .collect(Collectors.toList());

    for (Dataset.Field.Simple fromField : fromDataset.getFields()) {
      // Besides the selected fields and those child names, the key field is always copied.
      if (!includeField(fromField.getName()) && !fromDataset.getKeyField().equals(fromField) && !includedChildFields.contains(fromField.getName())) {
        continue; // field not selected
      }
      Dataset.Field.Simple field = AGSDatasetFactory.clone(fromField);
      // Child fields, role and table are set after the clone has been added, and the table is the
      // result dataset's table.
      resultDataset.addField(field, true);
      field.setChildFields(fromField.getChildFields());
      field.setRole(fromField.getRole());
      field.setTable(resultDataset.getTable());
    }

    Dataset.GeometryField geometryField = Utils.getGeometryField(resultDataset.getFields()).orElse(null);
    if (geometryField != null) {
      FeatureClass.SpatialReference spatialReference = geometryField.getSpatialReference();
      // A geometry field needs a latest WKID or a WKT; having neither aborts the import.
      if (spatialReference == null || (spatialReference.getLatestWkid() == null && spatialReference.getWkt() == null)) {
        throw new RuntimeException("LayerSpatialReference Error: A defined WKID or WKT are required.");
      }
      else if (spatialReference.getLatestWkid() == null && spatialReference.getWkt() != null) {
        // Only a WKT is known: make sure it is defined in SDE and set it on the extent
        geometryField.setExtent(new FeatureLayer.Extent(null, null, null, null, SpatialReferenceFactorySDE.ensureDefinedInSDE(spatialReference.getWkt(), relationalDataStoreService)));
      }
    }
    // The dataset is stored in the workspace before the caller receives it.
    workspace.updateDataset(resultDataset);
    return resultDataset;
  }
}
