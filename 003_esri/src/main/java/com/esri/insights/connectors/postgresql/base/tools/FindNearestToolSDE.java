/*
 * For each row of a "from" dataset, this builds and runs PostgreSQL SQL using the sde spatial
 * functions to find up to maxCount nearest rows of a "near" dataset, and writes the pairs into a
 * newly named table. createFindNearestTable decides for each side whether to inline its dataset
 * query or to materialize a temp table. A temp table gets a key index and a GIST index on point.
 * createTableSQL then joins both sides through a lateral subquery ordered by the <-> operator.
 * Temp tables are dropped in finally blocks, and only the result table name is returned.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DBUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.SpatialReferenceSde;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FindNearestToolSDE extends FindNearestToolBase {
  /**
   * Fallback geographic SRID, used when the projected target's geographic system reports a latest
   * ID of 0.
   */
  private static final int DEFAULT_GCS = 4326;
  /**
   * When true, the point column holds the sde geometry itself, and point datasets may skip the
   * temp table. When false, a native PostgreSQL point is built from its x and y for the GIST
   * index.
   */
  private final boolean supportsDistanceOperator;

  public FindNearestToolSDE(
      PostgresDataset dataset,
      PostgresDataset nearDataset,
      FindNearestParameters.Params params,
      SQLRunner sqlRunner,
      UnaryOperator<String> uniqueColumnNameGenerator,
      ExtentService extentService,
      boolean supportsDistanceOperator) {
    super(
        dataset,
        nearDataset,
        params,
        sqlRunner,
        uniqueColumnNameGenerator,
        extentService);
    this.supportsDistanceOperator = supportsDistanceOperator;
  }

  /**
   * Returns a three-statement script that the caller runs in one execute call. It creates the
   * table without empty geometries, then adds an index over all key columns and a GIST index on
   * point.
   */
  private String createTempTableSQL(
      String tableName,
      String fromQuery,
      Collection<PostgresField> keyFields,
      PostgresField geometryField,
      SpatialReferenceSde targetSpatialReference) {
    // geometrySql is in the target reference and feeds point, s_x and s_y. The geographic form
    // becomes shape, which st_distance later measures.
    final String geometrySql = getGeometryTransform(geometryField, targetSpatialReference);
    final String geometryInGeographicCS =
        getGeometryTransformGeographic(geometryField, targetSpatialReference);
    final StringBuilder tempTableSQL = new StringBuilder(" CREATE TABLE ")
        .append(ENQUOTER.enquote(tableName))
        .append(" AS SELECT ");
    // Each key gets a trailing comma so that the shape column can follow directly.
    for (PostgresField field : keyFields) {
      tempTableSQL.append(ENQUOTER.enquote(field.getInternalName()) + ",");
    }
    final String pointSql =
        MessageFormat.format("point(sde.st_x({0}), sde.st_y({0}))", geometrySql);
    tempTableSQL
        .append(geometryInGeographicCS).append(" AS shape, ")
        .append(MessageFormat.format("{0} AS point,", supportsDistanceOperator ? geometrySql : pointSql))
        .append(MessageFormat.format("sde.st_x({0}) AS s_x,", geometrySql))
        .append(MessageFormat.format("sde.st_y({0}) AS s_y", geometrySql))
        .append(" FROM ")
        .append(MessageFormat.format("({0}) fromTable", fromQuery))
        .append(MessageFormat.format(" WHERE NOT sde.st_isempty({0})",
            ENQUOTER.enquote(geometryField.getInternalName()))).append(";")
        .append(MessageFormat.format("CREATE INDEX ON {0}({1}); ",
            ENQUOTER.enquote(tableName),
            keyFields.stream()
                .map(PostgresField::getInternalName)
                .map(ENQUOTER::enquote)
                .collect(Collectors.joining(","))))
        .append(MessageFormat.format("CREATE INDEX ON {0} USING GIST (point);",
            ENQUOTER.enquote(tableName)));
    return tempTableSQL.toString();
  }

  /**
   * Reduces non-point geometry to its centroid, and wraps it in st_transform only when the field's
   * SDE srid differs from the target's. For example, a point field whose srid equals the target's
   * yields just the quoted column name.
   */
  private static String getGeometryTransform(PostgresField geometry, SpatialReferenceSde targetSpatialReference) {
    String outGeometry = ENQUOTER.enquote(geometry.getInternalName());
    boolean isPoint = geometry.getGeometryType() == GeometryType.POINT;
    if (!isPoint) {
      outGeometry = MessageFormat.format("sde.st_centroid({0})", outGeometry);
    }
    if (geometry.getExtent().getSpatialReference().getSdesrid() !=
        targetSpatialReference.getSdesrid()) {
      outGeometry = String
          .format("sde.st_transform(%s,%s,-1)", outGeometry, targetSpatialReference.getSdesrid());
    }
    return outGeometry;
  }

  /**
   * Like getGeometryTransform, except that a projected target always transforms to its geographic
   * system. For example, a geographic system with latest ID 0 transforms to 4326.
   */
  private static String getGeometryTransformGeographic(PostgresField geometry, SpatialReferenceSde targetSpatialReference) {
    String outGeometry = ENQUOTER.enquote(geometry.getInternalName());
    boolean isPoint = geometry.getGeometryType() == GeometryType.POINT;
    if (!isPoint) {
      outGeometry = MessageFormat.format("sde.st_centroid({0})", outGeometry);
    }
    SpatialReference coreSref = targetSpatialReference.toCoreSpatialReference();
    boolean isProjected = coreSref.getCoordinateSystemType().equals(SpatialReference.Type.Projected);
    if (isProjected) {
      // projected data is measured in the underlying geographic coordinate system
      int latestId = coreSref.getGCS().getLatestID();
      outGeometry = String
          .format("sde.st_transform(%s, %s, -1)", outGeometry, latestId != 0 ? latestId : DEFAULT_GCS);
    } else if (geometry.getExtent().getSpatialReference().getSdesrid() !=
        targetSpatialReference.getSdesrid()) {
      outGeometry = String
          .format("sde.st_transform(%s,%s,-1)", outGeometry, targetSpatialReference.getSdesrid());
    }
    return outGeometry;
  }

  /**
   * Builds one CREATE TABLE statement. Each from row d is laterally joined to its nearest near
   * rows n, and the output has from keys renamed from_<name>, near keys, the distance and a
   * connecting line.
   */
  private static String createTableSQL(
      FindNearestParameters.Params params,
      String joinTable,
      Collection<PostgresField> fromKeyFields,
      String fromSQL,
      PostgresDataset fromDataset,
      Collection<PostgresField> nearKeyFields,
      String nearSQL) {

    StringBuilder fromNearTempSql = new StringBuilder("SELECT ");
    for (PostgresField f : nearKeyFields) {
      fromNearTempSql
          .append(ENQUOTER.enquote(f.getInternalName())).append(" AS ")
          .append(ENQUOTER.enquote("near_" + f.getInternalName()))
          .append(",");
    }
    // Inside the lateral subquery, the bare shape, s_x, s_y and point resolve to the near row,
    // while d.* refers to the current from row.
    fromNearTempSql.append(" shape, s_x, s_y, ");
    fromNearTempSql
        .append("st_distance(d.shape, shape,'")
        .append(LinearUnit.from(params.getSearchCutoffUnits()).name())
        .append("') AS distance");
    fromNearTempSql.append(" FROM ( ").append(nearSQL).append(") n ");
    // For the same source and destination, a near row is dropped if all of its key values equal
    // the from row's.
    if (params.isSameSourceAndDestination()) {
      fromNearTempSql.append("WHERE (");
      for (PostgresField f : nearKeyFields) {
        fromNearTempSql
            .append(ENQUOTER.enquote(f.getInternalName()))
            .append(" <> d.")
            .append(ENQUOTER.enquote(f.getInternalName()))
            .append(" OR ");
      }
      // replace the trailing " OR "
      fromNearTempSql.replace(fromNearTempSql.length() - 4, fromNearTempSql.length(), ")");
    }
    // The limit applies before the cutoff, which is tested in the outer ON clause. With maxCount
    // 3, cutoff 10 and nearest distances 5, 8 and 12, only two rows are kept.
    fromNearTempSql
        .append(" ORDER BY point <-> d.point LIMIT ")
        .append(params.getMaxCount());
    final boolean includeSearchCutoff = params.getSearchCutoff() != null;
    StringTemplate createTableSQL;
    // With a cutoff, the LEFT JOIN keeps from rows that have no near row inside it, with null near
    // columns. Without one, the CROSS JOIN drops from rows whose lateral subquery returns nothing.
    // Distances under 1e-6 get a null line, and other lines are built from the x/y columns using
    // the from field's srid.
    createTableSQL = new StringTemplate(
        "CREATE TABLE ${joinTable} AS " +
            "SELECT ${listOfFromKeys}, ${listOfToKeys}, " +
            "n.distance AS ${distanceField}, " +
            "CASE WHEN n.distance < 1e-6 THEN NULL ELSE " +
            "st_linestring('linestring('||d.s_x||' '||d.s_y||', '||n.s_x||' '||n.s_y||')', ${srid}) " +
            "END AS ${lineShapeField} " +
            (includeSearchCutoff ?
                "FROM (${fromTempTable}) AS d LEFT JOIN LATERAL (${fromNearTempSql}) AS n ON n.distance <= ${searchCutoff}" :
                "FROM (${fromTempTable}) AS d CROSS JOIN LATERAL (${fromNearTempSql}) AS n"))
        .put("joinTable", ENQUOTER.enquote(joinTable))
        .put("distanceField", ENQUOTER.enquote(params.getDistanceField()))
        .put("srid",
            fromDataset.getField(params.getGeometryField()).getExtent().getSpatialReference()
                .getSdesrid())
        .put("lineShapeField", ENQUOTER.enquote(params.getLineField()))
        .put("fromTempTable", fromSQL)
        .put("fromNearTempSql", fromNearTempSql);
    // From keys are read from the outer row d and aliased from_<name>, so they do not clash with
    // the near_<name> columns.
    String fromKeysList = fromKeyFields.stream()
        .map(fromKeyField -> String
            .format("d.%s AS %s", ENQUOTER.enquote(fromKeyField.getInternalName()), ENQUOTER.enquote("from_" + fromKeyField.getInternalName())))
        .collect(Collectors.joining(","));
    createTableSQL.put("listOfFromKeys", fromKeysList);
    String toKeysList = nearKeyFields.stream()
        .map(nearKeyField -> String
            .format("n.%s", ENQUOTER.enquote("near_" + nearKeyField.getInternalName())))
        .collect(Collectors.joining(","));

    createTableSQL.put("listOfToKeys", toKeysList);
    if (includeSearchCutoff) {
      // The cutoff is substituted as a float, in the units passed to st_distance.
      createTableSQL.put("searchCutoff", params.getSearchCutoff().floatValue());
    }

    return createTableSQL.build();
  }

  /**
   * Produces the same columns as a temp table (keys, shape, point, s_x, s_y) as a subquery over
   * the dataset query. The point is the raw column, with no centroid or transform, and empty
   * geometries are not filtered out.
   */
  private static String prepareInlineSQL(
      PostgresDataset dataset,
      List<PostgresField> keyFields,
      PostgresField geometryField,
      EntityType<PostgresField> entityType,
      SpatialReferenceSde targetSpatialReference) {
    String geometryGCS = getGeometryTransformGeographic(geometryField, targetSpatialReference);
    return new StringTemplate("SELECT ${keys}, ${geom} as shape, ${point} as point, " +
        "sde.st_x(${point}) as s_x, sde.st_y(${point}) as s_y " +
        "FROM (${sub}) s")
        .put("keys", keyFields.stream()
            .map(keyField -> ENQUOTER.enquote(keyField.getInternalName()))
            .collect(Collectors.joining(",")))
        .put("geom", geometryGCS)
        .put("point", ENQUOTER.enquote(geometryField.getInternalName()))
        .put("sub", dataset.getQuery(entityType,
            Stream.concat(Stream.of(geometryField), keyFields.stream()).collect(Collectors.toList())))
        .build();
  }

  @Override
  protected String createFindNearestTable(
      PostgresField geometryField,
      PostgresField nearGeometryField,
      EntityType<PostgresField> fromEntityType,
      EntityType<PostgresField> nearEntityType,
      List<PostgresField> fromKeyFields,
      List<PostgresField> nearKeyFields,
      PostgresDataset fromDataset,
      PostgresDataset nearDataset,
      CancellationService cancellationService) {

    // Both sides are transformed into the from field's spatial reference.
    SpatialReferenceSde targetSpatialReference = geometryField.getExtent().getSpatialReference();

    // The from side is inlined only for point data with the distance operator. Its srid equals the
    // target by construction.
    boolean useInlineSQLFrom = supportsDistanceOperator && geometryField.getGeometryType() == GeometryType.POINT;

    // The name is generated even when the side is inlined, and is used only by the cleanup guarded
    // by useInlineSQLFrom.
    String tempTableNameFrom = uniqueColumnNameGenerator.apply("find_near_from_");
    String fromQuery;
    if (useInlineSQLFrom) {
      fromQuery = prepareInlineSQL(fromDataset, fromKeyFields, geometryField, fromEntityType, targetSpatialReference);
    } else {
      String createTempTableSQL = createTempTableSQL(
          tempTableNameFrom,
          fromDataset.getQuery(fromEntityType,
              Stream.concat(Stream.of(geometryField), fromKeyFields.stream()).collect(Collectors.toList())),
          fromKeyFields,
          geometryField,
          targetSpatialReference);
      sqlRunner.execute(createTempTableSQL, cancellationService);
      fromQuery = "SELECT * FROM " + ENQUOTER.enquote(tempTableNameFrom);
    }

    // The near side also needs the target srid, because prepareInlineSQL leaves the point
    // untransformed.
    boolean useInlineSQLNear = supportsDistanceOperator
            && nearGeometryField.getGeometryType() == GeometryType.POINT
            && nearGeometryField.getExtent().getSpatialReference().getSdesrid() == targetSpatialReference.getSdesrid();

    String tempTableNameNear = uniqueColumnNameGenerator.apply("find_near_to_");
    String toQuery;
    if (useInlineSQLNear) {
      toQuery = prepareInlineSQL(nearDataset, nearKeyFields, nearGeometryField, nearEntityType, targetSpatialReference);
    } else {
      String createNearTempTableSQL = createTempTableSQL(
          tempTableNameNear,
          nearDataset.getQuery(nearEntityType,
              Stream.concat(Stream.of(nearGeometryField), nearKeyFields.stream()).collect(Collectors.toList())),
          nearKeyFields,
          nearGeometryField,
          targetSpatialReference);
      // If creating the near table throws, the outer finally below is never reached, so the from
      // temp table is dropped here.
      boolean nearTableCreated = false;
      try {
        sqlRunner.execute(createNearTempTableSQL, cancellationService);
        nearTableCreated = true;
      } finally {
        if (!nearTableCreated && !useInlineSQLFrom) {
          DBUtils.deleteTable(new CatalogTable(CatalogId.createTable(tempTableNameFrom)), sqlRunner);
        }
      }
      toQuery = "SELECT * FROM " + ENQUOTER.enquote(tempTableNameNear);
    }

    // Runs whether the join succeeds or fails, dropping only the temp tables that were created.
    // The result table is kept for the caller.
    try {
      String findNearestTable = uniqueColumnNameGenerator.apply("find_near_");
      String sqlCreateFindNearest = createTableSQL(
          params,
          findNearestTable,
          fromKeyFields,
          fromQuery,
          fromDataset,
          nearKeyFields,
          toQuery);
      sqlRunner.execute(sqlCreateFindNearest, cancellationService);

      return findNearestTable;
    } finally {
      if (!useInlineSQLFrom) {
        DBUtils.deleteTable(new CatalogTable(CatalogId.createTable(tempTableNameFrom)), sqlRunner);
      }
      if (!useInlineSQLNear) {
        DBUtils.deleteTable(new CatalogTable(CatalogId.createTable(tempTableNameNear)), sqlRunner);
      }
    }

  }
}
