/*
 * Adds a point geometry to a database-backed dataset, built from two fields that hold X and Y
 * coordinates. execute fetches or imports the dataset and indexes the X/Y columns. It then either
 * appends the geometry to the existing entity type (the denormalized shape) or moves the
 * coordinates, and the fields reported with them, into a new entity type linked one-to-many to a
 * trimmed source type (the normalized shape). In both shapes the geometry lives in a separate
 * catalog table with a primary key index on X and Y, and is left-joined back to the source on
 * equal X and Y. One ProgressTracker is passed down the call chain and reports each finished step
 * to the ResultReceiver.
 */
package com.esri.insights.jdbc.tools;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.Utils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.IndexService;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceFactory;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The type parameters let each database dialect supply its own extent type E, field type F,
 * dataset type D and query type Q. Subclasses implement the abstract hooks below, while this class
 * fixes the order of steps and the shape of the result dataset.
 */
public abstract class LocateCoordinatesTool<E extends Extent, F extends Field & InternalField, D extends Dataset<F>, Q extends QuerySpec>
    implements Tool, LocateCoordinatesHelper<F, D> {
  /**
   * This is the dataset as passed in. execute resolves it to a D through getOrImportDataset and
   * uses only that result afterwards.
   */
  private final Dataset<? extends Field> dataset;
  /**
   * Supplies the X and Y field names, the output field name, the spatial reference and the
   * normalize flag that chooses between the two result shapes.
   */
  private final LocateParameters.LocateCoordinateParameters parameters;
  protected final IndexService<F, D> indexService;
  private final SourceFactory<Q> sourceFactory;
  private final CardinalityService<F, D, Q> cardinalityService;
  /**
   * Passed to getQuerySpec each time the source query is needed, so identifiers in generated
   * queries are quoted the same way throughout.
   */
  private final IdentifierEnquoter enquoter;

  protected LocateCoordinatesTool(
      Dataset<? extends Field> dataset,
      LocateParameters.LocateCoordinateParameters parameters,
      IndexService<F, D> indexService,
      SourceFactory<Q> sourceFactory,
      CardinalityService<F, D, Q> cardinalityService,
      IdentifierEnquoter enquoter) {
    this.dataset = dataset;
    this.parameters = parameters;
    this.indexService = indexService;
    this.sourceFactory = sourceFactory;
    this.cardinalityService = cardinalityService;
    this.enquoter = enquoter;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {
    // All later steps work on the resolved dataset, so its fields, source and connector id are
    // read from it rather than from the constructor argument.
    D sourceDataset =
        getOrImportDataset(this.dataset, resultReceiver, toolServices, cancellationService);
    F fieldX = sourceDataset.getField(parameters.getXField());
    F fieldY = sourceDataset.getField(parameters.getYField());
    // This is the entity type that owns both coordinate fields. Its key fields and its other
    // fields decide which result shape and display field are used.
    EntityType<F> sourceEntityType = sourceDataset.getEntityTypeForFields(List.of(fieldX, fieldY));
    ProgressTracker progressTracker = new ProgressTracker(resultReceiver, sourceDataset.getConnectorId());
    // start reports 1 before any step is counted, so the receiver sees progress while the X/Y
    // index is being built.
    progressTracker.start();
    List<F> sourceKeyFields = sourceEntityType.getKeyFields(sourceDataset.getFields());
    // Indexes the coordinate pair in the source before the cardinality check, the extent query and
    // the join, all of which read these two columns.
    indexService.newIndex(List.of(fieldX, fieldY), sourceDataset, cancellationService);
    progressTracker.createdIndexOnXY();
    // The geometry table name is generated up front with the prefix locate_. The table itself is
    // only created later, inside createTableAndIndex.
    CatalogTable geometryTable = generateTable("locate_");
    // The finished dataset reaches the receiver as the last update, after all the progress
    // updates.
    resultReceiver.update(
        createResultDataset(
            sourceDataset,
            fieldX,
            fieldY,
            sourceEntityType,
            sourceKeyFields,
            geometryTable,
            resultReceiver,
            cancellationService,
            progressTracker));
  }

  /**
   * Chooses the result shape. With normalize off, or when the returned fields include every key
   * field, the geometry is added to the source entity type; otherwise the coordinates split into
   * their own entity type. Example: keys [id] and returned fields {X, Y, city}; containsAll([id])
   * is false, so the normalized path runs with city as the only display-field candidate.
   */
  private D createResultDataset(
      D sourceDataset,
      F fieldX,
      F fieldY,
      EntityType<F> sourceEntityType,
      List<F> sourceKeyFields,
      CatalogTable geometryTable,
      ResultReceiver resultReceiver,
      CancellationService cancellationService,
      ProgressTracker progressTracker) {
    InternalFieldNameService<F> internalFieldNameService =
        createColumnNameService(sourceDataset.getFields());
    // Both result shapes need the source's query spec and columns, which are read through
    // SourceDatabase here. Any other source stops the tool before the geometry table is created.
    if (!(sourceDataset.getSource() instanceof SourceDatabase)) {
      throw new IllegalStateException("Invalid source");
    }
    SourceDatabase<Q> sourceDatasetSource = (SourceDatabase<Q>) sourceDataset.getSource();
    if (parameters.isNormalize()) {
      // These are the fields the cardinality service returns for X and Y within the source entity
      // type. Whether this set covers every key field decides the shape.
      Collection<F> fieldsInSourceEntityWithSameCardinality =
          cardinalityService.getFieldsThatHaveSameCardinality(
              sourceDataset, sourceEntityType, List.of(fieldX, fieldY), cancellationService);
      // The cardinality step is counted on both branches. This keeps the step total, and so the
      // percentages, the same whether or not normalize is set.
      progressTracker.optCheckedCardinality();
      if (!fieldsInSourceEntityWithSameCardinality.containsAll(sourceKeyFields)) {
        // The display field is picked only among fields that will move into the new entity type,
        // leaving out the coordinates themselves and all key fields.
        String displayField =
          FieldUtils.getDisplayField(
              fieldsInSourceEntityWithSameCardinality.stream()
                  .filter(
                      f ->
                          !Objects.equals(f, fieldX)
                              && !Objects.equals(f, fieldY)
                              && !sourceKeyFields.contains(f))
                  .collect(Collectors.toList()));
        F geometryField =
            createGeometryTableAndField(
                sourceDatasetSource.getQuerySpec(enquoter),
                fieldX,
                fieldY,
                displayField,
                geometryTable,
                resultReceiver,
                cancellationService,
                internalFieldNameService,
                progressTracker);
        // Returning here skips the denormalized path below. The geometry table has already been
        // built with the normalized display field.
        return createNormalizedResultDataset(
            sourceDataset,
            sourceDatasetSource,
            sourceEntityType,
            sourceKeyFields,
            fieldX,
            fieldY,
            fieldsInSourceEntityWithSameCardinality,
            geometryTable,
            geometryField,
            internalFieldNameService);
      }
    } else {
      // This is counted even though no cardinality check runs, so the later percentages line up
      // with the normalize branch.
      progressTracker.optCheckedCardinality();
    }
    // Reached when normalize is off or when every key field is among the returned fields. The
    // display candidates are the whole source entity type minus X, Y and the keys.
    String displayField =
        FieldUtils.getDisplayField(
            sourceEntityType.getFields().stream()
                .filter(
                    f ->
                        !Objects.equals(f, fieldX)
                            && !Objects.equals(f, fieldY)
                            && !sourceKeyFields.contains(f))
                .collect(Collectors.toList()));
    F geometryField =
        createGeometryTableAndField(
            sourceDatasetSource.getQuerySpec(enquoter),
            fieldX,
            fieldY,
            displayField,
            geometryTable,
            resultReceiver,
            cancellationService,
            internalFieldNameService,
            progressTracker);
    return createDenormalizedResultDataset(
        sourceDataset,
        sourceDatasetSource,
        sourceEntityType,
        sourceKeyFields,
        fieldX,
        fieldY,
        geometryTable,
        geometryField,
        internalFieldNameService);
  }

  /**
   * Computes the coordinate extent in the requested spatial reference, names the geometry column,
   * builds the point field and then creates the table. The returned field's column therefore
   * exists before any result dataset refers to it.
   */
  private F createGeometryTableAndField(
      Q sourceQuery,
      F fieldX,
      F fieldY,
      String displayField,
      CatalogTable geometryTable,
      ResultReceiver resultReceiver,
      CancellationService cancellationService,
      InternalFieldNameService<F> internalFieldNameService,
      ProgressTracker progressTracker) {
    // The extent must exist before generatePointField, which receives it, and before
    // createGeometryTable, which also receives it.
    E extent = calculateExtent(sourceQuery, fieldX, fieldY, parameters.getSpatialReference().toCoreSpatialReference(), cancellationService);
    progressTracker.calculatedExtent();
    // The visible field keeps the user's output name. The column name comes from the name service
    // built over the source fields.
    String geometryColumnName = internalFieldNameService.generateInternalName(parameters.getOutField());
    F geometryField = generatePointField(parameters.getOutField(), geometryColumnName, extent, displayField);
    // The bounds passed on are the full-world envelope of the spatial reference, which is separate
    // from the data extent computed above.
    createTableAndIndex(
        sourceQuery,
        fieldX,
        fieldY,
        geometryField,
        geometryTable,
        extent,
        parameters.getSpatialReference().toCoreSpatialReference().getFullWorldExtent(),
        cancellationService,
        resultReceiver,
        progressTracker);
    return geometryField;
  }

  /**
   * Order matters here: the table must exist before the primary key index on X and Y and the
   * spatial index on the geometry column are built. Each step reports progress as it completes.
   * Subclasses may override this method.
   */
  protected void createTableAndIndex(
      Q sourceQuery,
      F fieldX,
      F fieldY,
      F geometryField,
      CatalogTable geometryTable,
      E extent,
      Envelope2D bounds,
      CancellationService cancellationService,
      ResultReceiver resultReceiver,
      ProgressTracker progressTracker) {
    // register the table before it is created
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, geometryTable.getName()));
    createGeometryTable(
        sourceQuery,
        fieldX,
        fieldY,
        bounds,
        geometryTable,
        geometryField,
        extent,
        progressTracker,
        cancellationService,
        resultReceiver);

    progressTracker.createShapeTable();
    // The primary key covers X and Y, which are the same columns both result joins match on.
    createPrimaryKeyIndex(geometryTable, fieldX, fieldY, cancellationService);
    progressTracker.createPrimaryKey();
    indexService.newSpatialIndex(geometryTable.getName(), geometryField, cancellationService);
    progressTracker.createdSpatialIndex();
  }

  /**
   * Keeps the coordinates in the source entity type. If that type has no geometry field, the point
   * field is simply appended to it. If it already has one, the point goes into a new entity type
   * keyed by alias fields and linked one-to-one to the source type.
   */
  private D createDenormalizedResultDataset(
      D sourceDataset,
      SourceDatabase<Q> sourceDatasetSource,
      EntityType<F> sourceEntityType,
      List<F> sourceKeyFields,
      F fieldX,
      F fieldY,
      CatalogTable geometryTable,
      F geometryField,
      InternalFieldNameService<F> internalFieldNameService) {
    // if the entity type already has a geometry field, the new one goes into a separate entity type
    if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
      // Each alias target becomes a key field of the new entity type. The target names form its
      // key list, and the targets plus the geometry field form its field list.
      List<KeyFieldAlias<F>> keyFieldAliases =
          generateKeyFieldAliases(
              sourceDataset, sourceKeyFields, internalFieldNameService, geometryField);
      EntityType<F> entityType =
          SharedEntityTypeUtil.generateEntityType(
              sourceEntityType,
              keyFieldAliases.stream().map(a -> a.getTarget().getName()).collect(Collectors.toList()),
              ListUtils.merge(keyFieldAliases.stream().map(KeyFieldAlias::getTarget), Stream.of(geometryField)));
      // The new type is appended after all existing entity types. Relationships are extended
      // rather than rewritten, because the source entity type is unchanged in this branch.
      List<EntityType<F>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), entityType);
      Relationship<EntityType<F>> relationship =
          new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
      List<Relationship<EntityType<F>>> finalRelationships =
          ListUtils.merge(sourceDataset.getRelationships(), relationship);
      SourceJoin<Q> source =
          generateResultSourceJoin(
              sourceDatasetSource, fieldX, fieldY, geometryTable, geometryField, keyFieldAliases);
      return createDataset(
          sourceDataset,
          source,
          sourceDataset.getName(),
          sourceDataset.getConnectorId(),
          finalEntityTypes,
          finalRelationships,
          State.mix(sourceDataset.getState(), State.STATIC));
    }
    // identical entity type structure
    EntityType<F> newEntityType =
        new EntityType<>(
            sourceEntityType.getKeyFieldNames(),
            ListUtils.merge(sourceEntityType.getFields(), geometryField));
    // Relationships that referred to the old entity type are rewritten to the extended one. The
    // extended type replaces the old one in place in the entity type list below, so list order is
    // kept.
    List<Relationship<EntityType<F>>> relationships =
        fixupRelationships(sourceDataset.getRelationships(), sourceEntityType, newEntityType);
    List<EntityType<F>> entityTypes =
        sourceDataset.getEntityTypes().stream()
            .map(e -> Objects.equals(e, sourceEntityType) ? newEntityType : e)
            .collect(Collectors.toList());
    // The key fields are unchanged, so no key aliases are needed; hence the empty list.
    Q querySpec =
        generateQuery(
            sourceDatasetSource.getQuerySpec(enquoter),
            fieldX,
            fieldY,
            geometryTable,
            geometryField,
            Collections.emptyList());
    // The shape table source exposes only the two coordinate columns and the geometry column.
    SourceTable<Q> shapeSourceTable =
        sourceFactory.createTableSource(
            geometryTable,
            List.of(
                fieldX.getInternalName(),
                fieldY.getInternalName(),
                geometryField.getInternalName()));
    // A LEFT join keeps every source row, and rows whose X/Y pair has no match in the shape table
    // come back without geometry. Each condition compares the same internal column name on both
    // sides.
    SourceJoin<Q> source =
        sourceFactory.createJoinSource(
            querySpec,
            sourceDatasetSource,
            shapeSourceTable,
            JoinParameters.JoinType.LEFT,
            List.of(
                new JoinParameters.JoinCondition(
                    fieldX.getInternalName(),
                    fieldX.getInternalName(),
                    JoinParameters.JoinOperator.EQUALS),
                new JoinParameters.JoinCondition(
                    fieldY.getInternalName(),
                    fieldY.getInternalName(),
                    JoinParameters.JoinOperator.EQUALS)),
            Collections.emptyMap());
    return createDataset(
        sourceDataset,
        source,
        sourceDataset.getName(),
        sourceDataset.getConnectorId(),
        entityTypes,
        relationships,
        State.mix(sourceDataset.getState(), State.STATIC));
  }

  /**
   * Builds the join used by the aliased and normalized results. The left side is the source query
   * extended with the alias columns, and the right side is the shape table, joined on equal X and
   * Y. keyFieldAliases may be empty, as in the normalized case where X and Y are not keys.
   */
  private SourceJoin<Q> generateResultSourceJoin(
      SourceDatabase<Q> sourceDatasetSource,
      F fieldX,
      F fieldY,
      CatalogTable geometryTable,
      F geometryField,
      List<KeyFieldAlias<F>> keyFieldAliases) {
    Q querySpec =
        generateQuery(
            sourceDatasetSource.getQuerySpec(enquoter),
            fieldX,
            fieldY,
            geometryTable,
            geometryField,
            keyFieldAliases);
    Q sourceQueryWithKeyAliases =
        generateSourceQueryWithKeyAliases(sourceDatasetSource.getQuerySpec(enquoter), keyFieldAliases);
    // The column list adds each alias target's internal name to the source's own columns, so the
    // alias columns are listed alongside the originals.
    SourceSql<Q> sourceSqlWithKeyAliases =
        sourceFactory.createSqlSource(
            sourceQueryWithKeyAliases,
            ListUtils.merge(
                sourceDatasetSource.getColumns(),
                keyFieldAliases.stream().map(f -> f.getTarget().getInternalName())),
            sourceDatasetSource);
    SourceTable<Q> shapeSourceTable =
        sourceFactory.createTableSource(
            geometryTable,
            List.of(
                fieldX.getInternalName(),
                fieldY.getInternalName(),
                geometryField.getInternalName()));
    return sourceFactory.createJoinSource(
        querySpec,
        sourceSqlWithKeyAliases,
        shapeSourceTable,
        JoinParameters.JoinType.LEFT,
        List.of(
            new JoinParameters.JoinCondition(
                fieldX.getInternalName(), fieldX.getInternalName(), JoinParameters.JoinOperator.EQUALS),
            new JoinParameters.JoinCondition(
                fieldY.getInternalName(), fieldY.getInternalName(), JoinParameters.JoinOperator.EQUALS)),
        Collections.emptyMap());
  }

  /**
   * Splits the coordinates into a new entity type. When neither X nor Y is a key, they become the
   * new type's keys by name and move out of the source type, together with the other returned
   * non-key fields. When either one is a key, X and Y stay in the source type and the new type is
   * keyed by aliases of X and Y instead.
   */
  private D createNormalizedResultDataset(
      D sourceDataset,
      SourceDatabase<Q> sourceDatasetSource,
      EntityType<F> sourceEntityType,
      List<F> sourceKeyFields,
      F fieldX,
      F fieldY,
      Collection<F> fieldsInSourceEntityWithSameCardinality,
      CatalogTable geometryTable,
      F geometryField,
      InternalFieldNameService<F> internalFieldNameService) {
    // Example: keys [id] and returned fields {X, Y, city}. The new fields are [X, Y, city,
    // geometry], and the keys are the names of X and Y.
    if (!sourceKeyFields.contains(fieldX) && !sourceKeyFields.contains(fieldY)) {
      List<F> newEntityFields =
          Stream.concat(
                  fieldsInSourceEntityWithSameCardinality.stream()
                      .filter(f -> !sourceKeyFields.contains(f)),
                  Stream.of(geometryField))
              .collect(Collectors.toList());
      List<String> keyFieldNames = List.of(fieldX.getName(), fieldY.getName());
      return createNormalizedResultDataset(
          sourceDataset,
          sourceDatasetSource,
          sourceEntityType,
          fieldX,
          fieldY,
          geometryTable,
          geometryField,
          Collections.emptyList(), // there are no alias key fields because fieldX and fieldY are
          // not pk fields
          keyFieldNames,
          newEntityFields);
    }
    // fieldX and fieldY become the key fields of the new entity type, through aliases
    List<F> newEntityFields =
        Stream.concat(
                fieldsInSourceEntityWithSameCardinality.stream()
                    .filter(
                        f ->
                            !sourceKeyFields.contains(f)
                                && !Objects.equals(f, fieldX)
                                && !Objects.equals(f, fieldY)),
                Stream.of(geometryField))
            .collect(Collectors.toList());
    // Example: keys [X, Y] and returned fields {X, Y, city}. The new fields start as [city,
    // geometry], then the alias targets for X and Y are placed in front, and the alias target
    // names become the keys.
    List<KeyFieldAlias<F>> keyFieldAliases =
        generateKeyFieldAliases(
            sourceDataset, List.of(fieldX, fieldY), internalFieldNameService, geometryField);
    List<String> keyFieldNames =
        keyFieldAliases.stream().map(a -> a.getTarget().getName()).collect(Collectors.toList());
    List<F> finalNewEntityFields =
        ListUtils.merge(keyFieldAliases.stream().map(KeyFieldAlias::getTarget), newEntityFields);
    return createNormalizedResultDataset(
        sourceDataset,
        sourceDatasetSource,
        sourceEntityType,
        fieldX,
        fieldY,
        geometryTable,
        geometryField,
        keyFieldAliases,
        keyFieldNames,
        finalNewEntityFields);
  }

  /**
   * Assembles the normalized dataset. Every field of the new entity type is removed from the
   * source entity type, which keeps its own key names, and the new type is linked one-to-many to
   * that trimmed type.
   */
  private D createNormalizedResultDataset(
      D sourceDataset,
      SourceDatabase<Q> sourceDatasetSource,
      EntityType<F> sourceEntityType,
      F fieldX,
      F fieldY,
      CatalogTable geometryTable,
      F geometryField,
      List<KeyFieldAlias<F>> keyFieldAliases,
      List<String> keyFieldNames,
      List<F> newEntityTypeFields) {
    EntityType<F> newEntityType = new EntityType<>(keyFieldNames, newEntityTypeFields);
    // Filtering by the new type's field list is what moves fields out. In the alias case X and Y
    // are not in that list, so they remain in the source type.
    EntityType<F> trimmedSourceEntityType =
        new EntityType<>(
            sourceEntityType.getKeyFieldNames(),
            sourceEntityType.getFields().stream()
                .filter(f -> !newEntityTypeFields.contains(f))
                .collect(Collectors.toList()));
    // The trimmed type takes the source type's place in the list order, and the new type is
    // appended last.
    List<EntityType<F>> entityTypes =
        ListUtils.merge(
            sourceDataset.getEntityTypes().stream()
                .map(
                    e -> {
                      if (Objects.equals(e, sourceEntityType)) {
                        return trimmedSourceEntityType;
                      }
                      return e;
                    }),
            Stream.of(newEntityType));
    // Existing relationships are pointed at the trimmed type before the new one-to-many link is
    // added.
    List<Relationship<EntityType<F>>> relationships =
        fixupRelationships(
            sourceDataset.getRelationships(), sourceEntityType, trimmedSourceEntityType);
    Relationship<EntityType<F>> relationship =
        new Relationship<>(
            newEntityType, trimmedSourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
    List<Relationship<EntityType<F>>> finalRelationships = ListUtils.merge(relationships, relationship);
    SourceJoin<Q> source =
        generateResultSourceJoin(
            sourceDatasetSource, fieldX, fieldY, geometryTable, geometryField, keyFieldAliases);
    return createDataset(
        sourceDataset,
        source,
        sourceDataset.getName(),
        sourceDataset.getConnectorId(),
        entityTypes,
        finalRelationships,
        State.mix(sourceDataset.getState(), State.STATIC));
  }

  /**
   * Supplies the service that turns the output field name into the geometry column's internal
   * name. It is created over the source dataset's fields.
   */
  protected abstract InternalFieldNameService<F> createColumnNameService(List<F> fields);

  /**
   * Runs the subclass's min/max query and reads its first row by position. generateMinMaxXYQuery
   * must therefore return minX, minY, maxX and maxY as columns 1 to 4, in that order.
   */
  private E calculateExtent(Q sourceQuery, F fieldX, F fieldY, SpatialReference spatialReference, CancellationService cancellationService) {
    Q q = generateMinMaxXYQuery(sourceQuery, fieldX, fieldY, spatialReference);
    return query(
        q,
        resultSet -> {
          resultSet.next();
          double minX = resultSet.getDouble(1);
          double minY = resultSet.getDouble(2);
          double maxX = resultSet.getDouble(3);
          double maxY = resultSet.getDouble(4);
          return createExtent(minX, minY, maxX, maxY, spatialReference);
        },
        cancellationService
    );
  }

  /**
   * Runs a query and maps its result set. It is typed to return E because the extent query is its
   * only use in this class.
   */
  protected abstract E query(Q querySpec, SQLRunner.ResultSetTransformer<E> transformer, CancellationService cancellationService);

  protected abstract Q generateMinMaxXYQuery(Q sourceQuery, F fieldX, F fieldY, SpatialReference spatialReference);

  protected abstract E createExtent(double minX, double minY, double maxX, double maxY, SpatialReference spatialReference);

  /**
   * Receives the data extent and the chosen display field. That field comes either from the
   * returned subset or from the whole source entity type.
   */
  protected abstract F generatePointField(String fieldName, String columnName, E extent, String displayField);

  /**
   * Builds the query for a joined result source from the source query, the geometry table and any
   * key aliases. The alias list is empty when the keys are unchanged or when X and Y are not keys.
   */
  protected abstract Q generateQuery(
      Q querySpec,
      F fieldX,
      F fieldY,
      CatalogTable geometryTable,
      F geometryField,
      List<KeyFieldAlias<F>> keyFieldAliases);

  protected abstract Q generateSourceQueryWithKeyAliases(Q querySpec, List<KeyFieldAlias<F>> keyFieldAliases);

  protected abstract D createDataset(
      D sourceDataset,
      SourceJoin<Q> source,
      String name,
      String connectorId,
      List<EntityType<F>> entityTypes,
      List<Relationship<EntityType<F>>> relationships,
      State state);

  /**
   * Creates the geometry table from the source query. It is called after the table reference is
   * registered and before the table's indexes are built.
   */
  protected abstract void createGeometryTable(
      Q sourceQuery,
      F fieldX,
      F fieldY,
      Envelope2D bounds,
      CatalogTable geometryTable,
      F geometryField,
      E extent,
      ProgressTracker progressTracker, CancellationService cancellationService,
      ResultReceiver resultReceiver);

  protected abstract void createPrimaryKeyIndex(CatalogTable geometryTable, F fieldX, F fieldY, CancellationService cancellationService);

  /**
   * Returns the dataset in the form this tool queries. execute calls it first and uses only its
   * result.
   */
  protected abstract D getOrImportDataset(
      Dataset<? extends Field> dataset,
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService);

  /**
   * Called once per run, with the prefix locate_.
   */
  protected abstract CatalogTable generateTable(String prefix);

  /**
   * Counts finished steps and reports each one as an Empty update carrying a percentage and the
   * connector id.
   */
  public static class ProgressTracker {
    private final ResultReceiver resultReceiver;
    private final String connectorId;
    /**
     * This is the number of steps reported so far. Each step method adds one, whichever step it
     * marks.
     */
    private int steps;

    ProgressTracker(ResultReceiver resultReceiver, String connectorId) {
      this.resultReceiver = resultReceiver;
      this.connectorId = connectorId;
    }

    private void createdIndexOnXY() {
      incrementProgress();
    }

    public void createShapeTable() {
      incrementProgress();
    }

    public void createPrimaryKey() {
      incrementProgress();
    }

    private void optCheckedCardinality() {
      incrementProgress();
    }

    private void calculatedExtent() {
      incrementProgress();
    }

    public void createdSpatialIndex() {
      incrementProgress();
    }

    public void start() {
      resultReceiver.update(new Empty(1, connectorId));
    }

    /**
     * The percentage is steps times 100 divided by 7 with integer division, plus a random value
     * from Utils.randomInteger(0, 10). Example: after the third step, 300 / 7 gives 42 before the
     * random part is added. The calls shown in this class add six steps, reaching 600 / 7 = 85
     * plus the random part.
     */
    private void incrementProgress() {
      steps++;
      int progress = (steps * 100 / 7) + Utils.randomInteger(0, 10);
      LoggerFactory.getLogger(ProgressTracker.class).trace("progress = {}", progress);
      resultReceiver.update(new Empty(progress, connectorId));
    }
  }
}
