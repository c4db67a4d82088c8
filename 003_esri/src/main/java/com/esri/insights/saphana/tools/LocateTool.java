/*
 * Adds a point geometry to a HANA dataset, computed from its location columns, by building two
 * tables and joining them back onto the dataset's query. execute imports the input. The subclass
 * then fills a shape table keyed by a new OID field. Optionally, those keys are renumbered to
 * reuse the integer keys of existing matching points. A bridge table then maps each source key to
 * a shape key, and the base query is wrapped in two left joins through it. Last, the entity model
 * of the result is chosen: the geometry joins the source entity, goes into its own one-to-one
 * entity, or moves with its dependent fields into a one-to-many location entity.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaCardinalityService;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import static com.esri.insights.api.FieldType.GEOMETRY;
import static com.esri.insights.api.FieldType.OID;
import static com.esri.insights.api.GeometryType.POINT;
import static com.esri.insights.api.Reference.Type.TABLE;
import static com.esri.insights.api.analysis.Relationship.Cardinality.ONE_TO_MANY;
import static com.esri.insights.api.analysis.Relationship.Cardinality.ONE_TO_ONE;
import static com.esri.insights.api.utils.FieldUtils.getDisplayField;
import static com.esri.insights.api.utils.ListUtils.merge;
import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.saphana.HanaCardinalityService.getFieldsThatHaveSameCardinality;
import static com.esri.insights.saphana.HanaUtils.escapeIdentifier;
import static com.esri.insights.saphana.HanaUtils.quoted;
import static com.esri.insights.saphana.dataset.HanaQuery.newInstance;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Subclasses supply the target spatial reference, the location fields and the shape table
 * contents, while execute fixes the order in which the tables are built and joined.
 */
public abstract class LocateTool<P extends LocateParameters.Params> implements Tool {

  /**
   * Placeholder keys shared by several StringTemplate queries below, so each query fills the same
   * slot name.
   */
  private static final String SOURCE_QUERY = "sourceQuery";
  private static final String SHAPE_TABLE_NAME = "shapeTable";
  private static final String NEW_KEY_FIELD = "newKeyField";

  protected final HanaSQLRunner sqlRunner;
  protected final P parameters;
  protected final HanaSpatialReferenceService hanaSpatialReferenceService;

  /**
   * May belong to another connector, so execute passes it through the importer before using it as
   * a HanaDataset.
   */
  private final Dataset<? extends Field> inDataset;
  private final HanaExtentService extentService;
  /**
   * Called with the prefixes "locate_" and "locate_bridge_" to obtain the names of the two tables
   * this tool creates.
   */
  private final Function<String, String> tableNameGenerator;
  private final String targetGeometryFieldName;
  private final boolean isNormalize;
  private final DatasetImporterHana hanaDatasetImporter;

  protected LocateTool(Dataset<? extends Field> dataset, P parameters, HanaExtentService extentService, HanaSQLRunner sqlRunner, Function<String, String> tableNameGenerator, HanaSpatialReferenceService hanaSpatialReferenceService, DatasetImporterHana hanaDatasetImporter) {
    this.inDataset = dataset;
    this.parameters = parameters;
    this.extentService = extentService;
    this.sqlRunner = sqlRunner;
    this.tableNameGenerator = tableNameGenerator;

    // Used as the geometry column name in the shape table, as the output field name, and as the
    // base of the new key field's name.
    this.targetGeometryFieldName = parameters.getOutField();
    this.isNormalize = parameters.isNormalize();
    this.hanaSpatialReferenceService = hanaSpatialReferenceService;
    this.hanaDatasetImporter = hanaDatasetImporter;
  }

  protected abstract HanaSpatialReference getTargetSpatialReference();

  protected abstract List<HanaField> getLocationFields(HanaDataset dataset);

  /**
   * The bridge and renumbering SQL read columns named after newKeyField's internal name,
   * geometryFieldName and each location field's internal name from this table, so the
   * implementation must create all of them.
   */
  protected abstract void createShapeTable(HanaDataset dataset, HanaQuery locationSourceQuery, HanaField newKeyField, String shapeTableName,
                                           String geometryFieldName, HanaSpatialReference targetSpatialReference, Consumer<Integer> progressConsumer);

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
    // The cast assumes the importer hands back a HanaDataset.
    HanaDataset dataset = (HanaDataset) hanaDatasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider());
    List<HanaField> locationFields = getLocationFields(dataset);
    EntityType<HanaField> sourceEntityType = dataset.getEntityTypeForFields(locationFields);
    HanaSpatialReference targetSpatialReference = getTargetSpatialReference();
    // Query over the source entity restricted to the location fields, reused both to fill the
    // shape table and to build the bridge.
    HanaQuery locationSourceQuery = dataset.getQuerySpec(sourceEntityType, locationFields);

    // These keys identify a source row and later join the bridge table back onto the full query.
    List<HanaField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());
    // With output field "shape" the key is named from "shape_id", passed through getValidFieldName
    // together with all existing field names so it does not clash.
    HanaField newKeyField = new HanaField.HanaFieldBuilder(HanaUtils.getValidFieldName(targetGeometryFieldName + "_id", dataset.getFields().stream().map(Field::getName).collect(toSet())), OID)
      .build();
    // The shape table must exist before the key renumbering and the bridge, because both read from
    // it.
    String shapeTableName = createGeometricTable(resultReceiver, locationSourceQuery, newKeyField, dataset, targetSpatialReference);

    if (isNormalize) {
      // If the location columns or columns that directly depend on those columns can be used as key,
      // then no renormalization required. Other wise update the shape table to have key columns that direcly
      // derive from the geometry column if there are any point field in the source table. This will enable to de-normalize the
      // final output.
      updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference, newKeyField, shapeTableName);
    }

    // Built after any renumbering so the bridge copies the final key values from the shape table.
    String bridgeTableName = createBridgeTable(resultReceiver, locationSourceQuery, shapeTableName, sourceKeyFields, newKeyField, locationFields, targetSpatialReference);

    // The extent is measured over the shape table's geometry column in the target spatial
    // reference.
    HanaField geometryField = new HanaField.HanaFieldBuilder(targetGeometryFieldName, GEOMETRY)
      .withInternalName(targetGeometryFieldName)
      .withExtent(extentService.calculateExtent(new StringTemplate("SELECT ${shape} FROM ${targetTable}")
          .put("shape", escapeIdentifier(targetGeometryFieldName))
          .put("targetTable", escapeIdentifier(shapeTableName))
          .build(),
        targetGeometryFieldName,
        targetSpatialReference))
      .withGeometryType(POINT)
      .build();

    // Keeps every source column (s.*) and appends the new key and geometry. With source key "ID"
    // the bridge join becomes s."ID" = bridge."ID", combined with AND for composite keys. Both
    // joins are LEFT so source rows without a located shape still appear, with nulls.
    HanaQuery resultSql = newInstance(format("SELECT s.* ,${newKeyField}, ${newShapeField} FROM (${baseQuery}) s " +
                                             "LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql}" +
                                             "LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
      .put("baseQuery", dataset.getQuery().getTableSource())
      .put("bridgeTable", escapeIdentifier(bridgeTableName))
      .put("sourceKeyFieldSql", sourceKeyFields.stream().map(HanaField::getInternalName).map(HanaUtils::escapeIdentifier).map(f -> "s." + f + " = "+escapeIdentifier(bridgeTableName)+"."+f).collect(joining(" AND ")))
      .put("shapeTable", escapeIdentifier(shapeTableName))
      .put("newKeyField", quoted(shapeTableName, newKeyField.getInternalName()))
      .put("shapeTableJoin", quoted(bridgeTableName, newKeyField.getInternalName()) + " = " + quoted(shapeTableName, newKeyField.getInternalName()))
      .put("newShapeField", escapeIdentifier(targetGeometryFieldName)).build(), dataset.getQuery());


    // Despite its name, this call returns the finished dataset whose entity model matches the
    // chosen normalization.
    HanaDataset result = getRelationshipType(dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField);
    resultReceiver.update(result);
  }


  private HanaDataset getRelationshipType(HanaDataset sourceDataset, EntityType<HanaField> sourceEntityType, List<HanaField> sourceLocationFields, HanaField newKeyField,
                                          Collection<HanaField> sourceKeyFields, HanaQuery resultSql, HanaField geometryField) {
    if (isNormalize) {
      // Fields found to have the same cardinality as the location fields. If the source keys are
      // among them, each location belongs to exactly one source record.
      Collection<HanaField> fieldsThatHaveSameCardinalityAsLocationFields = getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
      if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
        // Every source key varies with the location, so no record repeats a location and the
        // geometry can sit in or beside the source entity.
        return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
      } else {
        // Since the cardinality of the locate column is lesser than the total number of records,
        // duplicate objects will be created for a single information, resulting in apparent increase in objects between input and output counts
        // Locate creates de-normalized tables, hence getting back a normalized table.
        List<HanaField> allKeyFields = sourceDataset.getEntityTypes().stream().map(e -> e.getKeyFields(sourceDataset.getFields())).flatMap(Collection::stream).distinct().collect(toList());
        // The moved fields are the same-cardinality fields that are not keys of any entity.
        return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField, fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(toList()));
      }
    } else {
      return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
    }
  }

  private HanaDataset createDenormalizedDataset(HanaDataset sourceDataset, EntityType<HanaField> sourceEntityType, Collection<HanaField> sourceKeyFields, HanaQuery resultSql, HanaField geometryField) {
    // Whether the source entity already carries a geometry decides between adding a sibling entity
    // and extending the source entity in place.
    if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
      // The source entity already has a geometry field, so the new geometry goes into its own entity type
      Map<HanaField, HanaField> newKeyFields = sourceKeyFields.stream().collect(StreamUtils.toLinkedMap(f -> f, f -> {
        // Each source key is copied under a new valid name computed against all existing names,
        // since its own name is already taken.
        String newKeyFieldName = HanaUtils.getValidFieldName(f.getName(), sourceDataset.getFields().stream().map(Field::getName).collect(toSet()));
        return new HanaField.HanaFieldBuilder(f).withName(newKeyFieldName).withInternalName(newKeyFieldName).build();
      }));

      // Adds the key copies as aliased columns, so the new entity owns key columns distinct from
      // those of the source entity.
      resultSql = newInstance(String.format("SELECT s.*,%s FROM (%s) s", newKeyFields.entrySet().stream().map(e -> escapeIdentifier(e.getKey().getInternalName()) + " AS " + escapeIdentifier(e.getValue().getInternalName())).collect(joining(",")),
        resultSql.getTableSource()), resultSql);

      // The new entity is keyed by the copied keys and holds them plus the geometry, whose display
      // field comes from the source entity.
      EntityType<HanaField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(toList()),
        merge(newKeyFields.values(), Stream.of(new HanaField.HanaFieldBuilder(geometryField).withDisplayField(getDisplayField(sourceEntityType.getFields())).build())));
      // Keys are copied one for one, so each source record has exactly one geometry record.
      Relationship<EntityType<HanaField>> relationship = new Relationship<>(entityType, sourceEntityType, ONE_TO_ONE);
      List<EntityType<HanaField>> finalEntityTypes = merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
      List<Relationship<EntityType<HanaField>>> finalRelationships = merge(sourceDataset.getRelationships(), Stream.of(relationship));
      return new HanaDataset.Builder()
        .withQuery(resultSql)
        .withName(sourceDataset.getName())
        .withConnectorId(sourceDataset.getConnectorId())
        .withEntityTypes(finalEntityTypes)
        .withState(State.mix(sourceDataset.getState(), State.STATIC))
        .withRelationships(finalRelationships)
        .withWarnings(Collections.emptyList())
        .build();
    } else {
      // no geometry fields in the source entity
      List<EntityType<HanaField>> entityTypes = sourceDataset.getEntityTypes().stream().map(e -> {
        // A reference comparison: it only matches if getEntityTypeForFields returned the very
        // instance stored in getEntityTypes.
        if (e == sourceEntityType) {
          // Same keys as before, with the geometry appended to the source entity's fields.
          return new EntityType<>(sourceEntityType.getKeyFieldNames(),
            merge(sourceEntityType.getFields(), Stream.of(new HanaField.HanaFieldBuilder(geometryField).withDisplayField(getDisplayField(sourceEntityType.getFields())).build())));
        } else {
          return e;
        }
      }).collect(toList());

      return new HanaDataset.Builder()
        .withQuery(resultSql)
        .withName(sourceDataset.getName())
        .withConnectorId(sourceDataset.getConnectorId())
        .withEntityTypes(entityTypes).withState(State.mix(sourceDataset.getState(), State.STATIC))
        .withRelationships(HanaCardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null))
        .withWarnings(Collections.emptyList()).build();
    }
  }

  /**
   * Pulls the fields that vary only with location into a separate location entity keyed by the new
   * OID field, related one-to-many to the source entity.
   */
  private static HanaDataset createNormalizedDataset(HanaDataset sourceDataset, EntityType<HanaField> sourceEntityType, HanaField newKeyField, HanaQuery resultSql, HanaField geometryField,
                                                     Collection<HanaField> fieldsThatHaveSameCardinalityAsLocationFields) {
    List<HanaField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
    entityFields.add(newKeyField);
    // The display field is chosen from the moved fields plus the new key before the geometry is
    // appended.
    entityFields.add(new HanaField.HanaFieldBuilder(geometryField).withDisplayField(getDisplayField(entityFields)).build());
    EntityType<HanaField> entityType = new EntityType<>(Collections.singletonList(newKeyField.getName()), entityFields);

    List<EntityType<HanaField>> finalEntityTypes = merge(sourceDataset.getEntityTypes().stream().map(e -> {
        // Moved fields are stripped from every existing entity so that each field belongs to
        // exactly one entity.
        List<HanaField> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(toList());
        return new EntityType<>(e.getKeyFieldNames(), fields);
      }),
      Stream.of(entityType));
    // One location can be shared by many source records.
    Relationship<EntityType<HanaField>> relationship = new Relationship<>(entityType, sourceEntityType, ONE_TO_MANY);
    // Existing relationships are updated to point at the rebuilt entity types along with the new
    // one.
    List<Relationship<EntityType<HanaField>>> finalRelationships = HanaCardinalityService.getUpdatedRelationships(merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);

    return new HanaDataset.Builder()
      .withQuery(resultSql)
      .withName(sourceDataset.getName())
      .withConnectorId(sourceDataset.getConnectorId())
      .withEntityTypes(finalEntityTypes)
      .withState(State.mix(sourceDataset.getState(), State.STATIC))
      .withRelationships(finalRelationships)
      .withWarnings(Collections.emptyList())
      .build();
  }

  /**
   * Builds a mapping table from each source key to the shape key of its location; execute joins
   * through it to attach geometry to the full query.
   */
  private String createBridgeTable(ResultReceiver resultReceiver, HanaQuery locationSourceQuery, String shapeTableName, List<HanaField> sourceKeyFields, HanaField newKeyField,
                                   List<HanaField> locationFields, HanaSpatialReference targetSpatialReference) {
    String bridgeTableName = tableNameGenerator.apply("locate_bridge_");
    // Registered with the receiver like the shape table, so both created tables are tracked as
    // references.
    resultReceiver.addReference(new Reference(TABLE, bridgeTableName));

    // Location values are compared null-safely: s."CITY"=t."CITY" OR both null, so rows with
    // missing location parts still match the shape row that holds the same nulls.
    String sql = format("SELECT * FROM ( SELECT ${newKeyField}, ${sourceKeyFieldSql} FROM (${sourceQuery}) s" +
      " JOIN ${shapeTable} t ON ${joinLocationFieldsSql}) bt")
      .put(SOURCE_QUERY, locationSourceQuery.getTableSource())
      .put(SHAPE_TABLE_NAME, escapeIdentifier(shapeTableName))
      .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> escapeIdentifier(f.getInternalName())).map(f -> "s."+f).collect(joining(",")))
      .put("newKeyField", escapeIdentifier(newKeyField.getInternalName()))
      .put("joinLocationFieldsSql", locationFields.stream().map(f -> String.format("(s.%1$s=t.%1$s OR (s.%1$s IS NULL AND t.%1$s IS NULL))", escapeIdentifier(f.getInternalName()))).collect(joining(" AND ")))
      .build();

    // Columns are the new key followed by the source keys, in the same order as the SELECT list
    // inserted next, and the table is created with the target SRID.
    HanaColumnTableService.createTableWithShapeFields(bridgeTableName, Stream.concat(Lists.newArrayList(newKeyField).stream(), sourceKeyFields.stream()).collect(toList()), sqlRunner, targetSpatialReference.getSrid());
    HanaColumnTableService.insertWithSql(bridgeTableName, sql, sqlRunner);
    return bridgeTableName;
  }

  private String createGeometricTable(ResultReceiver resultReceiver, HanaQuery locationSourceQuery, HanaField newKeyField, HanaDataset dataset, HanaSpatialReference targetSpatialReference) {
    // Registered before the table is filled, so the reference is already recorded if creation
    // fails partway.
    String shapeTableName = tableNameGenerator.apply("locate_");
    resultReceiver.addReference(new Reference(TABLE, shapeTableName));
    // Subclass progress is relayed to the receiver as Empty updates carrying the connector id.
    createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTableName, targetGeometryFieldName, targetSpatialReference, progress ->
      resultReceiver.update(new Empty(progress, dataset.getConnectorId())));
    return shapeTableName;
  }


  /**
   * Rewrites shape keys so that a located point equal to an existing point takes that point's
   * integer key, letting normalization reuse existing point entities. Keys with no match are moved
   * above the existing ranges.
   */
  private void updateKeyFieldInShapeTableToMatchExistingPoints(HanaDataset dataset, HanaSpatialReference targetSpatialReference, HanaField newKeyField, String shapeTable) {

    boolean update = false;
    StringJoiner selectExistingOidSql = new StringJoiner(",");
    StringJoiner maxIdSql = new StringJoiner("+");

    for (EntityType<HanaField> entityType : dataset.getEntityTypes()) {
      // Only entities with a single integer key qualify, because the fallback key is computed by
      // adding integers.
      if (entityType.getKeyFieldNames().size() == 1 &&
        dataset.getField(entityType.getKeyFieldNames().get(0)).getType().isInteger()) {
        HanaField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        // Only point fields already in the target spatial reference can be compared coordinate for
        // coordinate with the new geometry.
        List<HanaField> pointFieldsWithSameSref = entityType.getFields().stream()
          .filter(f -> f.getGeometryType() == POINT)
          .filter(f -> ((HanaExtent) f.getExtent()).getSpatialReference().isEqualTo(targetSpatialReference))
          .collect(toList());
        if (!pointFieldsWithSameSref.isEmpty()) {
          HanaQuery query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
          for (HanaField field : pointFieldsWithSameSref) {
            // Correlated subquery: the smallest source key whose point has the same XMin and YMin
            // as this shape row, which for points are their coordinates. It yields null when
            // nothing matches.
            selectExistingOidSql.add(format("(SELECT FIRST_VALUE (${sourceKeyField} ORDER BY ${sourceKeyField})" +
              "    AS ${sourceKeyField} " +
              "FROM (${sourceQuery}) sx " +
              "WHERE ${shapeX}.ST_XMin() = ${shapeTable}.${newShapeX}.ST_XMin() " +
              "  AND ${shapeY}.ST_YMin() = ${shapeTable}.${newShapeY}.ST_YMin())")
              .put(SOURCE_QUERY, query.getTableSource())
              .put("shapeX", escapeIdentifier(field.getInternalName()))
              .put("shapeY", escapeIdentifier(field.getInternalName()))
              .put("newShapeX", escapeIdentifier(targetGeometryFieldName))
              .put("newShapeY", escapeIdentifier(targetGeometryFieldName))
              .put("sourceKeyField", escapeIdentifier(keyField.getInternalName()))
              .build()
            );
          }
          // One MAX per qualifying entity, joined with "+" into a single sum.
          maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s) ")
            .put("keyField", escapeIdentifier(keyField.getInternalName()))
            .put(SOURCE_QUERY, query.getTableSource())
            .build());
          // Set only when at least one subquery was added, so the UPDATE below never runs with an
          // empty COALESCE.
          update = true;
        }
      }
    }
    if (update) {
      // COALESCE takes the first matching existing key, trying entities in order. Otherwise the
      // row gets the sum of maxima plus its current key: with maxima 100 and 50, an unmatched row
      // with key 3 becomes 153.
      HanaQuery sql = newInstance(format("UPDATE ${shapeTable} SET ${newKeyField}=COALESCE( ${selectExistingOidSql}," +
        "(${maxIdSql})+${newKeyField})")
        .put(SHAPE_TABLE_NAME, escapeIdentifier(shapeTable))
        .put(NEW_KEY_FIELD, escapeIdentifier(newKeyField.getInternalName()))
        .put("maxIdSql", maxIdSql)
        .put("selectExistingOidSql", selectExistingOidSql)
        .build(), dataset.getQuery());
      // Runs as one statement over the whole shape table, before the bridge table copies the keys.
      sqlRunner.execute(sql);
    }
  }
}
