/*
 * Builds the dataset produced by appending a geometry to a JDBC dataset, and aligns keys in a
 * generated shape table with the keys of existing point rows.
 * updateKeyFieldInShapeTableToMatchExistingPoints runs two UPDATE statements on the shape table.
 * The first shifts every new key past the summed maximum keys of the qualifying entity types. The
 * second overwrites the key of each shape row whose X and Y equal a source point's with that
 * point's key. createResultDataset picks a normalized layout (a new entity type related
 * ONE_TO_MANY to the source) or a denormalized one, and either way it is assembled by buildDataset
 * with the source state mixed with STATIC.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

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
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceJoinJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.CardinalityServiceJDBC;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.sde.SpatialReferenceSde;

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
 * Geolocating utils
 */
@SuppressWarnings({"Duplicates"})
public final class AppendGeometryUtils {
  // Throwing here means even a reflective call cannot create an instance.
  private AppendGeometryUtils() {throw new IllegalAccessError("utils class");}

  // Collects three pieces of SQL per qualifying entity type: its key column for COALESCE, its
  // point-match conditions, and a MAX(key) subquery. If no entity type has both a single integer
  // key and a point field in the target spatial reference, nothing is executed. The offset update
  // must run before the matching update. Otherwise rows that match no point would keep small keys
  // that can equal a copied source key. Example: maxima 10 and 25 give an offset of 35, so a shape
  // key of 3 becomes 38.
  public static void updateKeyFieldInShapeTableToMatchExistingPoints(DatasetJDBC dataset, SpatialReferenceSde targetSpatialReference, String targetGeometryFieldInternalName, FieldJDBC newKeyField, List<FieldJDBC> joinFields, CatalogTable shapeTable, SQLRunnerJDBC sqlRunner, SQLDialect dialect, CancellationService cancellationService) {
    // Set only when some entity type contributed; the joiners are empty otherwise and the SQL
    // built from them would be invalid.
    boolean update = false;
    StringJoiner maxIdSql = new StringJoiner("+");
    StringJoiner keyFields = new StringJoiner(",");
    StringJoiner conditions = new StringJoiner(" OR ");
    for (EntityType<FieldJDBC> entityType : dataset.getEntityTypes()) {
      FieldJDBC keyField = getSingleIntegerKeyField(dataset, entityType);
      // Composite or non-integer keys are skipped because the key is used in MAX and in numeric
      // addition.
      if (keyField == null) {
        continue;
      }

      List<FieldJDBC> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
      // Added only for entity types with matching points, so COALESCE
      // takes the first non-null source key in entity-type order.
      if (!pointFieldsWithSameSref.isEmpty()) {
        keyFields.add("t." + dialect.enquote(keyField.getInternalName()));
        QuerySpecification query = dataset.getQuerySpecification(entityType, pointFieldsWithSameSref, dialect);
        SQLFunction stX = dialect.getFunction(SQLFunctionName.ST_X);
        SQLFunction stY = dialect.getFunction(SQLFunctionName.ST_Y);
        // Each point field adds one OR-ed condition requiring exact equality of both X and Y with
        // the shape geometry, so a point with coordinates that differ only slightly does not
        // match.
        for (FieldJDBC field : pointFieldsWithSameSref) {

          String sql = new StringTemplate("(${sourceX} = ${newX} AND ${sourceY} = ${newY})")
            .put("sourceX", stX.translate("t." + dialect.enquote(field.getInternalName())))
            .put("sourceY", stY.translate("t." + dialect.enquote(field.getInternalName())))
            .put("newX", stX.translate("c." + dialect.enquote(targetGeometryFieldInternalName)))
            .put("newY", stY.translate("c." + dialect.enquote(targetGeometryFieldInternalName))).build();

          conditions.add(sql);
        }

        // One subquery per qualifying entity type, built over that entity type's query restricted
        // to its matching point fields; the joiner sums them with "+".
        maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
          .put("keyField", dialect.enquote(keyField.getInternalName()))
          .put("sourceQuery", query.getTableSource()).build());
        update = true;
      }
    }

    if (update) {
      // update key offset
      String updateSql = new StringTemplate("UPDATE ${table} c SET ${newKeyField} = ${newKeyField} + ${newKeyExpression} WHERE 1=1")
        .put("table", dialect.enquote(shapeTable))
        .put("newKeyField", dialect.enquote(newKeyField.getInternalName()))
        .put("newKeyExpression", maxIdSql.toString()).build();
      // Runs on its own, before the matching update, so the offset is already in place when the
      // COALESCE fallback reads c's key.
      sqlRunner.execute(
        updateSql, cancellationService
      );

      // set key
      String newKeySql = dialect.createSql(SQLFunctionName.COALESCE, keyFields.toString(), "c." + dialect.enquote(newKeyField.getInternalName()));

      // The whole dataset's source query, not a per-entity one, so alias t exposes every entity
      // type's key and point columns at once.
      QuerySpecification sourceQuery = dataset.getQuerySpecification(dialect.getIdentifierEnquoter());
      // The join field names are passed as both arguments of the dialect's partitioned row number;
      // the later rownum=1 filter keeps only rows numbered 1 within each group.
      String fieldsSql = joinFields.stream().map(f -> dialect.enquote(f.getInternalName())).collect(Collectors.joining(","));
      String sourceSql = new StringTemplate("SELECT *, ${rownum} AS rownum FROM (${source}) t")
        .put("rownum", dialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, fieldsSql, fieldsSql))
        .put("source", sourceQuery.getTableSource()).build();
      // For a matched row the key becomes the first non-null source key, and it falls back to c's
      // own already offset key when every source key is null.
      updateSql = new StringTemplate("UPDATE ${table} c SET ${newKeyField} = ${newKeyExpression} FROM (${sourceQuery}) t WHERE (${condition}) AND rownum=1")
        .put("table", dialect.enquote(shapeTable))
        .put("newKeyField", dialect.enquote(newKeyField.getInternalName()))
        .put("newKeyExpression", newKeySql)
        .put("sourceQuery", sourceSql)
        .put("condition", conditions.toString()).build();
      // The statement is wrapped together with sourceQuery, the specification whose table source
      // was inlined into it.
      sqlRunner.execute(QuerySpecification.newInstance(
        updateSql, sourceQuery), cancellationService);
    }
  }

  // Returns null when the entity type has zero or several key fields, or when its one key is not
  // an integer type; the caller skips such entity types.
  private static FieldJDBC getSingleIntegerKeyField(DatasetJDBC dataset, EntityType<FieldJDBC> entityType) {
    if (entityType.getKeyFieldNames().size() != 1) {
      return null;
    }

    FieldJDBC keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
    if (!keyField.getType().isInteger()) {
      return null;
    }

    return keyField;
  }

  // Keeps only POINT geometry fields whose extent's spatial reference equals the target, since
  // only those can be compared coordinate by coordinate with the new geometry.
  private static List<FieldJDBC> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<FieldJDBC> entityType) {
    return entityType.getFields()
      .stream()
      .filter(GeometryFieldJDBC.class::isInstance)
      .map(GeometryFieldJDBC.class::cast)
      .filter(f -> f.getGeometryType() == GeometryType.POINT)
      .filter(f -> f.getExtent().getSpatialReference().isEqualTo(targetSpatialReference))
      .collect(Collectors.toList());
  }

  // Without normalization the geometry always goes to the denormalized layout. With normalization,
  // cardinality queries find the fields with the same cardinality as the location fields. If every
  // source key field is among them, each key has one location and denormalizing loses nothing.
  // Otherwise those fields move to a new entity type.
  public static DatasetJDBC createResultDataset(SQLRunnerJDBC sqlRunner, DatasetJDBC sourceDataset, EntityType<FieldJDBC> sourceEntityType, List<FieldJDBC> sourceLocationFields, FieldJDBC newKeyField,
                                                List<FieldJDBC> sourceKeyFields, QuerySpecification resultSql, SourceJoin<QuerySpecification> source,
                                                GeometryFieldJDBC geometryField, List<Warning> warnings, boolean isNormalize, SQLDialect dialect, CancellationService cancellationService) {
    if (isNormalize) {
      Collection<FieldJDBC> fieldsWithSameCardinalityAsLocationFields = new CardinalityServiceJDBC(sqlRunner, dialect).getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, cancellationService);
      // Example: 100 rows with 100 distinct ids and 100 distinct addresses means id is in the set,
      // so the result is denormalized. With 30 distinct addresses, id is not in the set, so the
      // result is normalized.
      if (fieldsWithSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
        return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, source, geometryField, warnings, dialect);
      }

      // Key fields of every entity type, deduplicated, are excluded from the moved fields so that
      // no entity type loses its own key.
      List<FieldJDBC> allKeyFields = sourceDataset.getEntityTypes().stream()
        .map(e -> e.getKeyFields(sourceDataset.getFields())).flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());
      return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, source, geometryField,
        fieldsWithSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f))
          .collect(Collectors.toList()), warnings);
    }

    return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, source, geometryField, warnings, dialect);
  }

  // The moved fields, the new key and the geometry form a new entity type keyed by newKeyField.
  // The moved fields are stripped from every existing entity type so each field sits in one place.
  // The new entity type is related ONE_TO_MANY to the source entity type before the relationships
  // are updated.
  private static DatasetJDBC createNormalizedDataset(DatasetJDBC sourceDataset, EntityType<FieldJDBC> sourceEntityType, FieldJDBC newKeyField, SourceDatabase<QuerySpecification> source, GeometryFieldJDBC geometryField, Collection<FieldJDBC> fieldsThatHaveSameCardinalityAsLocationFields, List<Warning> warnings) {
    List<FieldJDBC> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
    entityFields.add(newKeyField);
    // The display field is chosen from the moved fields and the new key only, because the geometry
    // is appended after this call.
    entityFields.add(new GeometryFieldJDBC.Builder(geometryField)
      .withDisplayField(FieldUtils.getDisplayField(entityFields))
      .build());

    EntityType<FieldJDBC> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, Collections.singletonList(newKeyField.getName()), entityFields);

    List<EntityType<FieldJDBC>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes().stream()
        .map(e -> {
          // Filters every entity type, not just the source one, since a moved field may appear in
          // any of them.
          List<FieldJDBC> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(Collectors.toList());
          return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
        }),
      Stream.of(entityType));

    Relationship<EntityType<FieldJDBC>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
    List<Relationship<EntityType<FieldJDBC>>> finalRelationships = CardinalityService.getUpdatedRelationships(ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);

    return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), warnings, source).build();
  }

  // A separate path is taken when the source entity type already holds a geometry. When it does
  // not, the geometry field is simply appended to the source entity type.
  private static DatasetJDBC createDenormalizedDataset(DatasetJDBC sourceDataset, EntityType<FieldJDBC> sourceEntityType, List<FieldJDBC> sourceKeyFields, QuerySpecification resultSql, SourceJoin<QuerySpecification> source, GeometryFieldJDBC geometryField, List<Warning> warnings, SQLDialect dialect) {

    // An existing geometry means the new one goes into its own entity type linked through copies
    // of the source keys, instead of being added beside it.
    if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
      // Each source key gets a copy under a name that no dataset field already uses; the linked
      // map keeps the source key order for the entity type's key list.
      Map<FieldJDBC, FieldJDBC> newKeyFields = sourceKeyFields.stream().collect(StreamUtils.toLinkedMap(f -> f, f -> {
        String newKeyFieldName = FieldUtils.getUniqueName(f.getName(), sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
        return new FieldJDBC.Builder<>(f)
                 .withName(newKeyFieldName)
                 .withInternalName(newKeyFieldName)
                 .build();
      }));

      // Wraps the result query so each copied key exists as a real column, selected as the
      // original key column under the new name.
      QuerySpecification updatedQuerySpec = QuerySpecification.newInstance(String.format("SELECT *,%s FROM (%s) s",
        newKeyFields.entrySet().stream().map(e -> dialect.enquote(e.getKey().getInternalName()) + " AS " + dialect.enquote(e.getValue().getInternalName())).collect(Collectors.joining(","))
        , resultSql.getTableSource()), resultSql);

      // Only the query changes; the sides, join type, conditions and renamed columns are carried
      // over from the given source.
      SourceJoinJDBC updatedSource = new SourceJoinJDBC(updatedQuerySpec, source.getLeftSource(), source.getRightSource(), source.getJoinType(), source.getJoinConditions(), source.getRenamedColumns());
      // Keyed by the copied keys and holding them plus the geometry, whose display field comes
      // from the source entity type's fields.
      EntityType<FieldJDBC> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
        ListUtils.merge(newKeyFields.values(), Stream.of(new GeometryFieldJDBC.Builder(geometryField)
          .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
          .build())));

      // ONE_TO_ONE because each source row yields exactly one copy of its key values.
      Relationship<EntityType<FieldJDBC>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
      List<EntityType<FieldJDBC>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
      List<Relationship<EntityType<FieldJDBC>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));

      return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), warnings, updatedSource).build();
    }

    // Only the entity type equal to sourceEntityType gets the geometry field appended; all others
    // pass through unchanged.
    List<EntityType<FieldJDBC>> entityTypes = sourceDataset.getEntityTypes().stream().map(e -> {
      if (Objects.equals(e, sourceEntityType)) {
        return SharedEntityTypeUtil.generateEntityType(sourceEntityType, sourceEntityType.getKeyFieldNames(),
          ListUtils.merge(sourceEntityType.getFields(), Stream.of(new GeometryFieldJDBC.Builder(geometryField)
            .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
            .build())));
      }

      return e;
    }).collect(Collectors.toList());

    return buildDataset(CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null),
      entityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), warnings, source).build();
  }

  // Returns the builder, not a dataset, so each caller finishes it with build().
  private static DatasetJDBC.Builder buildDataset(List<Relationship<EntityType<FieldJDBC>>> relationships, List<EntityType<FieldJDBC>> entityTypes, String name, String connectorId, State state, List<Warning> warnings, SourceDatabase<QuerySpecification> source) {
    return new DatasetJDBC.Builder()
      .withName(name)
      .withConnectorId(connectorId)
      .withEntityTypes(entityTypes)
      .withState(state)
      .withRelationships(relationships)
      .withWarnings(warnings)
      .withSource(source);
  }
}
