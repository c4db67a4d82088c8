/*
 * Builds the dataset that results from appending a geometry field to a Postgres-backed dataset,
 * and renumbers keys in a shape table so that appended points reuse the ids of existing points at
 * the same coordinates. createResultDataset picks one of two forms. In the denormalized form the
 * geometry joins the source entity type, or a new one-to-one entity type. In the normalized form,
 * fields whose cardinality matches the location fields move into a new entity type related
 * one-to-many to the source. Every path ends in buildDataset, which mixes the source state with
 * STATIC. updateKeyFieldInShapeTableToMatchExistingPoints runs on its own and only issues SQL
 * through the given SQLRunner.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods for doing AppendGeometry
 */
public interface AppendGeometryUtils {

  /**
   * @return list of point fields in specified entity type that have spatial reference equal to specified one. This is
   * list of possible candidates to be used as geometry fields for appending
   */
  private static List<PostgresField> getPointFieldsWithSameSref(
      SpatialReference targetSpatialReference,
      EntityType<PostgresField> entityType
  ) {
    // Keeps only point-type fields whose extent spatial reference equals the target, so the X/Y
    // values later extracted from them can be compared directly with those of the target geometry.
    return entityType.getFields().stream()
        .filter(f -> f.getGeometryType() == GeometryType.POINT)
        .filter(f -> f.getExtent().getSpatialReference().isEqualTo(targetSpatialReference))
        .collect(Collectors.toList());
  }

  /**
   * @return single integer key field in specified entity type, if it exists. It is used later to generate new
   * keys if necessary
   */
  private static PostgresField getSingleIntegerKeyField(
      PostgresDataset dataset,
      EntityType<PostgresField> entityType
  ) {
    // Keyless and composite-key entity types yield null, because the renumbering SQL takes MAX of
    // one key column and adds it as an integer offset.
    if (entityType.getKeyFieldNames().size() != 1) {
      return null;
    }
    PostgresField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
    // A non-integer single key also yields null; the caller treats null as "skip this entity
    // type".
    if (!keyField.getType().isInteger()) {
      return null;
    }
    return keyField;
  }

  /**
   * @param sqlRunner used for analysis of cardinality for possible normalization
   * @return dataset with entities representing result and relationships between source entity type and result
   */
  static PostgresDataset createResultDataset(
      SQLRunner sqlRunner,
      PostgresDataset sourceDataset,
      EntityType<PostgresField> sourceEntityType,
      List<PostgresField> sourceLocationFields,
      List<PostgresField> excludeFromPossibleDisplayFields,
      PostgresField newKeyField,
      List<PostgresField> sourceKeyFields,
      PostgresField geometryField,
      List<Warning> warnings,
      boolean isNormalize,
      SourceJoin<PostgresQuerySpec> source,
      CancellationService cancellationService
  ) {
    // isNormalize only asks for normalization; createNormalizedResultDataset may still fall back
    // to the denormalized form.
    if (isNormalize) {
      return createNormalizedResultDataset(
          sqlRunner,
          sourceDataset,
          sourceEntityType,
          sourceLocationFields,
          excludeFromPossibleDisplayFields,
          newKeyField,
          sourceKeyFields,
          geometryField,
          warnings,
          source,
          cancellationService
      );
    } else {
      return createDenormalizedResultDataset(
          sourceDataset,
          sourceEntityType,
          sourceKeyFields,
          geometryField,
          warnings,
          source
      );
    }
  }

  private static PostgresDataset createNormalizedResultDataset(
      SQLRunner sqlRunner,
      PostgresDataset sourceDataset,
      EntityType<PostgresField> sourceEntityType,
      List<PostgresField> sourceLocationFields,
      List<PostgresField> excludeFromPossibleDisplayFields,
      PostgresField newKeyField,
      List<PostgresField> sourceKeyFields,
      PostgresField geometryField,
      List<Warning> warnings,
      SourceJoin<PostgresQuerySpec> source,
      CancellationService cancellationService
  ) {
    // Asks the cardinality service, which runs SQL through sqlRunner, for the dataset fields whose
    // distinct values vary exactly with the location fields.
    Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields =
        new CardinalityServicePostgres(sqlRunner).getFieldsThatHaveSameCardinality(
            sourceDataset,
            sourceLocationFields,
            cancellationService
        );
    // If every source key field is among them, each location matches one source record, so a
    // separate location entity type would add nothing and the denormalized form is returned.
    if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
      return createDenormalizedResultDataset(
          sourceDataset,
          sourceEntityType,
          sourceKeyFields,
          geometryField,
          warnings,
          source
      );
    } else {
      // Gathers the key fields of every entity type, without duplicates, so none of them is moved
      // into the new entity type; moved fields are later stripped from every existing entity type,
      // which would take a key away from the entity type it identifies.
      List<PostgresField> allKeyFields = sourceDataset.getEntityTypes().stream()
          .map(e -> e.getKeyFields(sourceDataset.getFields()))
          .flatMap(Collection::stream)
          .distinct()
          .collect(Collectors.toList());
      return createNormalizedDataset(
          sourceDataset,
          sourceEntityType,
          newKeyField,
          excludeFromPossibleDisplayFields,
          geometryField,
          fieldsThatHaveSameCardinalityAsLocationFields.stream()
              .filter(f -> !allKeyFields.contains(f))
              .collect(Collectors.toList()),
          warnings,
          source
      );
    }
  }

  private static PostgresDataset createDenormalizedResultDataset(
      PostgresDataset sourceDataset,
      EntityType<PostgresField> sourceEntityType,
      List<PostgresField> sourceKeyFields,
      PostgresField geometryField,
      List<Warning> warnings,
      SourceJoin<PostgresQuerySpec> source
  ) {
    // When the source entity type already has a geometry field, the new geometry goes into a
    // separate entity type rather than becoming a second geometry field on the same one.
    if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
      // Well, this is a joint of this dataset with some other ones, so not only key fields must be created
      Map<PostgresField, PostgresField> newKeyFields = sourceKeyFields.stream()
          .collect(StreamUtils.toLinkedMap(f -> f, f -> {
            // Each key copy gets a name that is valid against the set of existing dataset field
            // names; that set is built from the source dataset only.
            String newKeyFieldName = PGUtils.getValidFieldName(
                f.getName(),
                sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet())
            );
            // The internal name equals the new name because the wrapping query below creates the
            // column under exactly that alias.
            return new PostgresField.Builder(f).withName(newKeyFieldName).withInternalName(newKeyFieldName).build();
          }));
      // Wraps the current table source in a subquery and selects every original key column again
      // under its new alias, so the new entity type's keys exist as real columns; for key id
      // renamed to k the query reads SELECT *,<id> AS <k> FROM (<source>) s with enquoted
      // identifiers.
      PostgresQuerySpec updatedQuerySpec = new PostgresQuerySpec(String.format(
          "SELECT *,%s FROM (%s) s",
          newKeyFields.entrySet().stream()
              .map(e -> IdentifierEnquoterPostgres.ENQUOTER.enquote(e.getKey().getInternalName()) + " AS "
                  + IdentifierEnquoterPostgres.ENQUOTER.enquote(e.getValue().getInternalName()))
              .collect(Collectors.joining(",")),
          source.getQuerySpec(IdentifierEnquoterPostgres.ENQUOTER).getTableSource()
      ));
      // Keeps the left and right sources, join type, join conditions and renamed columns of the
      // original join; only the query spec is replaced.
      PostgresSourceJoin updatedSource = new PostgresSourceJoin(
          updatedQuerySpec,
          source.getLeftSource(),
          source.getRightSource(),
          source.getJoinType(),
          source.getJoinConditions(),
          source.getRenamedColumns()
      );
      // The new entity type is keyed by the copied keys and holds those copies plus the geometry
      // field, whose display field is chosen from the source entity type's fields.
      EntityType<PostgresField> entityType =
          new EntityType<>(
              newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
              ListUtils.merge(
                  newKeyFields.values(),
                  Stream.of(new PostgresField.Builder(geometryField)
                      .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                      .build())
              )
          );
      // ONE_TO_ONE holds because both entity types take their keys from the same row of the
      // wrapped query.
      Relationship<EntityType<PostgresField>> relationship = new Relationship<>(
          entityType,
          sourceEntityType,
          Relationship.Cardinality.ONE_TO_ONE
      );
      //noinspection SuspiciousMethodCalls
      List<EntityType<PostgresField>> finalEntityTypes = ListUtils.merge(
          sourceDataset.getEntityTypes(),
          Stream.of(entityType)
      );
      // Existing relationships are kept as they are and the new one is appended; the dataset is
      // then built on updatedSource so the key aliases are available.
      List<Relationship<EntityType<PostgresField>>> finalRelationships = ListUtils.merge(
          sourceDataset.getRelationships(),
          Stream.of(relationship)
      );
      return buildDataset(
          finalRelationships,
          finalEntityTypes,
          sourceDataset.getName(),
          sourceDataset.getConnectorId(),
          sourceDataset.getSourceItems(),
          State.mix(sourceDataset.getState(), State.STATIC),
          warnings,
          updatedSource
      ).build();
    } else {
      // Just add a new field
      List<EntityType<PostgresField>> entityTypes = sourceDataset.getEntityTypes().stream()
          .map(e -> {
                // Only the entity type equal to the source one is replaced; every other entity
                // type passes through unchanged.
                if (Objects.equals(e, sourceEntityType)) {
                  // The replacement keeps the same key names and all existing fields and adds the
                  // geometry field with a display field chosen from those fields.
                  return SharedEntityTypeUtil.generateEntityType(
                      sourceEntityType,
                      sourceEntityType.getKeyFieldNames(),
                      ListUtils.merge(
                          sourceEntityType.getFields(),
                          Stream.of(new PostgresField.Builder(geometryField)
                              .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                              .build())
                      )
                  );
                }
                return e;
              }
          )
          .collect(Collectors.toList());
      // Relationships are recomputed against the new entity type list because one of its entries
      // is a newly built object, while the query source stays as it was.
      return buildDataset(
          CardinalityService.getUpdatedRelationships(
              sourceDataset.getRelationships(),
              entityTypes
          ),
          entityTypes,
          sourceDataset.getName(),
          sourceDataset.getConnectorId(),
          sourceDataset.getSourceItems(),
          State.mix(sourceDataset.getState(), State.STATIC),
          warnings,
          source
      ).build();
    }
  }

  /**
   * Creates the location entity type from the moved fields, the new key and the geometry, removes
   * the moved fields from every existing entity type, and links the new entity type one-to-many to
   * the source entity type.
   */
  private static PostgresDataset createNormalizedDataset(
      PostgresDataset sourceDataset,
      EntityType<PostgresField> sourceEntityType,
      PostgresField newKeyField,
      List<PostgresField> excludeFromPossibleDisplayFields,
      PostgresField geometryField,
      Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields,
      List<Warning> warnings,
      SourceDatabase<PostgresQuerySpec> source
  ) {
    List<PostgresField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
    entityFields.add(newKeyField);
    // The display field is picked before the geometry is added, from the moved fields only,
    // leaving out the new key and anything the caller excluded.
    entityFields.add(new PostgresField.Builder(geometryField).withDisplayField(
        FieldUtils.getDisplayField(
            entityFields.stream()
                .filter(f -> !Objects.equals(f, newKeyField) && !excludeFromPossibleDisplayFields.contains(f))
                .collect(Collectors.toList())
        )
    ).build());
    // The new entity type is keyed solely by newKeyField and is derived from the source entity
    // type.
    EntityType<PostgresField> entityType = SharedEntityTypeUtil.generateEntityType(
        sourceEntityType,
        Collections.singletonList(newKeyField.getName()),
        entityFields
    );
    List<EntityType<PostgresField>> finalEntityTypes = ListUtils.merge(
        sourceDataset.getEntityTypes().stream()
            .map(e -> {
              // Each moved field is removed from every existing entity type so that it lives only
              // in the new one; key fields were kept out of the moved set, so every key stays in
              // place.
              List<PostgresField> fields = e.getFields().stream()
                  .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o))
                  .collect(Collectors.toList());
              return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
            }),
        Stream.of(entityType)
    );
    // ONE_TO_MANY: one location record is shared by many source records, which is why the source
    // keys were not all in the matching-cardinality set.
    Relationship<EntityType<PostgresField>> relationship = new Relationship<>(
        entityType,
        sourceEntityType,
        Relationship.Cardinality.ONE_TO_MANY
    );
    // The new relationship is appended before recomputation, so it is updated against the final
    // entity types together with the existing ones.
    List<Relationship<EntityType<PostgresField>>> finalRelationships = CardinalityService.getUpdatedRelationships(
        ListUtils.merge(
            sourceDataset.getRelationships(),
            Stream.of(relationship)
        ),
        finalEntityTypes
    );
    return buildDataset(
        finalRelationships,
        finalEntityTypes,
        sourceDataset.getName(),
        sourceDataset.getConnectorId(),
        sourceDataset.getSourceItems(),
        State.mix(sourceDataset.getState(), State.STATIC),
        warnings,
        source
    ).build();
  }

  /**
   * Returns an unbuilt builder; every caller in this interface calls build() on it at once.
   */
  static PostgresDataset.Builder buildDataset(
      List<Relationship<EntityType<PostgresField>>> relationships,
      List<EntityType<PostgresField>> entityTypes,
      String name,
      String connectorId,
      List<PostgresDataset.SourceFeatureLayerItem> sourceItems,
      State state,
      List<Warning> warnings,
      SourceDatabase<PostgresQuerySpec> source
  ) {
    return new PostgresDataset.Builder()
        .withName(name)
        .withConnectorId(connectorId)
        .withEntityTypes(entityTypes)
        .withSourceItems(sourceItems)
        .withState(state)
        .withRelationships(relationships)
        .withWarnings(warnings)
        .withSource(source);
  }

  /**
   * Updates shape table, value of key field. It checks point fields of entity types with a single integer key in
   * given dataset which have same spatial reference as target, then builds temporary mapping tables between
   * coordinates and ids and uses these tables for assigning existing ids to records in shape table with matching
   * coordinates. Records without a match get their key offset by the sum of maximum existing keys.
   * <p>
   * If no such point fields are found, this method is a no-op.
   */
  static void updateKeyFieldInShapeTableToMatchExistingPoints(
      PostgresDataset dataset,
      SpatialReference targetSpatialReference,
      String targetGeometryFieldInternalName,
      PostgresField newKeyField,
      CatalogTable shapeTable,
      OGCFunctions ogcFunctions,
      SQLRunner sqlRunner,
      CancellationService cancellationService
  ) {
    // Becomes true once any entity type contributes a temp table and a MAX term; without one, no
    // SQL is run.
    boolean update = false;
    // Three joiners build separate SQL pieces: the temp-table scripts joined by ";", the id
    // lookups joined by "," to form COALESCE arguments, and the per-entity MAX terms joined by "+"
    // into one offset.
    StringJoiner tempTables = new StringJoiner(";");
    StringJoiner selectExistingOidSql = new StringJoiner(",");
    StringJoiner maxIdSql = new StringJoiner("+");
    // A single counter across all entity types and fields keeps the temp table names tmp0, tmp1,
    // ... unique within the script.
    int i = 0;
    for (EntityType<PostgresField> entityType : dataset.getEntityTypes()) {
      PostgresField keyField = getSingleIntegerKeyField(dataset, entityType);
      if (keyField == null) {
        continue;
      }
      List<PostgresField> pointFieldsWithSameSref = getPointFieldsWithSameSref(
          targetSpatialReference,
          entityType
      );
      if (pointFieldsWithSameSref.isEmpty()) {
        continue;
      }
      // The source query is built once per entity type and reused for every temp table of that
      // entity type and for its MAX term.
      String query = dataset.getQuery(
          entityType,
          pointFieldsWithSameSref
      );
      for (PostgresField field : pointFieldsWithSameSref) {
        String tempTable = "tmp" + i;
        i = i + 1;
        // Each temp table maps one point field's X/Y to the entity's key and is indexed on the
        // coordinates for the lookups; ON COMMIT DROP removes it at commit, so it must be used in
        // the same transaction as the update.
        String extractXYSql = StringTemplate.format(
            "CREATE TEMPORARY TABLE ${tempTable} ON COMMIT DROP AS SELECT ${sourceKeyField} id," +
                "${shapeX} _sx,${shapeY} _sy FROM (${sourceQuery}) t;" +
                "CREATE INDEX ON ${tempTable} (_sx,_sy);"
        )
            .put("tempTable", tempTable)
            .put("sourceKeyField", IdentifierEnquoterPostgres.ENQUOTER.enquote(keyField.getInternalName()))
            .put("sourceQuery", query)
            .put("shapeX", ogcFunctions.ST_X(IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName())))
            .put("shapeY", ogcFunctions.ST_Y(IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName())))
            .build();

        tempTables.add(extractXYSql);
        // A correlated subquery returns an id whose coordinates equal the shape row's; LIMIT 1
        // picks one when several records share a point, and the lookup yields NULL when none
        // match.
        selectExistingOidSql.add(
            StringTemplate.format("(SELECT id FROM ${tempTable} WHERE _sx=c._sx AND _sy=c._sy LIMIT 1)")
                .put("tempTable", tempTable)
                .build()
        );
      }
      // One MAX term per entity type, not per point field, since all that entity type's fields
      // share one key column.
      maxIdSql.add(
          StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
              .put("keyField", IdentifierEnquoterPostgres.ENQUOTER.enquote(keyField.getInternalName()))
              .put("sourceQuery", query)
              .build()
      );
      update = true;
    }
    if (update) {
      // The script adds temporary _sx/_sy columns to the shape table, fills and indexes them from
      // the target geometry, then sets each key to the first matching id in temp-table order, or
      // else to the sum of maxima plus the row's own key. With maxima 100 and 250 and no match,
      // key 7 becomes 357, above both maxima; the helper columns are dropped at the end.
      String sql = StringTemplate.format(
          tempTables.toString() +
              "ALTER TABLE ${shapeTable} ADD COLUMN _sx double precision, ADD COLUMN _sy double precision;" +
              "UPDATE ${shapeTable} SET _sx=${shapeX},_sy=${shapeY};" +
              "CREATE INDEX ON ${shapeTable} (_sx,_sy);" +
              "UPDATE ${shapeTable} c SET ${newKeyField}=COALESCE(${selectExistingOidSql},(${maxIdSql})+${newKeyField});" +
              "ALTER TABLE ${shapeTable} DROP COLUMN _sx, DROP COLUMN _sy;"
      )
          .put("shapeTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(shapeTable))
          .put("newKeyField", IdentifierEnquoterPostgres.ENQUOTER.enquote(newKeyField.getInternalName()))
          .put("maxIdSql", maxIdSql.toString())
          .put("selectExistingOidSql", selectExistingOidSql.toString())
          .put("shapeX", ogcFunctions.ST_X(IdentifierEnquoterPostgres.ENQUOTER.enquote(targetGeometryFieldInternalName)))
          .put("shapeY", ogcFunctions.ST_Y(IdentifierEnquoterPostgres.ENQUOTER.enquote(targetGeometryFieldInternalName)))
          .build();
      // The whole script, temp tables included, is sent in one execute call, which the ON COMMIT
      // DROP tables rely on.
      sqlRunner.execute(sql, cancellationService);
    }
  }
}
