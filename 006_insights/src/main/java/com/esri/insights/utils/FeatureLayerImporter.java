/*
 * Copies the features of a feature layer query into a hosted dataset whose fields follow the
 * source dataset's selected fields. The inherited getResultDataset calls the overridden
 * createDataset on first use. That override rewrites the field names in the drawing info and the
 * display field to the new dataset's internal names. doImport then derives the query's output
 * fields from that dataset and adds an objectid key when statistics or distinct are requested. It
 * hands off to importFeatures, which streams fetched features through a queue into a
 * FeaturesLoader and finishes it. The addingFeatures flag is false for the first importFeatures
 * call and true for every later call on the same importer.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.client.Query;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FeatureLayerImporter<T extends SimpleDataset> extends SimpleDatasetImporter<T> {

  private final boolean extractDateComponents;
  private final Integer maxRecordCount;
  /**
   * Replaced by createDataset with a deep copy whose field references use the result dataset's
   * internal names; left as given when null.
   */
  private JsonNode drawingInfo;
  /**
   * Rewritten by createDataset to the matching internal name, or set to null when the result
   * dataset has no such field.
   */
  private String displayField;
  /**
   * Passed to each new FeaturesLoader before being set to true, so only the first import on this
   * importer sees false.
   */
  private boolean addingFeatures = false;
  private ExtractType extractType;

  public FeatureLayerImporter(Workspace workspace,
                              ServiceUrlProvider serviceUrlProvider,
                              RelationalDataStoreService relationalDataStoreService,
                              FeatureServiceServiceAGS featureServiceService,
                              T sourceDataset, List<String> fields,
                              boolean replaceSource,
                              boolean extractDateComponents,
                              ExtractType extractType,
                              Integer maxRecordCount,
                              JsonNode drawingInfo,
                              String displayField) {
    super(workspace, relationalDataStoreService, featureServiceService, serviceUrlProvider, sourceDataset, fields, replaceSource);
    this.extractDateComponents = extractDateComponents;
    this.displayField = displayField;
    this.drawingInfo = drawingInfo;
    this.maxRecordCount =  maxRecordCount;
    this.extractType = extractType;
  }

  protected HostedDataset.Simple createDataset(String outDataset, T fromDataset) {
    HostedDataset.Simple dataset = super.createDataset(outDataset, fromDataset);

    if (drawingInfo != null) {
      // Works on a deep copy so the caller's JsonNode is not altered; the cast requires the
      // drawing info root to be a JSON object.
      ObjectNode node = (ObjectNode) drawingInfo.deepCopy();

      for (String f : new String[] {"field", "field1", "field2", "field3"}) {
        // Jackson's findParent returns the first object, searched depth first, that holds this
        // key, so only one occurrence of each key name is rewritten.
        ObjectNode fieldNode = node.findParent(f);
        // asText(null) yields null for a null or missing value; an empty string is filtered out by
        // the check below.
        String s = fieldNode != null ? fieldNode.at("/" + f).asText(null) : null;

        // Only update field references that are present in the import config.
        // Since all fields are not loaded, use the dataset in creation to only
        // changes fields that are valid in the import
        if (s != null && !s.isEmpty() && dataset.hasField(s)) {
          // Say the renderer has field1 set to "Pop" and the result dataset has Pop with internal
          // name pop_1: field1 becomes pop_1.
          fieldNode.put(f, dataset.getField(s).getInternalName());
        }
      }
      // The shared field is swapped only after every key has been rewritten in the copy.
      drawingInfo = node;
    }

    // A display field that was not imported is dropped rather than kept as a name the result
    // dataset cannot resolve.
    if (displayField != null && dataset.hasField(displayField)) {
      displayField = dataset.getField(displayField).getInternalName();
    }
    else {
      displayField = null;
    }
    return dataset;
  }

  public void doImport(FeatureLayerQuery query) {
    HostedDataset.Simple resultDataset = getResultDataset();
    FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
    // Geometry fields are left out of the outFields list; whether geometry is returned is decided
    // later by getQuery using geometryField.isPresent().
    List<String> outFields = resultDataset.getFields().stream()
            .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
            .map(Dataset.Field::getName)
            .collect(Collectors.toList());

    // Overwrites any outFields already set on the query with the comma-joined list, for example
    // "NAME,POP".
    query.outFields = String.join(",", outFields);

    FeatureLayer info = featureLayerClient.getInfo();

    if (query.hasStatistics() || query.distinct) {
      // remove any statistics which are not included in outFields
      if (query.outStatistics != null) {
        // With outFields NAME and POP, a statistic on AREA is removed, while statistics on NAME or
        // POP stay.
        query.outStatistics.removeIf(outStatistic -> outFields.contains(outStatistic.outStatisticFieldName) == false);
      }

      // The cast requires an existing key field to be a Simple field.
      Dataset.Field.Simple keyField = resultDataset.hasKeyField() ? (Dataset.Field.Simple) resultDataset.getKeyField() : null;
      if (keyField == null) {
        //add key field for stats
        keyField = resultDataset.addField("objectid", "objectid", esriFieldType.esriFieldTypeOID, true,null);
        // The new OID field becomes the key only when none existed, so an existing key is never
        // replaced.
        resultDataset.setKeyField(keyField.getName());
      }

    }

    importFeatures(featureLayerClient, resultDataset, query, info);
  }

  private void importFeatures(FeatureLayerClient featureLayerClient, HostedDataset.Simple resultDataset, FeatureLayerQuery featureLayerQuery, FeatureLayer info) {
    Optional<Dataset.GeometryField> geometryField = Utils.getGeometryField(resultDataset.getFields());

    // outSR stays null when the result dataset has no geometry field, and getQuery is told that
    // there is no geometry.
    FeatureClass.SpatialReference outSR = geometryField.map(Dataset.GeometryField::getSpatialReference).orElse(null);
    Query query = featureLayerQuery.getQuery(geometryField.isPresent(), outSR);
    // The loader gets the flag's current value; it is set to true on the next line.
    FeaturesLoader loader = new FeaturesLoader(workspace, relationalDataStoreService, featureServiceService, resultDataset, addingFeatures, maxRecordCount, drawingInfo, displayField);

    addingFeatures = true;

    esriGeometryType geometryType = geometryField.isPresent() ? geometryField.get().getGeometryType() : null;
    CopyToolUtils copyToolUtils = new CopyToolUtils(extractType, info, featureLayerQuery, geometryType);
    // Inner-class instance bound to copyToolUtils, so it shares that object's extract type, layer
    // info and query.
    CopyToolUtils.FetchFeaturesAndQueue featureExtractor = copyToolUtils.new FetchFeaturesAndQueue(featureLayerClient, query);

    TransferingQueue<FeatureLayer.Feature> featureIterator = copyToolUtils.copy(featureExtractor);

    // writeFeatures drains the queue filled by the extractor, and finish must follow it; it
    // receives the date-component option given at construction.
    loader.writeFeatures(featureIterator);
    loader.finish(extractDateComponents);
  }
}
