/*
 * Turns two coordinate columns of a PostgreSQL-backed dataset into a point geometry field and
 * returns a new dataset that carries it. execute builds a shape table with one row per distinct
 * x/y pair, each with a generated key and a point. It then builds a bridge table that maps each
 * source key to the key of its pair. Finally it builds a query that left-joins the original rows
 * through the bridge to the shape table. With normalization on, shape keys are rewritten to match
 * the keys of equal points already in the dataset, and the geometry may get its own entity type
 * related to the source one. The static helpers derive the entity types and relationships of the
 * result from the source dataset.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.CardinalityService;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.IndexService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Locates points from an x field and a y field. The spatialType passed to SpatialTool and the
 * inherited ogcFunctions decide which SQL point functions are written. getTargetSpatialReference
 * and getWarnings are overridable hooks.
 */
@SuppressWarnings("WeakerAccess")
public class LocateCoordinatesTool extends SpatialTool {

  protected final SQLRunner sqlRunner;
  /**
   * Supplies the x, y and output field names, the normalize flag and the target spatial reference
   * read by this tool.
   */
  protected final LocateParameters.LocateCoordinateParameters parameters;
  private final Dataset<? extends Field> inDataset;
  private final com.esri.insights.connectors.postgresql.base.ExtentService extentService;
  /**
   * Maps a prefix to a new table name; execute calls it once with "locate_" for the shape table
   * and once with "locate_bridge_" for the bridge table.
   */
  private final Function<String, String> tableNameGenerator;
  private final DatasetImporterPostgres datasetImporter;
  private final SpatialReferenceService spatialReferenceService;
  /**
   * Display name of the new geometry field; its internal column name is generated separately in
   * execute so it cannot clash with existing internal names.
   */
  private final String targetGeometryFieldName;
  /**
   * When true, execute rewrites new keys to match existing points, and createResultDataset may
   * move the geometry into a separate entity type.
   */
  private final boolean isNormalize;
  private final IndexService indexService;
  /**
   * When true, the shape and bridge tables are created with UNLOGGED.
   */
  private final boolean createUnloggedTables;

  public LocateCoordinatesTool(
    Dataset<? extends Field> inDataset,
    LocateParameters.LocateCoordinateParameters parameters,
    com.esri.insights.connectors.postgresql.base.ExtentService extentService,
    SQLRunner sqlRunner,
    UnaryOperator<String> tableNameGenerator,
    DatasetImporterPostgres datasetImporter,
    SpatialReferenceService spatialReferenceService,
    SpatialType spatialType,
    IndexService indexService,
    boolean createUnloggedTables) {
    super(spatialType);
    this.inDataset = inDataset;
    this.extentService = extentService;
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
    this.tableNameGenerator = tableNameGenerator;
    this.spatialReferenceService = spatialReferenceService;
    this.parameters = parameters;
    targetGeometryFieldName = parameters.getOutField();
    isNormalize = parameters.isNormalize();
    this.indexService = indexService;
    this.createUnloggedTables = createUnloggedTables;
  }

  /**
   * Keeps only the point fields of the entity type whose extent has the target spatial reference.
   * The POINT filter runs first, so the ExtentSde cast is applied only to point fields' extents.
   */
  private static List<PostgresField> getPointFieldsWithSameSref(
    SpatialReference targetSpatialReference, EntityType<PostgresField> entityType) {
    return entityType
      .getFields()
      .stream()
      .filter(f -> f.getGeometryType() == GeometryType.POINT)
      .filter(f -> ((ExtentSde) f.getExtent()).getSpatialReference().isEqualTo(targetSpatialReference))
      .collect(Collectors.toList());
  }

  /**
   * Returns the key field only when the entity type has exactly one key name and that field is an
   * integer type; otherwise null. For example, a two-field composite key or a text key makes the
   * caller skip that entity type.
   */
  private static PostgresField getSingleIntegerKeyField(PostgresDataset dataset, EntityType<PostgresField> entityType) {
    if (entityType.getKeyFieldNames().size() != 1) {
      return null;
    }
    PostgresField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
    if (!keyField.getType().isInteger()) {
      return null;
    }
    return keyField;
  }

  @Override
  public void execute(
    ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The input is imported into PostgreSQL unless already owned, so every later query is built
    // from PostgresDataset SQL.
    PostgresDataset dataset =
      (PostgresDataset) datasetImporter.importIfNotOwned(
        inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    // Seeded with the dataset's fields so the internal names generated below differ from existing
    // ones.
    InternalFieldNameService internalFieldNameService = new InternalFieldNameService(dataset.getFields());
    List<PostgresField> xyFields =
      Lists.newArrayList(dataset.getField(parameters.getXField()), dataset.getField(parameters.getYField()));
    // Entity type that holds both coordinate fields; its key fields later identify each source row
    // in the bridge table.
    EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(xyFields);
    SpatialReferenceSde targetSpatialReference =
      spatialReferenceService.ensureSpatialReference(getTargetSpatialReference());
    String targetGeometryFieldInternalName =
      internalFieldNameService.generateInternalName(targetGeometryFieldName);
    String locationSourceQuery = dataset.getQuery(sourceEntityType, xyFields);
    // Key column name is the output name plus "_id"; for output "location" the candidate is
    // "location_id", passed through getValidFieldName with every existing field name.
    String newKeyFieldName =
      PGUtils.getValidFieldName(
        targetGeometryFieldName + "_id",
        dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
    String shapeTable = tableNameGenerator.apply("locate_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, shapeTable));
    // OID key living in the shape table; it numbers each distinct coordinate pair and links the
    // bridge table to the shape table.
    PostgresField newKeyField =
      new PostgresField.Builder(newKeyFieldName, FieldType.OID)
        .withInternalName(internalFieldNameService.generateInternalName(newKeyFieldName))
        .withTable(shapeTable)
        .build();
    // Add this index to help perform distinct operation to building coords table
    indexService.createIndex(xyFields, resultReceiver);
    // Must run before the key rewrite and addIndexes, which both work on the table it creates.
    createShapeTable(
      dataset, locationSourceQuery, newKeyField, shapeTable, targetGeometryFieldInternalName, targetSpatialReference);
    // The key rewrite happens before addIndexes, so the primary key and indexes are created on the
    // final key values.
    if (isNormalize) {
      // Given an existing geometry field of the same sref, assign its key if it has one
      updateKeyFieldInShapeTableToMatchExistingPoints(
        dataset,
        targetSpatialReference,
        targetGeometryFieldInternalName,
        newKeyField,
        shapeTable,
        ogcFunctions,
        sqlRunner);
    }
    addIndexes(targetGeometryFieldInternalName, xyFields, newKeyField, shapeTable);
    String bridgeTable = tableNameGenerator.apply("locate_bridge_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, bridgeTable));
    // Key fields of the source entity type; they are the columns the bridge table maps to the new
    // key.
    List<PostgresField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());
    // An inner join on exact x and y equality gives each source row the key of its coordinate
    // pair. Source rows with null or out-of-range coordinates have no shape row and so get no
    // bridge row. The unique index on the source keys expects each source key to appear once.
    String sql =
      StringTemplate.format(
        "CREATE ${optUnlogged}TABLE ${bridgeTable} AS "
        + "SELECT ${sourceKeyFieldSql},${newKeyField} "
        + "FROM (${sourceQuery}) s JOIN ${shapeTable} t ON ${joinLocationFieldsSql};"
        + "CREATE UNIQUE INDEX ON ${bridgeTable} (${sourceKeyFieldIndexSql});"
        + "CREATE INDEX ON ${bridgeTable} (${newKeyField});")
        .put("optUnlogged", createUnloggedTables ? "UNLOGGED " : "")
        .put("sourceQuery", locationSourceQuery)
        .put("shapeTable", PGUtils.escapeIdentifier(shapeTable))
        .put("bridgeTable", PGUtils.escapeIdentifier(bridgeTable))
        .put(
          "sourceKeyFieldSql",
          sourceKeyFields
            .stream()
            .map(f -> "s." + PGUtils.escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(",")))
        .put("newKeyField", PGUtils.escapeIdentifier(newKeyField.getInternalName()))
        .put(
          "joinLocationFieldsSql",
          xyFields
            .stream()
            .map(f -> String.format("s.%1$s=t.%1$s", PGUtils.escapeIdentifier(f.getInternalName())))
            .collect(Collectors.joining(" AND ")))
        .put(
          "sourceKeyFieldIndexSql",
          sourceKeyFields
            .stream()
            .map(f -> PGUtils.escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(",")))
        .build();
    sqlRunner.execute(sql);
    // Analyzes the new bridge table before the result query uses it.
    PGUtils.analyzeTable(bridgeTable, sqlRunner);
    // Returns all base columns plus the new key and point. The two LEFT JOINs keep source rows
    // that have no bridge row, giving them a null key and a null geometry.
    String resultSql =
      StringTemplate.format(
        "SELECT s.*,${newKeyField},${newShapeField} "
        + "FROM (${baseQuery}) s LEFT JOIN ${bridgeTable} USING (${sourceKeyFieldSql}) "
        + "LEFT JOIN ${shapeTable} USING (${newKeyField})")
        .put("baseQuery", dataset.getQuery())
        .put("bridgeTable", PGUtils.escapeIdentifier(bridgeTable))
        .put(
          "sourceKeyFieldSql",
          sourceKeyFields
            .stream()
            .map(f -> PGUtils.escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(",")))
        .put("shapeTable", PGUtils.escapeIdentifier(shapeTable))
        .put("newKeyField", PGUtils.escapeIdentifier(newKeyField.getInternalName()))
        .put("newShapeField", PGUtils.escapeIdentifier(targetGeometryFieldInternalName))
        .build();
    // Extent is computed over the shape table only, which holds every located point once.
    PostgresField geometryField =
      new PostgresField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
        .withInternalName(targetGeometryFieldInternalName)
      .withExtent(extentService.calculateExtent("SELECT * FROM " + PGUtils.escapeIdentifier(shapeTable),
                                                  targetGeometryFieldInternalName, targetSpatialReference, spatialType))
        .withGeometryType(GeometryType.POINT)
        .withSpatialType(spatialType)
        .withTable(shapeTable)
        .build();
    // xyFields is passed twice: once as the location fields for cardinality checks, and once as
    // the fields barred from being chosen as display field.
    PostgresDataset result =
      createResultDataset(
        sqlRunner,
        dataset,
        sourceEntityType,
        xyFields,
        xyFields,
        newKeyField,
        sourceKeyFields,
        resultSql,
        geometryField,
        getWarnings(),
        isNormalize);
    resultReceiver.update(result);
  }

  /**
   * Chooses between the normalized and denormalized layout; all inputs come as arguments, so the
   * method needs no instance state.
   */
  public static PostgresDataset createResultDataset(
    SQLRunner sqlRunner,
    PostgresDataset sourceDataset,
    EntityType<PostgresField> sourceEntityType,
    List<PostgresField> sourceLocationFields,
    List<PostgresField> excludeFromPossibleDisplayFields,
    PostgresField newKeyField,
    List<PostgresField> sourceKeyFields,
    String resultSql,
    PostgresField geometryField,
    List<Warning> warnings,
    boolean isNormalize) {
    if (isNormalize) {
      return createNormalizedResultDataset(
        sqlRunner,
        sourceDataset,
        sourceEntityType,
        sourceLocationFields,
        excludeFromPossibleDisplayFields,
        newKeyField,
        sourceKeyFields,
        resultSql,
        geometryField,
        warnings);
    }
    return createDenormalizedResultDataset(
      sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField, warnings);
  }

  /**
   * The unique index on the location columns holds because createShapeTable grouped by x and y.
   * The GIST index covers the new point column. Analysis follows so the result joins see the
   * indexed table.
   */
  private void addIndexes(
    String targetGeometryFieldInternalName,
    List<PostgresField> locationFields,
    PostgresField newKeyField,
    String shapeTable) {
    String addIndexesSql =
      StringTemplate.format(
        "ALTER TABLE ${shapeTable} ADD PRIMARY KEY (${newKeyField});"
        + "CREATE UNIQUE INDEX ON ${shapeTable} (${locationFields});"
        + "CREATE INDEX ON ${shapeTable} USING GIST(${shapeField});")
        .put("shapeTable", PGUtils.escapeIdentifier(shapeTable))
        .put("newKeyField", PGUtils.escapeIdentifier(newKeyField.getInternalName()))
        .put(
          "locationFields",
          locationFields.stream().map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
        .put("shapeField", PGUtils.escapeIdentifier(targetGeometryFieldInternalName))
        .build();
    sqlRunner.execute(addIndexesSql);
    PGUtils.analyzeTable(shapeTable, sqlRunner);
  }

  private static PostgresDataset createNormalizedResultDataset(
    SQLRunner sqlRunner,
    PostgresDataset sourceDataset,
    EntityType<PostgresField> sourceEntityType,
    List<PostgresField> sourceLocationFields,
    List<PostgresField> excludeFromPossibleDisplayFields,
    PostgresField newKeyField,
    List<PostgresField> sourceKeyFields,
    String resultSql,
    PostgresField geometryField,
    List<Warning> warnings) {
    // Fields that CardinalityService reports as having the same cardinality as the location
    // fields; these are the candidates to move with the point.
    Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields =
      CardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
    if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
      // These layers are already a 1-to-1 relationship with the id layer
      return createDenormalizedResultDataset(
        sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField, warnings);
    }
    // Key fields of any entity type stay out of the new geometry entity type
    List<PostgresField> allKeyFields =
      sourceDataset
        .getEntityTypes()
        .stream()
        .map(e -> e.getKeyFields(sourceDataset.getFields()))
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());
    // The same-cardinality fields, minus every key field, go with the new key and geometry into a
    // new entity type.
    return createNormalizedDataset(
      sourceDataset,
      sourceEntityType,
      newKeyField,
      excludeFromPossibleDisplayFields,
      resultSql,
      geometryField,
      fieldsThatHaveSameCardinalityAsLocationFields
        .stream()
        .filter(f -> !allKeyFields.contains(f))
        .collect(Collectors.toList()),
      warnings);
  }

  /**
   * Two cases. If the source entity type already holds a geometry field, a separate one-to-one
   * entity type with copied keys is added. Otherwise the geometry is appended to the source entity
   * type itself.
   */
  private static PostgresDataset createDenormalizedResultDataset(
    PostgresDataset sourceDataset,
    EntityType<PostgresField> sourceEntityType,
    List<PostgresField> sourceKeyFields,
    String resultSql,
    PostgresField geometryField,
    List<Warning> warnings) {
    if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
      // contains geometry, there must be more than one, so add an entity type for the new geometry table
      Map<PostgresField, PostgresField> newKeyFields =
        sourceKeyFields
          .stream()
          .collect(
            StreamUtils.toLinkedMap(
              f -> f,
              f -> {
                // The copy's name comes from getValidFieldName, given the key's name and all
                // dataset field names. The same name is also used as its internal column name, so
                // the wrapped query must expose a column of that name.
                String newKeyFieldName =
                  PGUtils.getValidFieldName(
                    f.getName(),
                    sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
                return new PostgresField.Builder(f)
                  .withName(newKeyFieldName)
                  .withInternalName(newKeyFieldName)
                  .build();
              }));
      // Wraps the result query to repeat each source key column under its copy's name; a key k
      // copied as k2 adds "k" AS "k2" after s.*.
      resultSql =
        String.format(
          "SELECT *,%s FROM (%s) s",
          newKeyFields
            .entrySet()
            .stream()
            .map(
              e ->
                PGUtils.escapeIdentifier(e.getKey().getInternalName())
                + " AS "
                + PGUtils.escapeIdentifier(e.getValue().getInternalName()))
            .collect(Collectors.joining(",")),
          resultSql);
      // New entity type keyed by the copied keys. It holds those keys plus the geometry, whose
      // display field is picked from the source entity type's fields.
      EntityType<PostgresField> entityType =
        new EntityType<>(
          newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
          ListUtils.merge(newKeyFields.values(),
                Stream.of(new PostgresField.Builder(geometryField)
                            .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                            .build())));
      // One-to-one because both entity types hold the same key values row for row.
      Relationship<EntityType<PostgresField>> relationship =
        new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
      List<EntityType<PostgresField>> finalEntityTypes =
        ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
      List<Relationship<EntityType<PostgresField>>> finalRelationships =
        ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));
      // Each builder in this class marks the result state as a mix of the source state and STATIC.
      return buildDataset(
          resultSql,
          finalRelationships,
          finalEntityTypes,
          sourceDataset.getName(),
          sourceDataset.getConnectorId(),
          sourceDataset.getSourceItems(),
          State.mix(sourceDataset.getState(), State.STATIC),
          warnings)
        .build();
    }
    // No geometry in this entity type, add geometry field to entity type
    List<EntityType<PostgresField>> entityTypes =
      sourceDataset
        .getEntityTypes()
        .stream()
        .map(
          e -> {
            // Only the source entity type, matched by identity, gets the geometry appended; every
            // other entity type is returned unchanged.
            if (e == sourceEntityType) {
              return SharedEntityTypeUtil.generateEntityType(
                sourceEntityType,
                sourceEntityType.getKeyFieldNames(),
                ListUtils.merge(sourceEntityType.getFields(),
                      Stream.of(new PostgresField.Builder(geometryField)
                                  .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                  .build())));
            }
            return e;
          })
        .collect(Collectors.toList());
    // Relationships are recomputed against the new list because the source entity type object was
    // replaced.
    return buildDataset(
        resultSql,
        CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes),
        entityTypes,
        sourceDataset.getName(),
        sourceDataset.getConnectorId(),
        sourceDataset.getSourceItems(),
        State.mix(sourceDataset.getState(), State.STATIC),
        warnings)
      .build();
  }

  private static PostgresDataset createNormalizedDataset(
    PostgresDataset sourceDataset,
    EntityType<PostgresField> sourceEntityType,
    PostgresField newKeyField,
    List<PostgresField> excludeFromPossibleDisplayFields,
    String resultSql,
    PostgresField geometryField,
    Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields,
    List<Warning> warnings) {
    // Create and relate a new entity type with the geometry groupings from the key layer plus one row for each point
    List<PostgresField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
    // The new key is added after the moved fields and before the geometry; it is the single key of
    // the new entity type.
    entityFields.add(newKeyField);
    // The display field is chosen before the geometry is added, from the moved fields only,
    // skipping the new key and the excluded location fields.
    entityFields.add(
      new PostgresField.Builder(geometryField)
        .withDisplayField(
          FieldUtils.getDisplayField(
            entityFields
              .stream()
              .filter(f -> f != newKeyField && !excludeFromPossibleDisplayFields.contains(f))
              .collect(Collectors.toList())))
        .build());
    // Generated with the source entity type as template but keyed only by the new key's name.
    EntityType<PostgresField> entityType =
      SharedEntityTypeUtil.generateEntityType(sourceEntityType, Collections.singletonList(newKeyField.getName()), entityFields);
    List<EntityType<PostgresField>> finalEntityTypes =
      ListUtils.merge(
        sourceDataset
          .getEntityTypes()
          .stream()
          .map(
            e -> {
              // Each field moved into the new entity type is removed from every existing entity
              // type, so it appears in one entity type only.
              List<PostgresField> fields =
                e.getFields()
                  .stream()
                  .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o))
                  .collect(Collectors.toList());
              return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
            }),
        Stream.of(entityType));
    // One-to-many from the new entity type to the source one: one located point can serve many
    // source rows with equal coordinates.
    Relationship<EntityType<PostgresField>> relationship =
      new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
    // The added relationship is merged with the existing ones and all are recomputed against the
    // rewritten entity types.
    List<Relationship<EntityType<PostgresField>>> finalRelationships =
      CardinalityService.getUpdatedRelationships(
        ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes);
    return buildDataset(
        resultSql,
        finalRelationships,
        finalEntityTypes,
        sourceDataset.getName(),
        sourceDataset.getConnectorId(),
        sourceDataset.getSourceItems(),
        State.mix(sourceDataset.getState(), State.STATIC),
        warnings)
      .build();
  }

  /**
   * Returns the unbuilt builder; each caller here calls build() on it directly.
   */
  protected static PostgresDataset.Builder buildDataset(
    String resultSql,
    List<Relationship<EntityType<PostgresField>>> relationships,
    List<EntityType<PostgresField>> entityTypes,
    String name,
    String connectorId,
    List<PostgresDataset.SourceFeatureLayerItem> sourceItems,
    State state,
    List<Warning> warnings) {
    return new PostgresDataset.Builder()
      .withName(name)
      .withConnectorId(connectorId)
      .withEntityTypes(entityTypes)
      .withQuery(resultSql)
      .withSourceItems(sourceItems)
      .withState(state)
      .withRelationships(relationships)
      .withWarnings(warnings);
  }

  /**
   * For each entity type with a single integer key and point fields in the target spatial
   * reference, shape rows whose point equals an existing point take that entity's key value. Other
   * rows get their row number plus the sum of those entity types' maximum keys. Public and static,
   * so all state comes from the arguments.
   */
  public static void updateKeyFieldInShapeTableToMatchExistingPoints(
    PostgresDataset dataset,
    SpatialReference targetSpatialReference,
    String targetGeometryFieldInternalName,
    PostgresField newKeyField,
    String shapeTable,
    OGCFunctions ogcFunctions,
    SQLRunner sqlRunner) {
    // Set only once at least one entity type contributes a lookup; otherwise no SQL is run.
    boolean update = false;
    StringJoiner tempTables = new StringJoiner(";");
    StringJoiner selectExistingOidSql = new StringJoiner(",");
    StringJoiner maxIdSql = new StringJoiner("+");
    // Shared across all entity types, so the temp tables are named tmp0, tmp1 and so on without
    // repeats.
    int i = 0;
    for (EntityType<PostgresField> entityType : dataset.getEntityTypes()) {
      PostgresField keyField = getSingleIntegerKeyField(dataset, entityType);
      if (keyField == null) {
        continue;
      }
      List<PostgresField> pointFieldsWithSameSref =
        getPointFieldsWithSameSref(targetSpatialReference, entityType);
      if (!pointFieldsWithSameSref.isEmpty()) {
        // One query per entity type covers all its qualifying point fields; each field then gets
        // its own temp table.
        String query = dataset.getQuery(entityType, pointFieldsWithSameSref);
        for (PostgresField field : pointFieldsWithSameSref) {
          String tempTable = "tmp" + i;
          i++;
          // The temp table holds the entity key as id and the point's coordinates as _sx/_sy. It
          // is indexed on both coordinates for the equality lookups. ON COMMIT DROP removes it
          // when the transaction commits.
          String extractXYSql =
            StringTemplate.format(
              "CREATE TEMPORARY TABLE ${tempTable} ON COMMIT DROP AS "
              + "SELECT ${sourceKeyField} id,${shapeX} _sx,${shapeY} _sy "
              + "FROM (${sourceQuery}) t;"
              + "CREATE INDEX ON ${tempTable} (_sx,_sy);")
              .put("tempTable", tempTable)
              .put("sourceKeyField", PGUtils.escapeIdentifier(keyField.getInternalName()))
              .put("sourceQuery", query)
              .put("shapeX", ogcFunctions.ST_X(PGUtils.escapeIdentifier(field.getInternalName())))
              .put("shapeY", ogcFunctions.ST_Y(PGUtils.escapeIdentifier(field.getInternalName())))
              .build();
          tempTables.add(extractXYSql);
          // One scalar lookup per point field; COALESCE takes the first non-null one in field
          // order, and LIMIT 1 keeps one id when several rows share a point.
          selectExistingOidSql.add(
            StringTemplate.format(
              "(SELECT id FROM ${tempTable} WHERE _sx=c._sx AND _sy=c._sy LIMIT 1)")
              .put("tempTable", tempTable)
              .build());
        }
        // One MAX per qualifying entity type, joined with "+". With maxima 100 and 50, an
        // unmatched shape row numbered 3 gets key 3 + 150 = 153.
        maxIdSql.add(
          StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
            .put("keyField", PGUtils.escapeIdentifier(keyField.getInternalName()))
            .put("sourceQuery", query)
            .build());
        update = true;
      }
    }
    if (update) {
      // The shape table gets temporary _sx/_sy columns filled from its own points and indexed, so
      // each lookup compares plain doubles against the temp tables. The temp-table statements come
      // first in the same SQL string, and the extra columns are dropped at the end.
      String sql =
        StringTemplate.format(
          tempTables.toString()
          + "ALTER TABLE ${shapeTable} ADD COLUMN _sx double precision, ADD COLUMN _sy double precision;"
          + "UPDATE ${shapeTable} SET _sx=${shapeX},_sy=${shapeY};"
          + "CREATE INDEX ON ${shapeTable} (_sx,_sy);"
          + "UPDATE ${shapeTable} c SET ${newKeyField}=COALESCE(${selectExistingOidSql},(${maxIdSql})+${newKeyField});"
          + "ALTER TABLE ${shapeTable} DROP COLUMN _sx, DROP COLUMN _sy;")
          .put("shapeTable", PGUtils.escapeIdentifier(shapeTable))
          .put("newKeyField", PGUtils.escapeIdentifier(newKeyField.getInternalName()))
          .put("maxIdSql", maxIdSql)
          .put("selectExistingOidSql", selectExistingOidSql)
          .put(
            "shapeX",
            ogcFunctions.ST_X(PGUtils.escapeIdentifier(targetGeometryFieldInternalName)))
          .put(
            "shapeY",
            ogcFunctions.ST_Y(PGUtils.escapeIdentifier(targetGeometryFieldInternalName)))
          .build();
      sqlRunner.execute(sql);
    }
  }

  /**
   * Creates the target table with one row per distinct non-null x/y pair. Each row has a
   * ROW_NUMBER key, the raw x and y, and a point built in the target spatial reference.
   * ROW_NUMBER() OVER() has no ORDER BY, so keys run 1..n in no set order.
   */
  protected void createShapeTable(
    PostgresDataset dataset,
    String sourceQuery,
    PostgresField targetKeyField,
    String targetTable,
    String targetGeometryFieldInternalName,
    SpatialReferenceSde targetSpatialReference) {
    PostgresField sourceXField = dataset.getField(parameters.getXField());
    PostgresField sourceYField = dataset.getField(parameters.getYField());
    // optBoundsSql holds ${x} and ${y} placeholders; it is appended before formatting, so they are
    // filled in along with the rest of the template.
    String optBoundsSql;
    if (targetSpatialReference.toCoreSpatialReference().getCoordinateSystemType() == com.esri.core.geometry.SpatialReference.Type.Geographic) {
      // Skip coordinates outside the valid longitude/latitude range
      optBoundsSql = " AND ${x} BETWEEN -180 AND 180 AND ${y} BETWEEN -90 AND 90";
    } else {
      optBoundsSql = "";
    }
    // GROUP BY x,y makes each coordinate pair a single row; addIndexes' unique index and the
    // bridge join rely on this. ST_Point gets the target reference's SDE srid.
    String sql =
      StringTemplate.format(
        "CREATE ${optUnlogged}TABLE ${shapeTable} AS SELECT ROW_NUMBER() OVER() AS ${newKeyField},${x},${y}, ${pointExpression} AS ${newShapeField} "
        + "FROM (${sourceQuery}) s "
        + "WHERE ${x} IS NOT NULL AND ${y} IS NOT NULL" + optBoundsSql + " "
        + "GROUP BY ${x},${y}")
        .put("optUnlogged", createUnloggedTables ? "UNLOGGED " : "")
        .put("sourceQuery", sourceQuery)
        .put("shapeTable", PGUtils.escapeIdentifier(targetTable))
        .put("x", PGUtils.escapeIdentifier(sourceXField.getInternalName()))
        .put("y", PGUtils.escapeIdentifier(sourceYField.getInternalName()))
        .put(
          "pointExpression",
          ogcFunctions.ST_Point(
            PGUtils.escapeIdentifier(sourceXField.getInternalName()),
            PGUtils.escapeIdentifier(sourceYField.getInternalName()),
            targetSpatialReference.getSdesrid()))
        .put("newShapeField", targetGeometryFieldInternalName)
        .put("newKeyField", PGUtils.escapeIdentifier(targetKeyField.getInternalName()))
        .build();
    // For the SDE spatial type, a SELECT SDE.ST_POINT(0,0,srid) with the target srid is run ahead
    // of the CREATE in the same SQL string.
    if (SpatialType.SDE == spatialType) {
      sql =
        String.format(
          "SELECT SDE.ST_POINT(0,0,%s);%s", targetSpatialReference.getSdesrid(), sql);
    }
    sqlRunner.execute(sql);
  }

  /**
   * Default target reference comes from the parameters; execute passes it through
   * ensureSpatialReference before use.
   */
  protected SpatialReference getTargetSpatialReference() {
    return parameters.getSpatialReference();
  }

  /**
   * Default is a new empty mutable list on each call, so the result dataset carries no warnings
   * unless a subclass adds some.
   */
  protected List<Warning> getWarnings() {
    return new ArrayList<>();
  }
}
