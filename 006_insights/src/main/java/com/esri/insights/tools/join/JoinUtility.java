/*
 * Builds one joined multi-dataset by cloning the left dataset and then merging a clone of each
 * right dataset into it, one join at a time. Each right clone first gets the join's field renames.
 * Then names that clash with the result get unique names, and entity ids that clash get unique
 * ids. The caller's sqlAliases and originalFieldNames maps are filled in place, and state,
 * timestamp and required items are combined across all inputs.
 */
package com.esri.insights.tools.join;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.MultiDataset;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JoinUtility {
  private final RelationalDataStoreService relationalDataStoreService;
  private final Workspace workspace;

  public JoinUtility(RelationalDataStoreService relationalDataStoreService, Workspace workspace) {
    this.relationalDataStoreService = relationalDataStoreService;
    this.workspace = workspace;
  }

  /**
   * rightDatasets is read by index in step with joins, so it needs at least joins.size() entries;
   * the returned dataset holds the same field objects used as keys in both caller maps.
   */
  public HostedDataset.Multi createDataset(String outDataset, HostedDataset leftDataset,
      List<HostedDataset> rightDatasets, Map<Dataset.Field.Multi, String> sqlAliases, Map<Dataset.Field.Multi, String> originalFieldNames,
      List<JoinParameters.Join> joins) {
    // Only the result gets a fresh schema table name; the right clones below keep their own ids
    // and get no table, since only their fields and entities are copied in.
    HostedDataset.Multi resultDataset = AGSDatasetFactory.cloneAsMulti(leftDataset, outDataset, relationalDataStoreService.generateSchemaTableName(),
        leftDataset.computeState(Dataset.State.STATIC),
        leftDataset.getTimestamp(),
        workspace,
        relationalDataStoreService);
    resultDataset.getFields().forEach(f -> {
      String previousAlias = sqlAliases.put(f, "t");
    });
    // For left "A" and rights "B" and "C" the name becomes "A - B - C".
    String name = Stream.concat(Stream.of(leftDataset.getName()), rightDatasets.stream().map(Dataset::getName)).collect(Collectors.joining(" - "));
    resultDataset.setName(name);
    Collection<RequiredItem> requiredItems = new ArrayList<>(leftDataset.getRequiredItems());
    for (int i = 0; i < joins.size(); i++) {
      HostedDataset rightDataset = rightDatasets.get(i);
      resultDataset.setState(resultDataset.computeState(rightDataset.getState()));
      Long ts = rightDataset.getTimestamp();
      // Keeps the earliest non-null timestamp: a result at 100 joined with a right side at 80 ends
      // at 80, while a null right timestamp changes nothing.
      if (ts != null) {
        if (resultDataset.getTimestamp() != null) {
          resultDataset.setTimestamp(Math.min(resultDataset.getTimestamp(), ts));
        } else {
          resultDataset.setTimestamp(ts);
        }
      }
      requiredItems.addAll(rightDataset.getRequiredItems());
      JoinParameters.Join join = joins.get(i);
      HostedDataset.Multi copyRightDataset = AGSDatasetFactory.cloneAsMulti(rightDataset, rightDataset.getId(), null, null,
          null, workspace, relationalDataStoreService);
      // User renames run before the clash check so each field is tested under its final name.
      renameFields(copyRightDataset, join.renameFields, originalFieldNames);
      List<Dataset.Field.Multi> resultFields = resultDataset.getFields();
      List<Dataset.Field.Multi> rightDatasetFields = copyRightDataset.getFields();
      Collection<Entity> entities = copyRightDataset.getEntities().values();
      Map<String, String> entityKeyFields = new HashMap<>();
      // Key fields are captured per entity id before any clash renaming, so entities keyed on a
      // renamed field can be re-pointed below.
      entities.forEach(entity -> entityKeyFields.put(entity.getId(), entity.getKeyField()));
      for (Dataset.Field.Multi field : rightDatasetFields) {
        if (resultFields.stream().anyMatch(f -> f.getName().equals(field.getName()))) {
          // Candidates are checked against both result and right-side names, so the new name
          // clashes with neither.
          String newName = Utils.getUniqueNameFor(field.getName(),
              Stream.concat(resultFields.stream(), rightDatasetFields.stream())
                  .map(Dataset.Field::getName)
                  .collect(Collectors.toList()),
              Utils.Suffixer.UNDERSCORE);
          originalFieldNames.put(field, field.getName());
          entityKeyFields.forEach((k, v) -> {
            if (v.equals(field.getName())) {
              copyRightDataset.getEntity(k).setKeyField(newName);
            }
          });
          field.setName(newName);
          String sanitizedInternal = PostgresSanitizer.getSanitizedFieldName(newName);
          // An internal name is kept only when sanitizing changes the display name; otherwise it
          // is cleared.
          field.setInternalName(!newName.equals(sanitizedInternal) ? sanitizedInternal : null);
        }
      }
      Collection<Entity> renamedEntities = renameEntities(copyRightDataset, resultDataset);
      renamedEntities.forEach(resultDataset::addEntity);
      for (Dataset.Field.Multi field : copyRightDataset.getFields()) {
        resultDataset.addField(field);
        // Left fields use alias "t" and the first right dataset uses "t0", so no two inputs share
        // an alias.
        sqlAliases.put(field, ("t" + i));
      }
      resultFields = resultDataset.getFields();
      // Distinct display names can still sanitize to the same internal name, so the whole result
      // is rechecked after each join, recording the internal name before it changes.
      for (Dataset.Field.Multi field : resultFields) {
        if (resultFields.stream().anyMatch(f -> f != field && f.getInternalName().equals(field.getInternalName()))) {
          String newInternal = PostgresSanitizer.getSanitizedFieldName(field.getInternalName(), resultFields);
          originalFieldNames.put(field, field.getInternalName());
          field.setInternalName(newInternal);
        }
      }
    }
    requiredItems = requiredItems.stream().distinct().collect(Collectors.toList());
    resultDataset.setRequiredItems(requiredItems);
    return resultDataset;
  }

  /**
   * Gives each entity of dataset whose id is already taken in resultDataset, or by an earlier
   * entity of dataset, a unique unsuffixed id. Fields are detached from the old id at once but
   * reattached to the new id only after the loop, so a later entity whose id equals a generated id
   * does not also claim them. It returns dataset's own entity collection, with the ids changed in
   * place.
   */
  public static Collection<Entity> renameEntities(MultiDataset dataset, MultiDataset resultDataset) {
    Map<List<Dataset.Field.Multi>, String> renameMap = new HashMap<>();
    Collection<Entity> entities = dataset.getEntities().values();
    Collection<String> resultDatasetEntityIds = resultDataset.getEntityIds();
    List<String> allEntityIds = new ArrayList<>(resultDatasetEntityIds);
    for (Entity entity : entities) {
      String entityId = entity.getId();
      if (allEntityIds.contains(entityId)) {
        String newEntityId = Utils.getUniqueNameFor(entityId, allEntityIds, Utils.Suffixer.EMPTY);
        List<Dataset.Field.Multi> fields = dataset.getFields().stream().filter(field -> (field.isAssociatedWithEntity(entityId)))
            .peek(field -> field.disAssociateWithEntity(entityId)).collect(Collectors.toList());
        renameMap.put(fields, newEntityId);
        entity.setId(newEntityId);
      }
      // Every id joins the taken list, so later entities of the same dataset are checked against
      // it too.
      allEntityIds.add(entity.getId());
    }
    renameMap.forEach((mappedFields, mappedEntityId) -> mappedFields.forEach(field -> field.associateWithEntity(mappedEntityId)));
    return entities;
  }

  /**
   * Renames listed fields and their child fields and re-points entity key fields; with or without
   * renames, it then throws a RuntimeException if two fields share a display name.
   */
  private void renameFields(HostedDataset.Multi copyDataset, List<JoinParameters.FieldRename> renameFields,
      Map<Dataset.Field.Multi, String> originalFieldNames) {
    if (renameFields != null) {
      // Collectors.toMap throws IllegalStateException if one source field is listed twice.
      Map<String, String> renameFieldsMap = renameFields.stream().collect(Collectors.toMap(f -> f.field, f -> f.outField));
      Collection<Dataset.Field.Multi> fields = copyDataset.getFields();
      Map<List<String>, String> entities = new HashMap<>();
      for (Dataset.Field.Multi field : fields) {
        String fieldName = field.getName();
        if (renameFieldsMap.containsKey(fieldName)) {
          originalFieldNames.put(field, field.getInternalName());
          setFieldRename(fields, renameFieldsMap, field, renameFieldsMap.get(fieldName));
          // The lookup uses the old name, which the entities still hold as their key field; their
          // update waits until after the loop.
          entities.put(copyDataset.getEntitiesWithKeyField(fieldName), field.getName());
          if (!field.getChildFields().isEmpty()) {
            // If no child is itself listed, each child's lowercased name has the parent's old name
            // replaced by the new one, so parent "Date" renamed "When" turns child "date_year"
            // into "When_year". Otherwise only the listed children are kept, under their new
            // names.
            if (field.getChildFields().stream().noneMatch(renameFieldsMap::containsKey)) {
              List<String> renameChildFields = new ArrayList<>();
              field.getChildFields().forEach(childFieldName -> {
                Dataset.Field.Multi childField = (Dataset.Field.Multi) copyDataset.getField(childFieldName);
                originalFieldNames.put(childField, childField.getInternalName());
                setFieldRename(fields, renameFieldsMap, childField, childFieldName.toLowerCase().replace(fieldName.toLowerCase(), field.getName()));
                renameChildFields.add(childField.getName());
              });
              field.setChildFields(renameChildFields);
            } else {
              field.setChildFields(field.getChildFields().stream().filter(renameFieldsMap::containsKey)
                  .map(renameFieldsMap::get)
                  .collect(Collectors.toList()));
            }
          }
        }
      }
      entities.entrySet()
          .forEach(entry -> entry.getKey().forEach(e -> copyDataset.getEntity(e).setKeyField(entry.getValue())));
    }
    if (copyDataset.getFields().stream().anyMatch(f ->
        copyDataset.getFields().stream().anyMatch(f2 -> (f2 != f) && f.getName().equals(f2.getName())))) {
      throw new RuntimeException("duplicate field names");
    }
  }

  /**
   * If another field already has renameTo but is itself listed for renaming, the plain sanitized
   * name is used. Otherwise sanitizing also looks at the other fields to avoid an internal-name
   * clash.
   */
  private void setFieldRename(Collection<Dataset.Field.Multi> fields, Map<String, String> renameFieldsMap, Dataset.Field.Multi field, String renameTo) {
    Dataset.Field.Multi renameExists = fields.stream().filter(f -> f.getName().equals(renameTo)).findFirst().orElse(null);
    String sanitizedInternal;
    if (renameExists != null && renameFieldsMap.containsKey(renameTo)) {
      sanitizedInternal = PostgresSanitizer.getSanitizedFieldName(renameTo);
    } else {
      sanitizedInternal = PostgresSanitizer.getSanitizedFieldName(renameTo, fields);
    }
    field.setInternalName(!renameTo.equals(sanitizedInternal) ? sanitizedInternal : null);
    field.setName(renameTo);
  }
}
