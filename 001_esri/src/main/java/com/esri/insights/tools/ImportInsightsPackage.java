/*
 * Imports an uploaded package into a workspace, loading each packaged dataset's files into new
 * tables and recording the results. The constructor rejects packages that have an error file or an
 * unsupported version. importInsightsPackage writes plain results as they are and sends dataset
 * items through importPackageResult, which loads one table per entity type and builds a SELECT
 * over them with constructJoinSql and appendJoins. tableFieldInternalNames, filled per table
 * during loading, lets join conditions use each table's own column names. Subclasses supply
 * escaping, naming, field conversion, loading and the result dataset type.
 */
package com.esri.insights.tools;

import com.esri.insights.InsightsPackage;
import com.esri.insights.InsightsPackageImporter;
import com.esri.insights.PackageItem;
import com.esri.insights.PackageResult;
import com.esri.insights.PackageResult.FileEntityType;
import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.Workspace;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Base abstract class for importing Insights Packages.
 */
public abstract class ImportInsightsPackage<F extends Field, D extends Dataset<F>> {
  /**
   * Import Table Database Prefix
   */
  protected static final String IMPORT_TABLE_PREFIX = "_import";

  protected final DataSource dataSource;
  protected final InsightsPackageImporter importer;
  protected final InsightsPackage insightsPackage;
  /**
   * self supplies the default connector attached to error results.
   */
  protected final Self self;
  // Maps each loaded table to its field names in the package and their internal names.
  private final Map<String, Map<String, String>> tableFieldInternalNames = new LinkedHashMap<>();

  /**
   * Packages import.
   *
   * @param dataSource   the datasource to import to
   * @param uploadedFile to import
   */
  public ImportInsightsPackage(DataSource dataSource,
                               UploadedFile uploadedFile,
                               Self self) {
    this.dataSource = dataSource;
    this.importer = new InsightsPackageImporter(uploadedFile);
    this.self = self;

    // An error file in the upload stops construction before the package is read.
    if (importer.doesErrorFileExist()) {
      throw Errors.PACKAGE_IMPORTER_FAILED.exception("reason", "The package is in an ERROR state");
    }

    try {
      this.insightsPackage = importer.getInsightsPackage();
      if (!insightsPackage.isSupported()) {
        throw Errors.PACKAGE_IMPORTER_FAILED.exception("reason", "The package version is unsupported");
      }
    } catch (IOException e) {
      // An IOException from reading the package is rethrown unchecked.
      throw Throwables.propagate(e);
    }
  }

  public InsightsPackage.PackageType getPackageType() {
    return insightsPackage.getType();
  }

  /**
   * Each packaged result is handled on its own: a failure is caught and stored under that result
   * id as an ErrorResult with the default connector, and the loop goes on with the next item.
   * Returns the importer's package item JSON.
   */
  public JsonNode importInsightsPackage(Workspace workspace, boolean updateExisting) throws IOException {
    Map<String, PackageResult> items = insightsPackage.getPackagedResults();

    for (Map.Entry<String, PackageResult> item : items.entrySet()) {
      String resultId = item.getKey();
      try {
        PackageResult packageResult = item.getValue();
        if (packageResult.getResult() instanceof PackageItem) {
          PackageItem dataset = (PackageItem) packageResult.getResult();
          List<FileEntityType> fileEntityTypes = packageResult.getFileEntityTypes();

          importPackageResult(workspace, resultId, dataset, fileEntityTypes, updateExisting);

        } else {
          // Non-dataset results are written unchanged; updateExisting chooses update over insert.
          if (updateExisting) {
            workspace.updateResult(resultId, packageResult.getResult());
          } else {
            workspace.insertResult(resultId, packageResult.getResult());
          }
        }
      } catch (Exception e) {
        com.esri.insights.api.Error error = InsightsException.unknown(e).getError();
        workspace.updateResult(resultId, new ErrorResult(error, self.getDefaultConnector()));
      }
    }

    return importer.getPackageItemJson();
  }

  private void importPackageResult(Workspace workspace, String resultId, PackageItem dataset,
                                   List<FileEntityType> fileEntityTypes, boolean updateExisting) {
    try {
      Map<String, String> resultFileToTableName = new LinkedHashMap<>(); //maps file name in package to current table name
      Map<EntityType<F>, String> resultEntityTypeToTable = new LinkedHashMap<>();
      Map<EntityType<BaseField>, EntityType<F>> inToResultEntity = new LinkedHashMap<>();
      // The placeholder has no entity types, no relationships and a null SQL; it is inserted only
      // for a new result so the id exists while tables load, and the updateResult at the end
      // replaces it.
      Result placeholder = generateResultDataset(dataset.getDatasetName(), new ArrayList<>(), new ArrayList<>(), null);

      if (!updateExisting) {
        workspace.insertResult(resultId, placeholder);
      }
      // Collects field names already given to an earlier entity type, so each name appears in only
      // one result entity type.
      List<String> existingFields = new ArrayList<>();
      for (int i = 0; i < dataset.getEntityTypes().size(); i++) {
        EntityType<BaseField> importEntity = dataset.getEntityTypes().get(i);
        // Entity types and file entity types are paired by index, so both lists must have the same
        // order and length.
        FileEntityType fileEntityType = fileEntityTypes.get(i);

        String targetTable = generateRandomTableIdentifier();
        resultFileToTableName.put(fileEntityType.getFileName(), targetTable);

        List<F> fields = importEntity.getFields().stream()
            .map(f -> convertToField(f, targetTable)).collect(Collectors.toList());
        // Records package field name to internal name for this table; when two fields share a name
        // the first one wins.
        tableFieldInternalNames.put(targetTable, fields.stream()
            .collect(Collectors.toMap(f -> f.getName(), f -> fieldInternalName(f), (a, b) -> a, LinkedHashMap::new)));

        List<F> keyFields = fields.stream()
            .filter(f -> importEntity.getKeyFieldNames().contains(f.getName()))
            .collect(Collectors.toList());

        // Data is loaded before the reference is added, so a failed load leaves no reference for
        // that table.
        loadData(targetTable, fields, keyFields, fileEntityType.getFileName());
        workspace.addReference(resultId, new Reference(Reference.Type.TABLE, targetTable));
        // Key names stay complete, but fields already taken by an earlier entity type are dropped;
        // e.g. A with [id,name] and B with [id,score], both keyed on id, give B the fields [score]
        // and the keys [id].
        EntityType<F> resultEntityType = new EntityType<>(keyFields.stream().map(Field::getName)
            .collect(Collectors.toList()), fields.stream().filter(f -> !existingFields.contains(f.getName())).collect(Collectors.toList()));
        existingFields.addAll(resultEntityType.getFields().stream().map(Field::getName)
            .collect(Collectors.toList()));

        resultEntityTypeToTable.put(resultEntityType, targetTable);
        inToResultEntity.put(importEntity, resultEntityType);
      }
      // Relationships are rebuilt by looking up each side's imported entity type in
      // inToResultEntity; a side that is not found maps to null.
      List<Relationship<EntityType<F>>> resultRelationships = dataset.getRelationships().stream().map(r -> {
        EntityType<F> left = inToResultEntity.get(r.getLeft());
        EntityType<F> right = inToResultEntity.get(r.getRight());
        return new Relationship<>(left, right, r.getCardinality());
      }).collect(Collectors.toList());

      String finalSql = constructJoinSql(resultEntityTypeToTable, fileEntityTypes, resultFileToTableName);
      Result finalResult = generateResultDataset(dataset.getDatasetName(),
          new ArrayList<>(resultEntityTypeToTable.keySet()), resultRelationships, finalSql);
      workspace.updateResult(resultId, finalResult);
    } catch (Exception e) {
      // Any failure, including an IOException from loadData, is rethrown unchecked and then caught
      // per item in importInsightsPackage.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Produces SQL such as "SELECT t0.a,t1.b FROM tableA t0 FULL JOIN ...". Aliases follow the key
   * order of entityTypeToTable, which is load order, and the i-th entity type is paired with
   * fileEntityTypes.get(i) for its related files. Each selected column is the alias plus the
   * escaped internal name.
   */
  private String constructJoinSql(Map<EntityType<F>, String> entityTypeToTable,
                                  List<FileEntityType> fileEntityTypes,
                                  Map<String, String> resultFileToTableName) {
    List<String> fieldSql = new ArrayList<>();

    List<EntityType<F>> entityTypes = new ArrayList<>(entityTypeToTable.keySet());
    Map<EntityType<F>, String> entityTypeToAlias = new LinkedHashMap<>();
    Map<EntityType<F>, FileEntityType> entityTypeToFileRel = new LinkedHashMap<>();
    int i = 0;
    for (EntityType<F> entityType : entityTypes) {
      String tableAlias = "t" + i;
      entityTypeToAlias.put(entityType, tableAlias);
      entityTypeToFileRel.put(entityType, fileEntityTypes.get(i));
      fieldSql.addAll(entityType.getFields().stream().map(f ->
          String.format("%s.%s", tableAlias, escapeIdentifier(fieldInternalName(f)))).collect(Collectors.toList()));
      i++;
    }

    StringBuilder fromSql = new StringBuilder();

    // The first loaded entity type becomes the FROM table and the start of the join walk.
    EntityType<F> startEntityType = entityTypes.get(0);

    // A single entity type needs no joins; entityTypes is a separate list, so appendJoins can
    // remove from it without touching the map.
    if (entityTypes.size() > 1) {
      appendJoins(entityTypeToTable, entityTypes, entityTypeToAlias, entityTypeToFileRel,
          resultFileToTableName, fromSql, startEntityType);
    }

    return new StringBuilder("SELECT ").append(String.join(",", fieldSql)).append(" FROM ")
        .append(escapeIdentifier(entityTypeToTable.get(startEntityType))).append(" ").append(entityTypeToAlias.get(startEntityType))
        .append(fromSql.toString()).toString();
  }

  /**
   * Walks depth-first. The current entity type is removed from entityTypes to mark it visited.
   * Each related file is then resolved to its table and entity type, and an unvisited neighbour
   * gets a FULL JOIN on the listed keys before the walk continues from it. Each entity type is
   * therefore joined at most once.
   */
  private void appendJoins(Map<EntityType<F>, String> entityTypeToTableName, List<EntityType<F>> entityTypes,
                           Map<EntityType<F>, String> entityTypeToAlias, Map<EntityType<F>, FileEntityType> entityTypeToFileRel,
                           Map<String, String> resultFileToTableName, StringBuilder fromSql, EntityType<F> entityType) {
    entityTypes.remove(entityType);
    String tableAlias = entityTypeToAlias.get(entityType);

    Map<String, List<String>> relatedFileEntityFields = entityTypeToFileRel.get(entityType).getRelatedFileEntityFields();
    for (Map.Entry<String, List<String>> entry : relatedFileEntityFields.entrySet()) {
      String tableName = resultFileToTableName.get(entry.getKey());

      // Reverse lookup of the entity type whose table has that name; an unknown file gives a null
      // table name and no match.
      Optional<EntityType<F>> neighbourOpt = entityTypeToTableName.entrySet().stream().filter(e -> e.getValue().equals(tableName)).map(Map.Entry::getKey).findFirst();
      if (neighbourOpt.isPresent() && entityTypes.contains(neighbourOpt.get())) {
        EntityType<F> neighbour = neighbourOpt.get();

        String neighbourTableName = entityTypeToTableName.get(neighbour);
        String neighbourTableAlias = entityTypeToAlias.get(neighbour);
        List<String> keyFields = entry.getValue();

        // Each key name is used on both sides, as the internal name of that field in each table,
        // e.g. keys [k1,k2] give t0.k1=t1.k1 AND t0.k2=t1.k2.
        String currentTableName = entityTypeToTableName.get(entityType);
        fromSql.append(" FULL JOIN ").append(escapeIdentifier(neighbourTableName)).append(" ").append(neighbourTableAlias)
            .append(" ON ").append(keyFields.stream().map(key -> String.format("%s.%s=%s.%s",
            tableAlias, escapeIdentifier(keyInternalName(currentTableName, key)),
            neighbourTableAlias, escapeIdentifier(keyInternalName(neighbourTableName, key)))).collect(Collectors.joining(" AND ")));

        appendJoins(entityTypeToTableName, entityTypes, entityTypeToAlias, entityTypeToFileRel, resultFileToTableName, fromSql, neighbour);
      }
    }
  }

  /**
   * Falls back to the key itself when the table or the field was not recorded.
   */
  private String keyInternalName(String tableName, String key) {
    return tableFieldInternalNames.getOrDefault(tableName, new LinkedHashMap<>()).getOrDefault(key, key);
  }

  protected abstract String escapeIdentifier(String identifier);

  /**
   * Gives the column name stored in tableFieldInternalNames and used in the SELECT list and join
   * conditions.
   */
  protected abstract String fieldInternalName(F field);

  /**
   * Called once per entity type to name its new table.
   */
  protected abstract String generateRandomTableIdentifier();

  protected abstract F convertToField(BaseField baseField, String tableName);

  /**
   * Receives the name of the entity's data file within the package.
   */
  protected abstract void loadData(String tableName, List<F> fields, List<F> keyFields, String fileName) throws IOException;

  /**
   * Called twice per dataset: once for the empty placeholder with null SQL and once for the final
   * result with the join SQL.
   */
  protected abstract D generateResultDataset(String name, List<EntityType<F>> entityTypes,
                                             List<Relationship<EntityType<F>>> relationships, String sql);
}
