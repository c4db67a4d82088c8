/*
 * Copies a dataset into hosted storage. A hosted dataset is only given the new id and updated in
 * the workspace. A single-entity dataset is extracted into one new hosted table. A multi-entity
 * dataset is extracted entity by entity into separate hosted tables, each with a sequential key,
 * and these are then rejoined by JoinToolSQL, with the entity that carries every key field as the
 * left side. createHostedDataset builds each table's schema and makes sure it has an OID key
 * field.
 */
package com.esri.insights.tools.copy;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.AGSTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolSQL;
import com.esri.insights.utils.IdGenerator;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.TransferingQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CopyTool extends AGSTool<CopyParameters> {
  /**
   * Kept so that the relational data store and feature service can be reached when loading
   * features.
   */
  private final ArcGISServerRelationalDataStoreContext context;

  public CopyTool(CopyParameters parameters, ArcGISServerRelationalDataStoreContext context) {
    super(parameters, context);
    this.context = context;
  }

  @Override
  protected Dataset execute (String outDataset) {
    Dataset<? extends Dataset.Field> datasetToCopy = params.dataset;
    if (datasetToCopy instanceof HostedDataset) {
      // No data is moved here: the same object is given the new id.
      datasetToCopy.setId(outDataset);
      workspace.updateDataset(datasetToCopy);
      return datasetToCopy;
    } else if (datasetToCopy instanceof Dataset.SingleEntity) {
      HostedDataset.Simple hostedDs = createHostedDataset(datasetToCopy.getFields(), datasetToCopy.getName(), outDataset);
      FeaturesLoader loader = new FeaturesLoader(workspace, context.relationalDataStoreService, (FeatureServiceServiceAGS) context.featureServiceService,
              hostedDs, false, null, null, null);
      // The extracted queue is streamed into the loader, and finish runs only after every feature
      // has been written.
      TransferingQueue<FeatureLayer.Feature> featureIterator = datasetToCopy.extract(new ExtractOptions(params.extractType, params.fields));
      loader.writeFeatures(featureIterator);
      loader.finish(false);
      return hostedDs;
    } else {
      // Any dataset that is neither hosted nor single-entity is handled as multi-entity; the cast
      // to MultiEntity inside assumes this.
      return multiEntityCopy((Dataset<? extends Dataset.Field.Multi>) datasetToCopy, outDataset);
    }
  }

  private HostedDataset multiEntityCopy(Dataset<? extends Dataset.Field.Multi> remoteDs, String outDataset) {
    List<HostedDataset> copiedDatasets = new ArrayList<>();
    Dataset.MultiEntity multiDataset = (Dataset.MultiEntity) remoteDs;
    Set<String> allKeyFields = new HashSet<>();
    Entity supersetEntity = null;
    HostedDataset supersetDataset = null;
    for (Entity entity : multiDataset.getEntities().values()) {
      // A key field string may hold several comma-separated names, and the set is their union
      // across entities; for example, "a,b" and "b" give {a, b}.
      Collections.addAll(allKeyFields, entity.getKeyField().split(","));
    }
    for (Map.Entry<String, Entity> entity : multiDataset.getEntities().entrySet()) {
      // Keeps the fields that belong to this entity and were also requested in params.fields.
      List<Dataset.Field> entityFields = remoteDs.getFields().stream()
              .filter(f -> f.getEntities().contains(entity.getKey()) && params.fields.contains(f.getName()))
              .collect(Collectors.toList());
      List<String> entityFieldNames = entityFields.stream().map(Dataset.Field::getName).collect(Collectors.toList());
      if (entityFields.isEmpty()) {
        // An entity with no requested fields produces no hosted table.
        continue;
      }
      List<String> entityKeyFields = allKeyFields.stream().filter(entityFieldNames::contains).collect(Collectors.toList());
      String entityOutDataset = workspace.insertDataset();
      HostedDataset.Simple hostedDs = createHostedDataset(entityFields, remoteDs.getName(), entityOutDataset);

      FeaturesLoader loader = new FeaturesLoader(workspace, context.relationalDataStoreService, (FeatureServiceServiceAGS) context.featureServiceService,
              hostedDs, false, null, null, null);
      TransferingQueue<FeatureLayer.Feature> featureIterator = remoteDs.extract(new ExtractOptions(params.extractType, entityFieldNames));
      List<FeatureLayer.Feature> features = new ArrayList<>();
      int id = 1;
      // Features are buffered and written in chunks of this size, and the remainder is written
      // after the loop.
      int chunkSize = (int) ConfigManager.getSetting(Settings.MAX_SDS_RECORD_COUNT_POLY);
      FeatureLayer.Feature feature;
      // take returning null marks the end of the extracted stream.
      while ((feature = featureIterator.take()) != null) {
        // Overwrites the key field with a per-entity sequence starting at 1.
        feature.attributes.put(hostedDs.getKeyField().getName(), id++);
        features.add(feature);
        if (features.size() >= chunkSize) {
          loader.writeFeatures(features);
          features.clear();
        }
      }

      if (!features.isEmpty()) {
        loader.writeFeatures(features);
      }
      // An entity qualifies when it holds every key field among its requested fields; if several
      // entities qualify, the last one wins.
      if (entityKeyFields.size() == allKeyFields.size()) {
        supersetEntity = entity.getValue();
        supersetDataset = hostedDs;
      }
      loader.finish(false);
      copiedDatasets.add(hostedDs);
    }
    if (supersetEntity == null) {
      // This is also thrown when some key field was not requested in params.fields, since then no
      // entity can match them all.
      throw new RuntimeException("Entity with all key fields not found");
    }
    // This local params shadows the tool's own params field from here on.
    JoinParameters params = new JoinParameters();
    params.leftDataset = supersetEntity.getId();
    Entity finalSupersetEntity = supersetEntity;
    List<String> hiddenFields = new ArrayList<>();
    HostedDataset finalSupersetDataset = supersetDataset;
    // The superset copy is removed from the list so that it is not joined to itself.
    copiedDatasets = copiedDatasets.stream().filter(copied -> !copied.getId().equals(finalSupersetDataset.getId())).collect(Collectors.toList());
    params.join = copiedDatasets.stream().map(dataset -> {
      List<JoinParameters.JoinField> fields = getFieldsInCommon(remoteDs, finalSupersetEntity, dataset);
      // Each left-side join field is renamed to a generated "f"-prefixed name, and those names are
      // collected in hiddenFields.
      List<JoinParameters.FieldRename> renames = fields.stream().map(field -> new JoinParameters.FieldRename(field.left, IdGenerator.generate("f"))).collect(Collectors.toList());
      hiddenFields.addAll(renames.stream().map(rn -> rn.outField).collect(Collectors.toList()));
      // An inner join keeps only rows whose key values match the superset entity.
      return new JoinParameters.Join(dataset.getId(), JoinParameters.JoinType.INNER, fields, renames);
    }).collect(Collectors.toList());
    JoinToolSQL joinTool = new JoinToolSQL(params, context, supersetDataset, copiedDatasets);
    return (HostedDataset) joinTool.run(outDataset);
  }

  private List<JoinParameters.JoinField> getFieldsInCommon(Dataset<? extends Dataset.Field.Multi> originalDataset, Entity finalSupersetEntity, Dataset<? extends Dataset.Field> dataset) {
    // Join fields are those of the original dataset that belong to the superset entity and also
    // exist by name in the copied dataset, each matched by equality on the same name.
    Set<String> rightDsFields = dataset.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toSet());
    return originalDataset.getFields().stream()
            .filter(f -> f.getEntities().contains(finalSupersetEntity.getId()) && rightDsFields.contains(f.getName()))
            .map(f -> new JoinParameters.JoinField(f.getName(), f.getName(), JoinParameters.JoinOperator.EQUALS))
            .collect(Collectors.toList());
  }

  private HostedDataset.Simple createHostedDataset(List <? extends Dataset.Field> fields, String name, String outDataset) {
    HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, name,
            context.relationalDataStoreService.generateSchemaTableName(), null, Dataset.State.STATIC,
            null, workspace, context.relationalDataStoreService);
    for (Dataset.Field f: fields) {
      Dataset.Field.Simple newField;
      // Geometry fields that have a geometry type keep their type and extent; all other fields
      // keep their field type and get a sanitized internal name.
      if (f instanceof Dataset.GeometryField && ((Dataset.GeometryField) f).getGeometryType() != null) {
        newField = resultDataset.createField(f.getName(), f.getAlias(), ((Dataset.GeometryField) f).getGeometryType(), ((Dataset.GeometryField) f).getExtent());
      } else {
        newField = resultDataset.createField(f.getName(), f.getAlias(), f.getType());
        newField.setInternalName(PostgresSanitizer.getSanitizedFieldName(newField.getName()));
      }
      newField.setChildFields(f.getChildFields());
      newField.setRole(f.getRole());
      newField.setTable(resultDataset.getTable());
      resultDataset.addField(newField);
    }
    // The first copied OID field becomes the key; if there is none, a generated OID field is
    // added. The multi-entity path then fills that key with 1..n.
    String keyField = fields.stream().filter(f1 -> f1.getType().equals(esriFieldType.esriFieldTypeOID)).map(Dataset.Field::getName).findFirst().orElse(null);
    if (keyField == null) {
      keyField = IdGenerator.generate("f");
      resultDataset.addField(resultDataset.createField(keyField,keyField, esriFieldType.esriFieldTypeOID));
    }
    resultDataset.setKeyField(keyField);
    return resultDataset;
  }
}
