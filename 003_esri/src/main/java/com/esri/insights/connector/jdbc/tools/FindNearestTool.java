/*
 * Runs a nearest-neighbour analysis in SQL. For each source row it ranks near-dataset rows by
 * spherical distance, keeps up to maxCount of them, and adds a distance column and a connecting
 * polyline. execute drives the flow: findNearestSql builds the ranking query, joinSql left-joins
 * that result back to both full datasets, and an attribute join service turns it into the result
 * dataset passed to the ResultReceiver. Both geometries are moved into one spatial reference
 * chosen by findTargetSpatialReference, and when stashing is allowed, intermediate results are
 * stored through WriteBackService.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.AttributeJoinServiceJDBC;
import com.esri.insights.connector.jdbc.services.CardinalityServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connector.jdbc.tools.toolutils.JoinHelperJDBC;
import com.esri.insights.connectors.RightField;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FindNearestTool implements Tool {

  private static final Logger LOG = LoggerFactory.getLogger(FindNearestTool.class);
  /**
   * Used by findTargetSpatialReference when both geometries are projected and the near geographic
   * coordinate system reports a latest ID of 0.
   */
  public static final int DEFAULT_WKID = 4326;
  /**
   * Keeps source and near columns apart in the cross join even when both sides are the same table;
   * a key OBJECTID appears as from_OBJECTID and near_OBJECTID.
   */
  private static final String FROM_PREFIX = "from_";
  private static final String NEAR_PREFIX = "near_";

  private final SQLDialect sqlDialect;
  private final SQLRunnerJDBC sqlRunner;
  private final DatasetJDBC dataset;
  private final DatasetJDBC nearDataset;
  private final FindNearestParameters.Params params;
  private final ExtentServiceJDBC extentService;
  private final CardinalityServiceJDBC cardinalityService;
  /**
   * When true, pairs whose from_ and near_ keys all match are filtered out, so a row is not
   * reported as its own nearest.
   */
  private final boolean isSameSourceAndDestination;
  private final GeometryFieldJDBC geometryField;
  private final GeometryFieldJDBC nearGeometryField;
  private final ConnectionDetails connectionDetails;
  /**
   * Passed on to WriteBackService whenever intermediate tables are stashed.
   */
  private final String cacheKey;


  /**
   * Resolves the source and near geometry fields named in params once. Every SQL builder below
   * reads their geometry type, extent and spatial reference.
   */
  public FindNearestTool(SQLDialect sqlDialect,
                         SQLRunnerJDBC sqlRunner,
                         DatasetJDBC dataset,
                         DatasetJDBC nearDataset,
                         FindNearestParameters.Params params,
                         ConnectionDetails connectionDetails,
                         ExtentServiceJDBC extentService,
                         CardinalityServiceJDBC cardinalityService,
                         String cacheKey) {
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
    this.dataset = dataset;
    this.nearDataset = nearDataset;
    this.params = params;
    this.extentService = extentService;
    this.cardinalityService = cardinalityService;
    this.isSameSourceAndDestination = params.isSameSourceAndDestination();
    this.geometryField = dataset.getGeometryField(params.getGeometryField());
    this.nearGeometryField = nearDataset.getGeometryField(params.getNearGeometryField());
    this.connectionDetails = connectionDetails;
    this.cacheKey = cacheKey;
  }


  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    QuerySpecification source = dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter());
    QuerySpecification nearSource = nearDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter());
    EntityType<FieldJDBC> entityType = dataset.getEntityTypeForField(geometryField);
    EntityType<FieldJDBC> nearEntityType = nearDataset.getEntityTypeForField(nearGeometryField);
    // Key fields identify rows on each side and drive the partitioning, the prefixed aliases and
    // both joins.
    List<FieldJDBC> keyFields = entityType.getKeyFields(dataset.getFields());
    List<FieldJDBC> nearKeyFields = nearEntityType.getKeyFields(nearDataset.getFields());
    // Stashing needs both write permission and the dialect's WRITE_BACK capability. When false,
    // writeBackService and table stay null, and findNearestSql only uses them behind the same
    // flag.
    boolean stashIntermediateTables = connectionDetails.hasWritePermission() && sqlDialect.supportCapability(Capabilities.WRITE_BACK);
    CatalogTable table = null;
    WriteBackService writeBackService = null;
    if (stashIntermediateTables) {
      writeBackService = new WriteBackService(sqlDialect, sqlRunner, cacheKey);
      table = writeBackService.getTable(connectionDetails);
    }
    String findNearestSql = findNearestSql(source, nearSource, keyFields, nearKeyFields, nearEntityType, stashIntermediateTables, writeBackService, table, resultReceiver, cancellationService);
    FieldJDBC distanceField = new FieldJDBC.Builder<>(params.getDistanceField(), FieldType.DOUBLE).build();
    // Params and CTEs of both datasets are merged because the find-nearest SQL reads both sources.
    QuerySpecification withParamsCTEs = QuerySpecification.gatherParamsAndCTEs(dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()), nearDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()));
    // The line extent is computed over the find-nearest query in the source geometry's spatial
    // reference, the same reference findNearestSql transforms the line back into.
    ExtentSde lineExtent = extentService.calculateExtent(params.getLineField(), GeometryType.POLYLINE, geometryField.getExtent().getSpatialReference(),QuerySpecification.newInstance(findNearestSql, withParamsCTEs));
    GeometryFieldJDBC lineField = new GeometryFieldJDBC.Builder(params.getLineField())
      .withGeometryType(GeometryType.POLYLINE)
      .withIsGeography(geometryField.isGeography())
      .withExtent(lineExtent)
      .withTable(table)
      .build();
    // With maxCount above 1, a source row can match several near rows, so results are modelled
    // through a bridge entity type. With 1, distance and line become fields of the source entity
    // type itself.
    boolean asManyToMany = params.getMaxCount() > 1;
    AttributeJoinServiceJDBC joinService;
    if (asManyToMany) {
      joinService = new FindNearestJoinService(sqlDialect, cancellationService, cardinalityService, extentService, dataset, nearDataset, distanceField, lineField);
    } else {
      List<EntityType<FieldJDBC>> entityTypes = dataset.getEntityTypes();
      // getUpdatedEntityType replaces the entry inside entityTypes, so the dataset rebuilt on the
      // next line carries the extended entity type.
      entityType = getUpdatedEntityType(entityTypes, entityType, distanceField, lineField);
      joinService = new AttributeJoinServiceJDBC(sqlDialect, cancellationService, cardinalityService, extentService, new DatasetJDBC.Builder(dataset).withEntityTypes(entityTypes).build(), nearDataset, true);
    }
    JoinHelperJDBC joinHelper = new JoinHelperJDBC(sqlDialect);
    // Maps near field names to their result names; joinSql looks up every near field in it.
    Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(dataset, nearDataset, params.getRenameFields());
    String joinSql = joinSql(findNearestSql, distanceField, lineField, keyFields, nearKeyFields, renameFieldsMap);
    DatasetJDBC resultDataset =  joinService.createDataset(entityType,
            keyFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList()),
            nearEntityType,
            nearKeyFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList()),
            QuerySpecification.newInstance(joinSql, withParamsCTEs),
            renameFieldsMap);

    // The result state records both input datasets and whether intermediate tables were stashed.
    resultReceiver.update(new DatasetJDBC.Builder(resultDataset).withState(WriteBackService.getState(List.of(dataset, nearDataset), stashIntermediateTables)).build());
  }


  /**
   * Copies entityType's fields, appends the distance and line fields, and keeps the same key
   * names. The new type is also written into entityTypes at the original's position, so the
   * caller's list is mutated and entityType must be found there by indexOf.
   */
  public EntityType<FieldJDBC> getUpdatedEntityType(List<EntityType<FieldJDBC>> entityTypes, EntityType<FieldJDBC> entityType, FieldJDBC distanceField, GeometryFieldJDBC lineField) {
    //Inject linefield and distanceField into entity type
    List<FieldJDBC> fields = ListUtils.newList(entityType.getFields());
    fields.add(distanceField);
    fields.add(lineField);
    int indexOfFromEntityType = entityTypes.indexOf(entityType);
    EntityType<FieldJDBC> newEntityType = new EntityType<>(entityType.getKeyFieldNames(), fields);
    entityTypes.set(indexOfFromEntityType, newEntityType);
    return newEntityType;
  }


  /**
   * Builds four nested SELECTs. The innermost cross joins every source row (p1) with every near
   * row (p2) and computes the distance in the requested unit. The next applies the cutoff and
   * self-match filter and numbers near rows per source key by distance. The next keeps ranks up to
   * maxCount and builds the line, and the outer one projects keys, distance and line. Returns that
   * SQL, or a table source over its stored result when stashing.
   */
  public String findNearestSql(QuerySpecification source,
                         QuerySpecification nearSource,
                         List<FieldJDBC> keyFields,
                         List<FieldJDBC> nearKeyFields,
                         EntityType<FieldJDBC> nearEntityType,
                         boolean stash,
                         WriteBackService writeBackService,
                         CatalogTable table,
                         ResultReceiver resultReceiver, CancellationService cancellationService) {
    // Prefixed copies of the key fields; these are the keys of the stashed find-nearest table.
    List<FieldJDBC> keyFieldsAlias = keyFields.stream().map(f -> new FieldJDBC.Builder<>(f).withInternalName(FROM_PREFIX + f.getInternalName()).build()).collect(Collectors.toList());
    List<FieldJDBC> nearKeyFieldsAlias = nearKeyFields.stream().map(f -> new FieldJDBC.Builder<>(f).withInternalName(NEAR_PREFIX + f.getInternalName()).build()).collect(Collectors.toList());
    List<String> keyFieldAliasList = keyFieldsAlias.stream().map(f -> sqlDialect.enquote(f.getInternalName())).collect(Collectors.toList());
    List<String> nearKeyFieldAliasList = nearKeyFieldsAlias.stream().map(f -> sqlDialect.enquote(f.getInternalName())).collect(Collectors.toList());
    String shape = geometryField.getInternalName();
    String nearShape = nearGeometryField.getInternalName();
    // Missing units fall back to miles for both the distance conversion and the cutoff.
    EsriUnit distanceUnit = params.getSearchCutoffUnits();
    if (distanceUnit == null) {
      distanceUnit = EsriUnit.MILES;
    }

    // Conversion is requested units per metre. If one unit is 1609.344 m, conversion is about
    // 0.000621, so a sphere distance of 3218.688 m becomes 2.
    double conversion = 1d / LinearUnit.from(distanceUnit).convertDistanceToMeters(1.0);
    boolean searchCutoff = params.getSearchCutoff() != null;
    // The cutoff is taken to metres here, and the WHERE condition multiplies it by conversion,
    // bringing it back to the requested unit. For example, 5 such units give 8046.72 m, and
    // 8046.72 × 0.000621… is 5. Without a cutoff the 0.0 is never used, because getWhereCondition
    // appends the distance test only when searchCutoff is set.
    Double cutoff = !searchCutoff ? 0.0 : LinearUnit.from(distanceUnit).convertDistanceToMeters((double) params.getSearchCutoff().floatValue()).doubleValue();

    String keyFieldsSql = keyFields.stream().map(f -> String.format("%s", sqlDialect.enquote(FROM_PREFIX + f.getInternalName()))).collect(Collectors.joining(","));
    String distanceSql = sqlDialect.createSql(SQLFunctionName.ST_DISTANCE_SPHERE, String.format("p1.%s", sqlDialect.enquote(shape)), String.format("p2.%s", sqlDialect.enquote(nearShape)));
    // The row number is partitioned by the prefixed source keys and ordered by distance, so rank 1
    // is the closest near row for each source row.
    String rownum = sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, keyFieldsSql, sqlDialect.enquote(params.getDistanceField()));
    // Both sources are transformed into this SRID before distance and line are computed.
    int targetSrid = findTargetSpatialReference(geometryField, nearGeometryField);
    String lineSql;

    // Geography-only dialects build the line without an SRID argument; all others stamp it with
    // targetSrid.
    if (sqlDialect.supportsGeography() && !sqlDialect.supportsGeometry()) {
      lineSql = sqlDialect.createSql(SQLFunctionName.LINESTRING, sqlDialect.enquote(FROM_PREFIX + shape), sqlDialect.enquote(NEAR_PREFIX + nearShape));
    } else {
      lineSql = sqlDialect.createSql(SQLFunctionName.LINESTRING, sqlDialect.enquote(FROM_PREFIX + shape), sqlDialect.enquote(NEAR_PREFIX + nearShape), targetSrid);
    }

    // The line is returned in the source geometry's spatial reference whenever that differs from
    // the working SRID.
    int sridForLine = geometryField.getExtent().getSpatialReference().getSdesrid();
    if (targetSrid != sridForLine) {
      lineSql = sqlDialect.createSql(SQLFunctionName.ST_TRANSFORM, lineSql, sridForLine);
    }

    String whereCondition = "";
    // A WHERE clause is produced only when one of its two predicates applies; otherwise the
    // placeholder becomes empty.
    if (searchCutoff || isSameSourceAndDestination) {
      whereCondition = getWhereCondition(nearEntityType, String.format("%s <= (%s) * %s", sqlDialect.enquote(params.getDistanceField()), conversion, cutoff), searchCutoff);
    }


    // Each source is reduced to its keys plus one point geometry per row in the working SRID.
    String sourceIntermediate = getSourceSql(source.getTableSource(), geometryField, keyFields, targetSrid);
    String sourceNearIntermediate = getSourceSql(nearSource.getTableSource(), nearGeometryField, nearKeyFields, targetSrid);
    // Only a non-point source is stashed. The near source is also stashed when the two input SRIDs
    // differ. A stashed source is replaced by the table source of its stored copy.
    if (stash) {
      if (geometryField.getGeometryType() != GeometryType.POINT) {
        sourceIntermediate = stashIntermediate(sourceIntermediate, source, keyFields, geometryField, resultReceiver, cancellationService, writeBackService);
      }
      boolean stashNearSource = nearGeometryField.getGeometryType() != GeometryType.POINT;
      if (stashNearSource || geometryField.getExtent().getSpatialReference().getSdesrid() != nearGeometryField.getExtent().getSpatialReference().getSdesrid()){
        sourceNearIntermediate = stashIntermediate(sourceNearIntermediate, nearSource, nearKeyFields, nearGeometryField, resultReceiver, cancellationService, writeBackService);
      }
    }

    // The WHERE filter sits on derived table b, so it can test the aliased distance and the from_
    // and near_ key columns.
    String sql = StringTemplate.format("SELECT ${keyFieldsAlias}, ${nearKeyFieldsAlias}, ${distance} AS ${distance}, ${line} FROM " +
      "(SELECT ${keyFieldsAlias}, ${nearKeyFieldsAlias}, ${distance}, ${lineSql} AS ${line} FROM " +
      "(SELECT ${rownum} AS ${rank}, ${keyFieldsAlias}, ${nearKeyFieldsAlias}, ${distance}, " +
      "   ${shapeAlias}, ${nearShapeAlias}" +
      "   FROM " +
      "(SELECT ${keyFieldsWithAlias}, ${nearKeyFieldsWithAlias}, " +
      "    ${distanceSql} * (${conversion}) AS ${distance}, " +
      "    p1.${shape} AS ${shapeAlias}, p2.${nearShape} AS ${nearShapeAlias}" +
      "   FROM (${source}) p1, (${nearSource}) p2" +
      " ) b ${whereCondition}) q WHERE ${rank} <= ${maxCount} ORDER BY ${keyFieldsAlias}, ${distance}) w")
      .put("keyFieldsAlias", String.join(",", keyFieldAliasList))
      .put("nearKeyFieldsAlias", String.join(",", nearKeyFieldAliasList))
      .put("distance", sqlDialect.enquote(params.getDistanceField()))
      .put("line", sqlDialect.enquote(params.getLineField()))
      .put("lineSql", lineSql)
      .put("rownum", rownum)
      .put("distanceSql", distanceSql)
      .put("rank",  sqlDialect.enquote("rank"))
      .put("keyFieldsWithAlias", keyFields.stream().map(f -> String.format("p1.%s AS %s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote(FROM_PREFIX + f.getInternalName()))).collect(Collectors.joining(",")))
      .put("nearKeyFieldsWithAlias", nearKeyFields.stream().map(f -> String.format("p2.%s AS %s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote(NEAR_PREFIX + f.getInternalName()))).collect(Collectors.joining(",")))
      .put("shape", sqlDialect.enquote(shape))
      .put("nearShape", sqlDialect.enquote(nearShape))
      .put("shapeAlias", sqlDialect.enquote(FROM_PREFIX + shape))
      .put("nearShapeAlias", sqlDialect.enquote(NEAR_PREFIX + nearShape))
      .put("source", sourceIntermediate)
      .put("nearSource", sourceNearIntermediate)
      .put("maxCount", params.getMaxCount())
      .put("whereCondition", whereCondition)
      .put("conversion", conversion)
      .build();
    // The whole ranked result is stored with both prefixed key lists as keys and the line column
    // as geometry, and the returned SQL reads that table.
    if (stash) {
      sql = stashFindNearest(sql, source, nearSource, keyFieldsAlias, nearKeyFieldsAlias, params.getLineField(), table, resultReceiver, cancellationService, writeBackService);
    }
    return sql;
  }

  /**
   * Wraps sql with the source's params and CTEs, writes it into a new table from writeBackService
   * keyed by keyFields with geoField's column as geometry, and returns the table source to use in
   * place of sql.
   */
  public String stashIntermediate(String sql, QuerySpecification source, List<FieldJDBC> keyFields, GeometryFieldJDBC geoField, ResultReceiver resultReceiver, CancellationService cancellationService,WriteBackService writeBackService) {
    QuerySpecification spec = QuerySpecification.newInstance(sql, QuerySpecification.gatherParamsAndCTEs(source));
    CatalogTable table = writeBackService.getTable(connectionDetails);
    spec = writeBackService.stash(table, spec, keyFields, geoField.getInternalName(), resultReceiver, cancellationService);
    return spec.getTableSource();
  }

  /**
   * Stores the find-nearest query into the table obtained in execute, keyed by the source and near
   * key lists concatenated, and returns the table source that reads it.
   */
  public String stashFindNearest(String sql, QuerySpecification source, QuerySpecification nearSource, List<FieldJDBC> keyFields, List<FieldJDBC> nearKeyFields, String lineColumnName, CatalogTable table, ResultReceiver resultReceiver, CancellationService cancellationService, WriteBackService writeBackService) {
    List<FieldJDBC> keys =  Stream.concat(keyFields.stream(), nearKeyFields.stream()).collect(Collectors.toList());
    QuerySpecification spec = QuerySpecification.newInstance(sql, QuerySpecification.gatherParamsAndCTEs(source, nearSource));
    spec = writeBackService.stash(table, spec, keys, lineColumnName, resultReceiver, cancellationService);
    return spec.getTableSource();
  }


  /**
   * Projects the keys and one geometry column under its original name, so the template can still
   * say p1.shape. The shape is transformed into targetSrid first, then replaced by its centroid if
   * it is not a point. A polygon with another SRID thus becomes the dialect's centroid of the
   * transformed shape.
   */
  private String getSourceSql(String tableSource, GeometryFieldJDBC geoField, List<FieldJDBC> keyFields, int targetSrid){
    String shape = sqlDialect.enquote(geoField.getInternalName());
    if (geoField.getExtent().getSpatialReference().getSdesrid() != targetSrid) {
      shape = sqlDialect.createSql(SQLFunctionName.ST_TRANSFORM, shape, targetSrid);
    }
    if (geoField.getGeometryType() != GeometryType.POINT) {
      shape = sqlDialect.createSql(SQLFunctionName.ST_CENTROID, shape);
    }
    return String.format("SELECT %s, %s FROM (%s) s", keyFields.stream().map(f -> sqlDialect.enquote(f.getInternalName())).collect(Collectors.joining(",")), shape + " AS " + sqlDialect.enquote(geoField.getInternalName()), tableSource);

  }


  /**
   * Called only when searchCutoff or isSameSourceAndDestination holds, so WHERE always gets a
   * predicate. With both set, the distance test and the self-match group are joined by AND.
   */
  private String getWhereCondition(EntityType<FieldJDBC> nearEntityType, String withinDistance,  boolean searchCutoff) {
    StringBuilder optionalWhereClause = new StringBuilder("WHERE ");
    if (searchCutoff) {
      optionalWhereClause.append(withinDistance);
    }
    if (isSameSourceAndDestination) {
      if (searchCutoff) {
        optionalWhereClause.append(" AND ");
      }
      optionalWhereClause.append(sameSourceCondition(nearEntityType));
    }

    return optionalWhereClause.toString();
  }


  /**
   * Produces (from_k1 != near_k1 OR from_k2 != near_k2 …). This is true when any key differs, so
   * only pairs that are the same row are removed. Key names are resolved to internal names through
   * dataset.
   */
  private String sameSourceCondition(EntityType<FieldJDBC> entityType) {
    return entityType.getKeyFieldNames().stream().map(f -> String.format("%s != %s", sqlDialect.enquote(FROM_PREFIX + dataset.getField(f).getInternalName()), sqlDialect.enquote(NEAR_PREFIX + dataset.getField(f).getInternalName()))).collect(Collectors.joining(" OR ", "(", ")"));
  }


  /**
   * LEFT JOINs keep every source row: first to the find-nearest result on the from_ keys, then to
   * the near dataset on the near_ keys. Source rows without a match, such as those beyond the
   * cutoff, get nulls for near fields, distance and line. With maxCount above 1, a source row
   * repeats once per match.
   */
  private String joinSql(String findNearestSource,
                         FieldJDBC distanceField,
                         GeometryFieldJDBC lineField,
                         List<FieldJDBC> keyFields,
                         List<FieldJDBC> nearKeyFields,
                         Map<String, RightField> sourceRightFieldNameToResultField

  ) {

    String source = dataset.getQuerySpecification(dataset.getFields(), sqlDialect.getIdentifierEnquoter()).getTableSource();
    String nearSource = nearDataset.getQuerySpecification(nearDataset.getFields(), sqlDialect.getIdentifierEnquoter()).getTableSource();
    return StringTemplate.format("SELECT l.*, ${nearFields}, ${distanceField}, ${lineField} from (${source}) l " +
        " LEFT JOIN (${findNearestSource}) b ON ${datasetToFindNearestViewKeys} " +
        " LEFT JOIN (${nearSource}) r ON ${nearDatasetToFindNearestViewKeys}")
      .put("nearFields", nearDataset.getFields().stream().map(f -> {
        // Near fields whose result name differs from their internal name are aliased. The lookup
        // is by field name, so each near field needs an entry in the map.
        String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
        if (targetInternalName.equals(f.getInternalName())) {
          return String.format("r.%s", sqlDialect.enquote(f.getInternalName()));
        } else {
          return String.format("r.%s AS %s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote(targetInternalName));
        }
      }).collect(Collectors.joining(",")))
      .put("distanceField", sqlDialect.enquote(distanceField.getInternalName()))
      .put("lineField", sqlDialect.enquote(lineField.getInternalName()))
      .put("source", source)
      .put("findNearestSource", findNearestSource)
      .put("datasetToFindNearestViewKeys", keyFields.stream().map(f -> String.format("l.%s = b.%s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote(FROM_PREFIX + f.getInternalName()))).collect( Collectors.joining(" AND ")))
      .put("nearSource", nearSource)
      .put("nearDatasetToFindNearestViewKeys", nearKeyFields.stream().map(f -> String.format("r.%s = b.%s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote(NEAR_PREFIX + f.getInternalName()))).collect( Collectors.joining(" AND ")))
      .build();
  }


  /**
   * Picks the working SRID. When both references are projected, it uses the latest ID of near's
   * geographic coordinate system, or DEFAULT_WKID if that is 0. When only near is projected, it
   * uses from's SRID, and otherwise near's SRID. Any failure while converting or inspecting the
   * references is logged at trace level and rethrown as IllegalStateException.
   */
  private static int findTargetSpatialReference(GeometryFieldJDBC fromGeometry, GeometryFieldJDBC nearGeometry){
   SpatialReferenceSde fromSref = fromGeometry.getExtent().getSpatialReference();
    SpatialReferenceSde nearSref = nearGeometry.getExtent().getSpatialReference();
    try {
      SpatialReference coreSrefFrom = fromSref.toCoreSpatialReference();
      SpatialReference coreSrefNear = nearSref.toCoreSpatialReference();
      boolean isFromProjected = coreSrefFrom.getCoordinateSystemType() == SpatialReference.Type.Projected;
      boolean isNearProjected = coreSrefNear.getCoordinateSystemType() == SpatialReference.Type.Projected;

      if (isFromProjected && isNearProjected) {
        int latest = coreSrefNear.getGCS().getLatestID();
        return latest == 0 ? DEFAULT_WKID : latest;
      } else if (isNearProjected) {
        return fromSref.getSdesrid();
      } else {
        return nearSref.getSdesrid();
      }
    } catch (Exception ex) {
      LOG.trace("Core geometry unabled to recognize spatial reference", ex);
      throw new IllegalStateException("JDBC connector supports well-known spatial reference only");
    }
  }


  /**
   * Join service for the many-to-many case. Distance and line are not added to the source entity;
   * they go on a bridge entity keyed by both key lists, linked one-to-many from the source and
   * from the near entity.
   */
  private static class FindNearestJoinService extends AttributeJoinServiceJDBC {
    private final FieldJDBC distanceField;
    private final GeometryFieldJDBC lineField;

    FindNearestJoinService(SQLDialect sqlDialect,
                           CancellationService cancellationService,
                           CardinalityServiceJDBC cardinalityService,
                           ExtentServiceJDBC extentService,
                           DatasetJDBC leftDataset,
                           DatasetJDBC rightDataset,
                           FieldJDBC distanceField,
                           GeometryFieldJDBC lineField) {

      super(sqlDialect, cancellationService, cardinalityService, extentService, leftDataset, rightDataset, true);
      this.distanceField = distanceField;
      this.lineField = lineField;
    }


    @Override
    protected void addRelationships(CardinalityService.Cardinality cardinality,
                                    EntityType<FieldJDBC> fromEntityType,
                                    EntityType<FieldJDBC> nearEntityType,
                                    List<Relationship<EntityType<FieldJDBC>>> relationships,
                                    List<EntityType<FieldJDBC>> resultEntityTypes) {
      // The merged source and near key names identify one matched pair, which is the unit holding
      // a distance and a line.
      EntityType<FieldJDBC> bridgeEntityType = new EntityType<>(ListUtils.merge(fromEntityType.getKeyFieldNames(), nearEntityType.getKeyFieldNames()), Lists.newArrayList(distanceField, lineField));
      resultEntityTypes.add(bridgeEntityType);
      relationships.add(new Relationship<>(fromEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
      relationships.add(new Relationship<>(nearEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
    }
  }
}
