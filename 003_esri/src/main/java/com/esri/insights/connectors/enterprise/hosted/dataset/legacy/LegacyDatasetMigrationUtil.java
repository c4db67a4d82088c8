/*
 * Converts a legacy hosted dataset description into a PostgresDataset. upgrade works out which
 * fields each entity owns and merges entities that share a key field into one entity type. It
 * converts every field with upgradeField and infers relationships between entity types from how
 * their non-geometry fields overlap. It then picks a source. That is the named hosted table when
 * it exists, optionally wrapped in a query that adds a row-number key, or otherwise a snapshot
 * query that natural-full-joins the entities' tables. Table existence checks go through a static
 * cache shared by all instances.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class LegacyDatasetMigrationUtil {

  /**
   * Shared by every instance and keyed only by table name, so an answer computed with one
   * instance's predicate is reused by the others. Entries drop ten minutes after their last
   * access, and at most 1000 are kept.
   */
  private static final Cache<String, Boolean> TABLE_EXISTS_CACHE = CacheBuilder.newBuilder()
    .maximumSize(1000)
    .expireAfterAccess(10, TimeUnit.MINUTES)
    .build();

  /**
   * Called only on a cache miss for a table name.
   */
  private final Predicate<String> tableExists;

  public LegacyDatasetMigrationUtil(Predicate<String> tableExists) {
    this.tableExists = tableExists;
  }

  /**
   * Every GEOMETRY field gets the SDE spatial type. Display field and drawing info are copied only
   * when a service definition is also supplied, so a geometry field whose entity has none keeps
   * both null. Other types leave all three null.
   */
  static PostgresField upgradeField(HostedField field, @Nullable ServiceDefinition entityServiceDefinition) {
    String displayField = null;
    DrawingInfoNode drawingInfoNode = null;
    SpatialType spatialType = null;

    if (field.getType() == EsriFieldType.GEOMETRY && entityServiceDefinition != null) {
      displayField = entityServiceDefinition.getDisplayField();
      drawingInfoNode = entityServiceDefinition.getDrawingInfo();
    }

    if (field.getType() == EsriFieldType.GEOMETRY) {
      spatialType = SpatialType.SDE;
    }

    return new PostgresField.Builder(field.getName(), FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
      .withAlias(field.getAlias())
      .withRole(field.getRole())
      .withExtent(field.getExtent())
      .withGeometryType(field.getGeometryType())
      .withSpatialType(spatialType)
      .withExpression(field.getExpression())
      .withTable(field.getTable())
      .withInternalName(field.getInternalName())
      .withChildFields(field.getChildFields())
      .withDisplayField(displayField)
      .withDrawingInfo(drawingInfoNode)
      .build();
  }


  /**
   * Each pair of key-field groups is compared once, because j starts after i, so four groups give
   * six comparisons. Geometry fields are ignored, and every associated field name must be a key of
   * fields or the type lookup throws. Example: from-group A holds k,a,b and to-group B holds k,a.
   * A's list contains B's but not the reverse, so B relates to A as ONE_TO_MANY. Identical lists
   * give ONE_TO_ONE, and lists where neither contains the other give no relationship.
   */
  private static List<Relationship<EntityType<PostgresField>>> createRelationships(
    List<EntityType<PostgresField>> entityTypes,
    Map<String, Set<String>> fieldsAssociatedToKeyFields,
    Map<String, PostgresField> fields) {
    // Keyed by each entity type's key field names joined with commas.
    Map<String, EntityType<PostgresField>> keyToEntityType =
      entityTypes.stream().collect(StreamUtils.toLinkedMap(e -> String.join(",", e.getKeyFieldNames()), e -> e));

    List<Relationship<EntityType<PostgresField>>> relationships = new ArrayList<>();

    ArrayList<Map.Entry<String, Set<String>>> entries = new ArrayList<>(fieldsAssociatedToKeyFields.entrySet());
    for (int i = 0; i < entries.size(); i++) {
      Map.Entry<String, Set<String>> from = entries.get(i);
      List<String> fromAlpha = from.getValue().stream().filter(f -> fields.get(f).getType() != FieldType.GEOMETRY).collect(Collectors.toList());
      EntityType<PostgresField> fromEntityType = keyToEntityType.get(from.getKey());

      for (int j = i + 1; j < entries.size(); j++) {
        Map.Entry<String, Set<String>> to = entries.get(j);
        List<String> toAlpha = to.getValue().stream().filter(f -> fields.get(f).getType() != FieldType.GEOMETRY).collect(Collectors.toList());
        EntityType<PostgresField> toEntityType = keyToEntityType.get(to.getKey());

        if (fromAlpha.containsAll(toAlpha)) {
          if (toAlpha.containsAll(fromAlpha)) {
            // one to one
            relationships.add(new Relationship<>(fromEntityType, toEntityType, Relationship.Cardinality.ONE_TO_ONE));
          } else {
            // to is many to from
            relationships.add(new Relationship<>(toEntityType, fromEntityType, Relationship.Cardinality.ONE_TO_MANY));
          }
        } else if (toAlpha.containsAll(fromAlpha)) {
          // from is to many to
          relationships.add(new Relationship<>(fromEntityType, toEntityType, Relationship.Cardinality.ONE_TO_MANY));
        }
      }
    }

    return relationships;
  }


  /**
   * Keeps the hosted field order. A geometry field takes its service definition from the first
   * entity in its own list, so that list must be non-empty and its first id must be a key of
   * entityMap; otherwise get(0) or getServiceDefinition throws.
   */
  private static Map<String, PostgresField> createPostgresFields(List<HostedField> fields, Map<String, HostedEntity> entityMap) {
    return fields.stream().collect(StreamUtils.toLinkedMap(HostedField::getName, f -> {
      if (f.getType() == EsriFieldType.GEOMETRY) {
        String entity = f.getEntities().get(0);
        HostedEntity hostedEntity = entityMap.get(entity);
        return upgradeField(f, hostedEntity.getServiceDefinition());
      } else {
        return upgradeField(f, null);
      }
    }));
  }

  /**
   * Joins the tables of the entities that have a service definition, in entity order. With tables
   * a and b the query is SELECT * FROM a NATURAL FULL JOIN b, so columns with the same name merge.
   * Unlike the table path, warnings and required items are not carried over; the columns are the
   * internal names of the entity types' fields.
   */
  private static PostgresDataset createSnapshotDataset(
    Hosted hosted,
    Map<String, PostgresField> newFields,
    ArrayList<HostedEntity> entities,
    Map<String, Set<String>> fieldsAssociatedToEntities,
    List<EntityType<PostgresField>> entityTypes,
    List<Relationship<EntityType<PostgresField>>> relationships) {

    StringJoiner naturalJoin = new StringJoiner(" NATURAL FULL JOIN ", "SELECT * FROM ", "");
    for (HostedEntity entity : entities) {
      ServiceDefinition serviceDefinition = entity.getServiceDefinition();

      if (serviceDefinition != null) {
        String tableName = serviceDefinition.getTableName();
        naturalJoin.add(tableName);
      }
    }
    PostgresQuerySpec querySpec = new PostgresQuerySpec(naturalJoin.toString());
    PostgresSourceSql source = new PostgresSourceSql(
      querySpec,
      entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).map(PostgresField::getInternalName).collect(Collectors.toList()),
      null
    );

    return new PostgresDataset.Builder()
      .withSource(source)
      .withName(hosted.getName())
      .withConnectorId(hosted.getConnectorId())
      .withEntityTypes(entityTypes)
      .withRelationships(relationships)
      .withState(hosted.getState())
      .withCreated(hosted.getCreated())
      .build();
  }

  /**
   * A field goes to an entity if it is one of that entity's own key fields, or if it is a key of
   * no entity and that entity is first in the field's list. So a non-key field lands in at most
   * one entity, while a key field lands in every entity whose key list names it. Example: E1 is
   * keyed id and E2 is keyed id2, and field x lists E2 then E1; x goes to E2 only, and id goes to
   * E1 only. Because of short-circuiting, only non-key fields need a non-empty entity list.
   */
  private static Map<String, Set<String>> getFieldsExclusiveToEntities(Collection<HostedField> fields, Collection<HostedEntity> entities) {
    List<String> allKeys = new ArrayList<>();
    entities.stream().forEach(f -> allKeys.addAll(Arrays.asList(f.getKeyField().split(","))));
    return entities.stream().collect(StreamUtils.toLinkedMap(HostedEntity::getId, e -> fields.stream()
      .filter(f -> Arrays.asList(e.getKeyField().split(",")).contains(f.getName()) ||
        !allKeys.contains(f.getName()) && f.getEntities().get(0).equals(e.getId()))
      .map(HostedField::getName)
      .collect(StreamUtils.toLinkedHashSet())));
  }


  /**
   * Runs its steps in dependency order: field memberships, key-field groups, converted fields,
   * entity types, relationships, then the source.
   */
  public PostgresDataset upgrade(Hosted hosted) {
    List<HostedField> fields = hosted.getFields();

    Map<String, HostedEntity> entityMap = new LinkedHashMap<>(hosted.getEntityMap());

    ArrayList<HostedEntity> entities = new ArrayList<>(entityMap.values());
    // Unlike the exclusive sets built below, a field listed under several entities appears under
    // each of them here; these full sets drive relationship inference.
    Map<String, Set<String>> fieldsAssociatedToEntities = entities.stream().collect(StreamUtils.toLinkedMap(HostedEntity::getId,
      e -> fields.stream().filter(f -> f.getEntities().contains(e.getId())).map(HostedField::getName).collect(StreamUtils.toLinkedHashSet())));

    // used for relationships
    Map<String, Set<String>> fieldsAssociatedToKeyFields = new LinkedHashMap<>();
    // Entities with the same keyField string share one set, so their field memberships are merged
    // before the relationship comparison.
    for (HostedEntity entity : entities) {
      fieldsAssociatedToKeyFields.computeIfAbsent(entity.getKeyField(), k -> new LinkedHashSet<>()).addAll(fieldsAssociatedToEntities.get(entity.getId()));
    }

    Map<String, Set<String>> fieldsExclusiveToEntities = getFieldsExclusiveToEntities(fields, entities);

    Map<String, Set<String>> fieldsPerKeyField = new LinkedHashMap<>();
    for (Map.Entry<String, Set<String>> entry : fieldsExclusiveToEntities.entrySet()) {
      String entityId = entry.getKey();
      Set<String> fieldsInEntity = entry.getValue();
      // entityId comes from HostedEntity.getId, so it must equal the entity's key in entityMap;
      // otherwise this lookup returns null and getKeyField throws.
      String keyField = entityMap.get(entityId).getKeyField();
      fieldsPerKeyField.computeIfAbsent(keyField, k -> new LinkedHashSet<>()).addAll(fieldsInEntity);
    }


    // Build new entity types & relationships
    Map<String, PostgresField> newFields = createPostgresFields(fields, entityMap);

    // Builds one entity type per distinct keyField string, in first-seen order. Fields follow
    // newFields order, which is hosted field order, not the order of the set. Key names come from
    // splitting keyField on commas, so a key of a,b yields two names.
    List<EntityType<PostgresField>> entityTypes =
      fieldsPerKeyField.entrySet().stream().map(e -> {
        String keyField1 = e.getKey();
        Set<String> fieldsWithSameKeyField = e.getValue();
        List<PostgresField> postgresFields = newFields.values().stream().filter(f -> fieldsWithSameKeyField.contains(f.getName())).collect(Collectors.toList());
        return new EntityType<>(Arrays.asList(keyField1.split(",")), postgresFields);
      }).collect(Collectors.toList());

    List<Relationship<EntityType<PostgresField>>> relationships = createRelationships(
      entityTypes,
      fieldsAssociatedToKeyFields,
      newFields
    );


    // Build source specification
    // if it has a table, we can use that as source, and the dataset is a "view"
    // otherwise we have to snapshot the data using SQL
    if (hosted.getTable() != null && tableExists(hosted.getTable())) {
      List<String> columns = entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).map(PostgresField::getInternalName).collect(Collectors.toList());

      SourceDatabase<PostgresQuerySpec> source;
      // A dotted name is read as schema then table, so s.t gives schema s and table t; only the
      // first two parts are used.
      if (hosted.getTable().contains(".")) {
        String[] split = hosted.getTable().split("\\.");
        source = new PostgresSourceTable(new CatalogTable(split[0], split[1]), columns);
      } else {
        // With no dot there is no schema, and the table stays unqualified.
        source = new PostgresSourceTable(new CatalogTable(null, hosted.getTable()), columns);
      }

      if (hosted.getFlatViewEntity() != null) {
        // in this case we need to create a view of the table to add a unique autonumber column.
        PostgresField flatViewKeyField = newFields.get(entityMap.get(hosted.getFlatViewEntity()).getKeyField());
        // The row number takes the key column's enquoted internal name, while the table name is
        // inserted as given. With table s.t, the query selects the row number followed by every
        // column of s.t.
        PostgresQuerySpec querySpec = new PostgresQuerySpec(String.format("SELECT ROW_NUMBER() OVER() AS %s,* FROM %s",
          IdentifierEnquoterPostgres.ENQUOTER.enquote(flatViewKeyField.getInternalName()), hosted.getTable()));
        // The plain table source built above is passed along as the third argument, next to the
        // query.
        source = new PostgresSourceSql(
          querySpec,
          columns,
          source
        );
      }

      // Only this path carries warnings and required items; each required item becomes a source
      // feature layer item built from its id.
      return new PostgresDataset.Builder()
        .withName(hosted.getName())
        .withSource(source)
        .withConnectorId(hosted.getConnectorId())
        .withWarnings(hosted.getWarnings())
        .withCreated(hosted.getCreated())
        .withState(hosted.getState())
        .withEntityTypes(entityTypes)
        .withRelationships(relationships)
        .withSourceItems(
          hosted
            .getRequiredItems()
            .stream()
            .map(r -> new PostgresDataset.SourceFeatureLayerItem(r.getId(), null, true))
            .collect(Collectors.toList())
        )
        .build();
    } else {
      return createSnapshotDataset(hosted, newFields, entities, fieldsAssociatedToEntities, entityTypes, relationships);
    }
  }

  /**
   * An ExecutionException from the cache is rethrown through InsightsException.propagate. An
   * unchecked exception from the predicate surfaces from Guava as UncheckedExecutionException,
   * which this catch does not handle.
   */
  private boolean tableExists(String table) {
    try {
      return TABLE_EXISTS_CACHE.get(table, () -> tableExists.test(table));
    } catch (ExecutionException e) {
      throw InsightsException.propagate(e);
    }
  }

}
