/*
 * Shared flow for find-nearest in Postgres: a subclass writes a bridge table pairing input rows
 * with their nearest rows, and this class turns that table into a result dataset. execute resolves
 * the geometry fields and the entity types and key fields that own them, then calls
 * createFindNearestTable. It registers the table as a reference, indexes its prefixed key columns,
 * and builds the result by joining the input, bridge and near sources. With at most one nearest
 * row per input row, the input entity type is widened with the distance and line fields. With
 * several, FindNearestJoinService makes the bridge an entity type of its own.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.JoinHelperPostgres;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.JoinService;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public abstract class FindNearestToolBase implements Tool {

  /**
   * Bridge-table key columns are named by prefixing each source key's internal name, e.g. key
   * objectid becomes from_objectid and near_objectid, so keys with the same name on both sides do
   * not collide; createIndexes and the join conditions both rely on this naming.
   */
  public static final String FROM_PREFIX = "from_";
  public static final String NEAR_PREFIX = "near_";
  protected final PostgresDataset dataset;
  protected final PostgresDataset nearDataset;
  protected final FindNearestParameters.Params params;
  protected final SQLRunner sqlRunner;
  protected final Function<String, String> uniqueColumnNameGenerator;
  private final ExtentService extentService;

  public FindNearestToolBase(PostgresDataset dataset, PostgresDataset nearDataset, FindNearestParameters.Params params, SQLRunner sqlRunner,
                             UnaryOperator<String> uniqueColumnNameGenerator, ExtentService extentService) {
    this.params = params;
    this.dataset = dataset;
    this.nearDataset = nearDataset;
    this.sqlRunner = sqlRunner;
    this.uniqueColumnNameGenerator = uniqueColumnNameGenerator;
    this.extentService = extentService;
  }

  /**
   * Sends two CREATE INDEX statements in one call: one composite index over all from_-prefixed key
   * columns and one over all near_-prefixed ones, each in the given key order. With from keys [a,
   * b] and near key [c], it indexes (from_a, from_b) and (near_c) on the bridge table, with every
   * identifier enquoted.
   */
  public static void createIndexes(String joinTable, Collection<PostgresField> joinKeysFrom, Collection<PostgresField> joinKeysNear, SQLRunner runner,
                                   CancellationService cancellationService) {
    StringTemplate createTableSQL = new StringTemplate(
        "CREATE INDEX ON ${joinTable} (${fromKeys});CREATE INDEX ON ${joinTable} (${toKeys});");
    createTableSQL.put("joinTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(joinTable));
    createTableSQL.put("fromKeys", joinKeysFrom.stream()
        .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName()))
        .collect(Collectors.joining(",")));
    createTableSQL.put("toKeys", joinKeysNear.stream()
        .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName()))
        .collect(Collectors.joining(",")));
    runner.execute(createTableSQL.build(), cancellationService);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    PostgresField geometryField = dataset.getField(params.getGeometryField());
    PostgresField nearGeometryField = nearDataset.getField(params.getNearGeometryField());

    // Each side uses the entity type that owns its geometry field, and that type's key fields
    // become the join keys between the source and the bridge table.
    EntityType<PostgresField> fromEntityType = dataset.getEntityTypeForFields(Collections.singleton(geometryField));
    EntityType<PostgresField> nearEntityType = nearDataset.getEntityTypeForFields(Collections.singleton(nearGeometryField));

    List<PostgresField> fromKeyFields = fromEntityType.getKeyFields(dataset.getFields());
    List<PostgresField> nearKeyFields = nearEntityType.getKeyFields(nearDataset.getFields());

    // Subclasses must create a table whose key columns follow the from_/near_ naming and which
    // holds the distance and line columns named in the parameters, because the indexing and the
    // result join below read those columns.
    String findNearestTable = createFindNearestTable(geometryField, nearGeometryField, fromEntityType, nearEntityType, fromKeyFields, nearKeyFields, dataset,
                                                     nearDataset, cancellationService);

    // The bridge table is handed to the receiver as a table reference before it is indexed and
    // joined.
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, findNearestTable));

    // The indexes cover exactly the column lists used in the leftToBridgeKeys and
    // rightToBridgeKeys join conditions built in createResultDataset.
    createIndexes(findNearestTable, fromKeyFields, nearKeyFields, sqlRunner, cancellationService);

    // The result's spatial type is the common type of both geometry fields, and its spatial
    // reference comes from the input geometry's extent, so the line field is described in the
    // input's reference.
    SpatialType spatialType = PGUtils.getCommonSpatialType(geometryField, nearGeometryField);
    PostgresDataset findNearestResult = createResultDataset(resultReceiver, dataset, nearDataset, geometryField.getExtent().getSpatialReference(),
                                                            fromEntityType, nearEntityType, fromKeyFields, nearKeyFields, findNearestTable, spatialType,
                                                            cancellationService);

    resultReceiver.update(findNearestResult);
  }

  protected abstract String createFindNearestTable(PostgresField geometryField, PostgresField nearGeometryField,
                                                   EntityType<PostgresField> fromEntityType, EntityType<PostgresField> nearEntityType,
                                                   List<PostgresField> fromKeyFields, List<PostgresField> nearKeyFields, PostgresDataset dataset,
                                                   PostgresDataset nearDataset, CancellationService cancellationService);

  /**
   * Describes the bridge table's distance and line columns as fields, builds the three-way join
   * SQL, and hands it to a JoinService that shapes entity types and relationships according to the
   * maximum count.
   */
  private PostgresDataset createResultDataset(ResultReceiver resultReceiver, PostgresDataset dataset, PostgresDataset nearDataset,
                                              final SpatialReferenceSde spatialReference, EntityType<PostgresField> fromEntityType,
                                              EntityType<PostgresField> nearEntityType, List<PostgresField> fromKeyFields, List<PostgresField> nearKeyFields,
                                              String findNearestTable, SpatialType spatialType, CancellationService cancellationService) {

    PostgresField distanceField = new PostgresField.Builder(params.getDistanceField(), FieldType.DOUBLE).withTable(findNearestTable).build();
    // The line extent is computed by querying the whole bridge table for the line column as
    // polylines, so it spans every connecting line the subclass wrote.
    ExtentSde lineExtent = extentService.calculateExtent("SELECT * FROM " + IdentifierEnquoterPostgres.ENQUOTER.enquote(findNearestTable),
                                                         params.getLineField(), spatialReference, spatialType, GeometryType.POLYLINE, cancellationService);

    PostgresField lineField = new PostgresField.Builder(params.getLineField(), FieldType.GEOMETRY).withGeometryType(GeometryType.POLYLINE)
        .withSpatialType(spatialType).withExtent(lineExtent).build();

    JoinHelperPostgres joinHelper = new JoinHelperPostgres();
    // Maps each near field's name to its result field after applying the rename parameters; the
    // near-column list below looks every near field up in this map.
    Map<String, RightField> sourceRightFieldNameToResultField = joinHelper.getRenameFieldsMap(dataset, nearDataset, params.getRenameFields());

    // Every input row is kept: the input source is left-joined to the bridge on the from keys and
    // then to the near source on the near keys, so an input row with no bridge row comes out with
    // null near, distance and line columns. All input columns come first, followed by the near
    // columns, the distance and the line.
    String joinSql = StringTemplate.format(
        "SELECT l.*,${rightFields},${distanceField},${lineField} FROM (${left}) l LEFT JOIN ${bridge} b ON ${leftToBridgeKeys} LEFT JOIN (${right}) r ON "
            + "${rightToBridgeKeys}")
        .put("rightFields", nearDataset.getFields().stream().map(f -> {
          String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
          // Only an unchanged internal name is selected bare; otherwise the near column is
          // aliased, e.g. near field population renamed to near_population yields r.population AS
          // near_population, both enquoted.
          if (targetInternalName.equals(f.getInternalName())) {
            return "r." + IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName());
          }
          return "r." + IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()) + " AS " + IdentifierEnquoterPostgres.ENQUOTER
              .enquote(targetInternalName);
        }).collect(Collectors.joining(",")))
        .put("distanceField", IdentifierEnquoterPostgres.ENQUOTER.enquote(distanceField.getInternalName())).put("lineField",
                                                                                                               IdentifierEnquoterPostgres.ENQUOTER
                                                                                                                   .enquote(
                                                                                                                       lineField.getInternalName()))
        .put("left", dataset.getQuerySpec().getTableSource()).put("bridge", IdentifierEnquoterPostgres.ENQUOTER.enquote(findNearestTable))
        .put("leftToBridgeKeys", fromKeyFields.stream().map(
                f -> String.format("l.%s=b.%s", IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterPostgres.ENQUOTER
                    .enquote(FindNearestToolBase.FROM_PREFIX + f.getInternalName())))
            .collect(Collectors.joining(" AND "))).put("right", nearDataset.getQuerySpec().getTableSource()).put("rightToBridgeKeys",
                                                                                                                nearKeyFields.stream().map(
                                                                                                                    f -> String.format(
                                                                                                                        "r.%s=b.%s",
                                                                                                                        IdentifierEnquoterPostgres
                                                                                                                            .ENQUOTER
                                                                                                                            .enquote(
                                                                                                                                f.getInternalName()),
                                                                                                                        IdentifierEnquoterPostgres
                                                                                                                            .ENQUOTER
                                                                                                                            .enquote(
                                                                                                                                FindNearestToolBase
                                                                                                                                    .NEAR_PREFIX
                                                                                                                                    + f
                                                                                                                                    .getInternalName())))
                                                                                                                    .collect(Collectors.joining(" AND ")))
        .build();

    List<EntityType<PostgresField>> fromEntityTypes = dataset.getEntityTypes();
    List<Relationship<EntityType<PostgresField>>> fromRelationships = dataset.getRelationships();
    List<EntityType<PostgresField>> nearEntityTypes = nearDataset.getEntityTypes();
    List<Relationship<EntityType<PostgresField>>> nearRelationships = nearDataset.getRelationships();

    // With a maximum above one, an input row can match several near rows and so appear several
    // times in the join, so the distance and line cannot be attributes of the input entity type.
    boolean asManyToMany = params.getMaxCount() > 1;
    JoinService joinService;
    if (asManyToMany) {
      joinService = new FindNearestJoinService(extentService, sqlRunner, new CardinalityServicePostgres(sqlRunner), resultReceiver, distanceField, lineField);
    } else {
      // With at most one match, the input entity type is rebuilt with the distance and line fields
      // appended and its key fields kept. It is then put back at its old position in the entity
      // type list, so the relationships can be recomputed against the new type.
      List<PostgresField> fields = ListUtils.newList(fromEntityType.getFields());
      fields.add(distanceField);
      fields.add(lineField);
      int indexOfFromEntityType = fromEntityTypes.indexOf(fromEntityType);
      fromEntityType = SharedEntityTypeUtil.generateEntityType(fromEntityType, fromEntityType.getKeyFieldNames(), fields);
      fromEntityTypes.set(indexOfFromEntityType, fromEntityType);
      fromRelationships = CardinalityService.getUpdatedRelationships(fromRelationships, fromEntityTypes);

      joinService = new JoinService(extentService, sqlRunner, new CardinalityServicePostgres(sqlRunner), resultReceiver);
    }

    // Both branches pass the same sources, join SQL and rename map; only the entity types,
    // relationships and join service differ between them.
    return joinService.createDataset(dataset, fromEntityTypes, fromRelationships, fromEntityType, nearDataset, nearEntityTypes, nearRelationships,
                                     nearEntityType, joinSql, null, null, sourceRightFieldNameToResultField, null, null, true, false, cancellationService);
  }

  /**
   * JoinService variant for the many-to-many case; it replaces the relationship step so the bridge
   * table becomes an entity type of its own.
   */
  private static class FindNearestJoinService extends JoinService {

    private final PostgresField distanceField;
    private final PostgresField lineField;

    FindNearestJoinService(ExtentService extentService, SQLRunner sqlRunner, CardinalityServicePostgres cardinalityService,
                           ResultReceiver resultReceiver, PostgresField distanceField, PostgresField lineField) {

      super(extentService, sqlRunner, cardinalityService, resultReceiver);

      this.distanceField = distanceField;
      this.lineField = lineField;
    }

    @Override
    protected void addRelationships(CardinalityService.Cardinality cardinality, EntityType<PostgresField> fromEntityType,
                                    EntityType<PostgresField> nearEntityType, List<Relationship<EntityType<PostgresField>>> relationships,
                                    List<EntityType<PostgresField>> resultEntityTypes) {

      // The bridge entity is keyed by the from key names followed by the near key names and
      // carries only the distance and line fields. Both the input and the near entity types relate
      // one-to-many to it, which links them many-to-many. The cardinality argument is not read
      // here.
      EntityType<PostgresField> bridgeEntityType = new EntityType<>(
          ListUtils.merge(fromEntityType.getKeyFieldNames(), nearEntityType.getKeyFieldNames()), Lists.newArrayList(distanceField, lineField));
      resultEntityTypes.add(bridgeEntityType);
      relationships.add(new Relationship<>(fromEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
      relationships.add(new Relationship<>(nearEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));

    }
  }
}
