/*
 * Builds and runs the SQL Server steps of a find-nearest analysis, pairing each row of a "from"
 * dataset with its closest rows in a "near" dataset. prepeareTempTable first copies each input
 * into a temp table holding its key columns and a projected point shape. createTableSQL then
 * writes a SELECT ... INTO that ranks near rows per from row by STDistance. It stores each kept
 * pair's keys, a unit-converted distance and a connecting line in a join table. createIndexes
 * indexes that table's key columns, and createResultDataset, which reads the join table's line
 * extent, joins from data, join table and near data into the result dataset. The from_ and near_
 * column prefixes tie the generated SQL strings together, so every step must use the same ones.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.tools.toolutils.transforms.FeatureProject;
import com.esri.insights.sqlserver.utils.OidNameGenerator;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class FindNearestToolUtils {

  public static final int WGS84 = 4326;
  /**
   * Prefixes for the from and near key columns in the join table, so the two sides stay distinct
   * even when both datasets use the same key name; createTableSQL, createIndexes and
   * generateFinalJoinSql all depend on the same spelling.
   */
  private static final String FROM_PREFIX = "from_";
  private static final String NEAR_PREFIX = "near_";

  private FindNearestToolUtils() {
  }

  public static SqlServerDataset prepeareTempTable(final CatalogTable newTable, SqlServerDataset inDataset,
                                                   SqlServerField geometryField, int targetSrid, ProjectService projectService,
                                                   ResultReceiver resultReceiver, CancellationService cancellationService) {

    // When the target SRID is one ProjectService supports, the shape is stored as GEOGRAPHY, so
    // STDistance and the .Long/.Lat members used later work on the round earth; otherwise it is
    // stored as planar GEOMETRY.
    boolean saveAsRoundEarth = ProjectService.isSupportedSrid(targetSrid);
    final SpatialReference coreSR = SpatialReference.create(targetSrid);
    SpatialReferenceSqlServer projectSrid = new SpatialReferenceSqlServer(coreSR);

    List<SqlServerField> resultDatasetFields = new ArrayList<>();
    EntityType<SqlServerField> entityType = inDataset.getEntityTypeForField(geometryField);
    // Key fields come from the entity type that owns the geometry field; they are copied unchanged
    // so temp-table rows can be matched back to source rows.
    final List<SqlServerField> keyFields = entityType.getKeyFieldNames()
        .stream()
        .map(inDataset::getField)
        .collect(Collectors.toList());

    keyFields.forEach(f -> resultDatasetFields.add(new SqlServerField.Builder(f).build()));

    ExtentSqlServer extent = geometryField.getExtent();
    // The extent keeps the same min and max numbers as the source field but is labelled with the
    // target spatial reference, and the SQL type follows the round-earth choice made above.
    resultDatasetFields.add(new SqlServerField.Builder(geometryField)
        .withExtent(new ExtentSqlServer(extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(), projectSrid))
        .withSqlServerType(saveAsRoundEarth ? SqlServerType.GEOGRAPHY : SqlServerType.GEOMETRY)
        .build());


    // Points are projected as they are, from the field's own spatial reference to the target one;
    // every other geometry type is reduced to a projected centroid, so either way the temp table
    // holds one point per row.
    if (geometryField.getGeometryType() == GeometryType.POINT) {
      return projectService.loadProjectionData(inDataset, entityType, saveAsRoundEarth, newTable, resultReceiver, new FeatureProject(geometryField.getExtent().getSpatialReference(), projectSrid), resultDatasetFields, false, cancellationService);
    } else {
      return projectService.projectCentroid(inDataset, geometryField.getName(), projectSrid, saveAsRoundEarth, newTable, resultReceiver, resultDatasetFields, false, cancellationService);
    }
  }

  /**
   * Returns the SQL only and does not run it; the temp tables must already exist when it runs, and
   * tempTableBaseProject may be null, in which case the near dataset's own source is used for line
   * endpoints.
   */
  public static String createTableSQL(FindNearestParameters.Params params, int projectToSrid, final CatalogTable joinTable, final CatalogTable tempTableFrom,
                                      final CatalogTable tempTableNear, CatalogTable tempTableBaseProject, final SqlServerDataset dataset, SqlServerDataset nearDataset,
                                      final Collection<SqlServerField> fromKeyFields, Collection<SqlServerField> nearKeyFields,
                                      SqlServerField geometryField, SqlServerField nearGeometryField) {

    String findNearestSubSelect = getFindNearestSubSelect(params, projectToSrid,
        tempTableFrom, tempTableNear, tempTableBaseProject, dataset, nearDataset, fromKeyFields, nearKeyFields,
        geometryField, nearGeometryField);

    // Column lists for the SELECT INTO, using the prefixed names the sub-select gives its key
    // columns.
    String toKeysList = nearKeyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())).collect(Collectors.joining(","));
    String fromKeysList = fromKeyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())).collect(Collectors.joining(","));

    StringTemplate createTableSQL = new StringTemplate(
        "SELECT ${listOfFromKeys},${listOfToKeys},"
        + "${distanceCalc} AS ${distanceField},"
            + "[shape] AS ${lineShapeField} "
        + "INTO ${joinTable} "
        + "FROM (${findNearestSubselect}) t");

    createTableSQL.put("joinTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(joinTable));
    createTableSQL.put("distanceField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(params.getDistanceField()));
    createTableSQL.put("listOfFromKeys", fromKeysList);
    createTableSQL.put("listOfToKeys", toKeysList);
    createTableSQL.put("lineShapeField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(params.getLineField()));
    createTableSQL.put("findNearestSubselect", findNearestSubSelect);

    // With no cutoff unit given, distances are reported in miles.
    EsriUnit distanceUnit = params.getSearchCutoffUnits();
    if (distanceUnit == null) {
      distanceUnit = EsriUnit.MILES;
    }
    // The factor turns the sub-select's meter distance into the chosen unit: for miles, one mile
    // is 1609.344 m, so the factor is about 0.000621371 and a [distance] of 3218.688 becomes 2.0.
    Double unitConversionFactor = 1.0 / LinearUnit.from(distanceUnit).convertDistanceToMeters(1.0);
    createTableSQL.put("distanceCalc", "[distance]*" + unitConversionFactor);


    return createTableSQL.build();
  }


  private static String getFindNearestSubSelect(FindNearestParameters.Params params, int projectToSrid, final CatalogTable tempTableFrom, final CatalogTable tempTableNear, final CatalogTable tempTableNearBaseProject,
                                                final SqlServerDataset dataset, final SqlServerDataset nearDataset, final Collection<SqlServerField> fromKeyFields,
                                                Collection<SqlServerField> nearKeyFields, SqlServerField geometryField, SqlServerField nearGeometryField) {


    // When the target SRID differs from the source's database SRID, the variant that rebuilds line
    // endpoints from the source tables is used, so the line is drawn with the source's
    // coordinates; with equal SRIDs the temp-table points are used directly.
    StringTemplate fnsub = (projectToSrid != geometryField.getExtent().getSpatialReference().getDatabaseSRID()) ?
        getFindNearestSubSelectJoinBaseTable(geometryField, nearGeometryField) : getFindNearestSubSelect();
    fnsub.put("fromTempTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTableFrom));
    fnsub.put("nearTempTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTableNear));
    // Output lines are built in the from geometry's database SRID in both variants.
    fnsub.put("srid", geometryField.getExtent().getSpatialReference().getDatabaseSRID());
    fnsub.put("fromSourceTable", SqlServer.bracketed(dataset.getQuerySpec().getTableSource()));
    // A separately projected near base table, when given, replaces the near dataset's source as
    // the d2 table the line endpoints are read from.
    if (tempTableNearBaseProject != null) {
      fnsub.put("nearSourceTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTableNearBaseProject));
    } else {
      fnsub.put("nearSourceTable", SqlServer.bracketed(nearDataset.getQuerySpec().getTableSource()));
    }
    // Each key list below is one placeholder's text: a.-prefixed renamed keys for the outer
    // SELECT, l.-prefixed keys for the PARTITION BY, near keys in descending order as a tie-break,
    // and l./nearcor. keys aliased to their prefixed names.
    String renamedNearKeysList = nearKeyFields.stream().map(f -> " a." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())).collect(Collectors.joining(","));
    String renamedFromKeysList = fromKeyFields.stream().map(f -> " a." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())).collect(Collectors.joining(","));
    String fromKeys = fromKeyFields.stream().map(f -> " l." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
    String nearKeysOrderbyDesc = nearKeyFields.stream().map(f -> " nearcor." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " DESC ").collect(Collectors.joining(","));
    String nearKeysListAsRenamed = nearKeyFields.stream().map(f -> " nearcor." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())).collect(Collectors.joining(","));
    String fromKeysListAsRenamed = fromKeyFields.stream().map(f -> " l." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())).collect(Collectors.joining(","));

    // Join conditions that map renamed keys from the ranked rows back to the source tables, one
    // equality per key joined with AND.
    String fromKeysListJoinOn = fromKeyFields.stream().map(f -> " d1." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " =  a." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())).collect(Collectors.joining(" AND "));
    String toKeysListJoinOn = nearKeyFields.stream().map(f -> " d2." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " =  a." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())).collect(Collectors.joining(" AND "));

    // Ranking is by shape-to-shape distance between the from and near temp-table points.
    String partitionOrderBy = new StringTemplate(" l.${fromShape}.STDistance(nearcor.${nearShape})")
        .put("fromShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()))
        .put("nearShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(nearGeometryField.getInternalName()))
        .build();

    // A cutoff is used only when both its value and its unit are set; a value without a unit is
    // ignored.
    boolean includeSearchCutoff = (params.getSearchCutoff() != null && params.getSearchCutoffUnits() != null);

    final String joinOn = getJoinOnCondition(params.isSameSourceAndDestination(), includeSearchCutoff, params, nearKeyFields);

    fnsub.put("renamedFromKeys", renamedFromKeysList);
    fnsub.put("renamedToKeys", renamedNearKeysList);
    fnsub.put("fromKeys", fromKeys);
    fnsub.put("fromKeysAsRenamed", fromKeysListAsRenamed);
    fnsub.put("nearKeysAsRenamed", nearKeysListAsRenamed);
    fnsub.put("fromShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName()));
    fnsub.put("nearShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(nearGeometryField.getInternalName()));
    // Caps the rank kept per from row: with a max count of 3, each from row keeps its three
    // nearest near rows, ties broken by the descending near keys.
    fnsub.put("optionalLimit", params.getMaxCount());
    fnsub.put("partitionOrderBy", partitionOrderBy);
    fnsub.put("joinOnDistance", joinOn);
    fnsub.put("nearKeysOrderbyDec", nearKeysOrderbyDesc);
    fnsub.put("fromKeysJoin", fromKeysListJoinOn);
    fnsub.put("toKeysJoin", toKeysListJoinOn);


    return fnsub.build();
  }

  /**
   * Template for matching SRIDs: ranks every joined pair per from key, keeps rank up to the limit,
   * and builds the line from the .Long/.Lat members of both temp-table points. Pairs closer than
   * 0.05 get an empty linestring instead of a line.
   */
  private static StringTemplate getFindNearestSubSelect() {
    return new StringTemplate(
        "" +
            " SELECT  ${renamedFromKeys}, ${renamedToKeys}, a.distance AS [distance],"
            + " CASE WHEN a.distance < 0.05 "
            + "THEN   GEOMETRY::STGeomFromText('LINESTRING EMPTY', ${srid}) "
            + " ELSE   GEOMETRY::STGeomFromText(CONCAT ( "
            + "  'LINESTRING(' ,  "
            + "  CAST(a.bSTX as DECIMAL (38, 15)),' ', "
            + "  CAST(a.bSTY as DECIMAL (38, 15)),',', "
            + "  CAST(a.eSTX as DECIMAL (38, 15)),' ', "
            + "  CAST(a.eSTY as DECIMAL (38, 15)),')'), ${srid}) "
            + " END AS [shape]"
            + " FROM ( "
            + "SELECT  "
            + " ROW_NUMBER() OVER (PARTITION BY ${fromKeys} "
            + "     ORDER BY ${partitionOrderBy}, ${nearKeysOrderbyDec}) AS [rank],"
            + "   ${fromKeysAsRenamed}, ${nearKeysAsRenamed},  l.${fromShape}.STDistance(nearcor.${nearShape}) AS [distance],  "
            + " l.${fromShape}.Long AS bSTX, "
            + " l.${fromShape}.Lat AS bSTY, "
            + " nearcor.${nearShape}.Long AS eSTX, "
            + " nearcor.${nearShape}.Lat AS eSTY "
            + " FROM ${fromTempTable} l "
            + " INNER JOIN "
            + " ${nearTempTable} nearcor  "
            + " ON ${joinOnDistance}"
            + " ) a WHERE rank <= ${optionalLimit} ");
  }

  /**
   * Template for differing SRIDs: ranks pairs the same way, then joins the kept pairs back to the
   * from source (d1) and near source (d2) by key to get endpoints in source coordinates. REPLACE
   * strips any commas from the cast numbers so that the only commas in the WKT are the ones CONCAT
   * adds between the two points.
   */
  private static StringTemplate getFindNearestSubSelectJoinBaseTable(SqlServerField geometryField, SqlServerField nearGeometryField) {

    String fromCentroid = getCentroidFunction(geometryField);
    String nearCentroid = getCentroidFunction(nearGeometryField);

    return new StringTemplate(" SELECT  ${renamedFromKeys}, ${renamedToKeys}, a.distance AS [distance],"
        + " CASE WHEN a.distance < 0.05 THEN  "
        + " GEOMETRY::STGeomFromText('LINESTRING EMPTY', ${srid}) "
        + " ELSE  "
        + " GEOMETRY::STGeomFromText(CONCAT   "
        + " ('LINESTRING(' ,     "
        + " REPLACE(CAST(d1.${fromShape}" + fromCentroid + ".STX AS DECIMAL(38,15)), ',', '' ),    "
        + " ' ',    "
        + " REPLACE(CAST(d1.${fromShape}" + fromCentroid + ".STY AS DECIMAL(38,15)), ',', '' ),    "
        + " ',',    "
        + " REPLACE(CAST(d2.${nearShape}" + nearCentroid + ".STX AS DECIMAL(38,15)), ',', '' ),    "
        + " ' ',    "
        + " REPLACE(CAST(d2.${nearShape}" + nearCentroid + ".STY AS DECIMAL(38,15)), ',', '' ),   "
        + " ')'), ${srid}) "
        + " END AS [shape] "
        + " FROM ( "
        + " SELECT * FROM (   "
        + " SELECT       "
        + " ROW_NUMBER() OVER (PARTITION BY ${fromKeys}         "
        + " ORDER BY ${partitionOrderBy}, ${nearKeysOrderbyDec}) AS [rank],         "
        + " ${fromKeysAsRenamed}, ${nearKeysAsRenamed},        "
        + " l.${fromShape}.STDistance(nearcor.${nearShape}) AS [distance]     "
        + " FROM ${fromTempTable} l      "
        + " INNER JOIN  ${nearTempTable} nearcor      "
        + " ON ${joinOnDistance}    "
        + " ) b WHERE rank <= ${optionalLimit} "
        + " ) a JOIN ${fromSourceTable} d1 ON ${fromKeysJoin}"
        + " JOIN ${nearSourceTable} d2 ON ${toKeysJoin} ");


  }

  /**
   * Returns the SQL suffix that turns a shape into a single point for a line endpoint: polylines
   * and multipoints take the centroid of their envelope, polygons their own centroid, and any
   * other type such as a point is used as is.
   */
  private static String getCentroidFunction(SqlServerField geometryField) {
    String fromCentroid;
    if (geometryField.getGeometryType() == GeometryType.POLYLINE
        || geometryField.getGeometryType() == GeometryType.MULTIPOINT) {
      fromCentroid = ".STEnvelope().STCentroid()";
    } else if (geometryField.getGeometryType() == GeometryType.POLYGON) {
      fromCentroid = ".STCentroid()";
    } else {
      fromCentroid = "";
    }
    return fromCentroid;
  }


  /**
   * Builds the ON clause for the from-near join. Without a cutoff and for different datasets it is
   * a cross join; otherwise it combines a distance limit and a same-row exclusion with AND.
   */
  private static String getJoinOnCondition(boolean sameSourceAndDestination, boolean includeSearchCutoff, FindNearestParameters.Params params, Collection<SqlServerField> fieldList) {
    StringBuilder optionalJoinOn = new StringBuilder();

    // " 1=1 " lets the join pair every from row with every near row, leaving ROW_NUMBER to choose
    // the nearest.
    if (!sameSourceAndDestination && !includeSearchCutoff) {
      optionalJoinOn.append(" 1=1 ");
    } else {
      optionalJoinOn.append(" ");
      //add search cutoff if it is provided
      if (includeSearchCutoff) {
        // The cutoff is compared in meters: a cutoff of 5 kilometers appends "< 5000.0".
        Double meters = LinearUnit.from(params.getSearchCutoffUnits()).convertDistanceToMeters((double) params.getSearchCutoff());
        optionalJoinOn.append("l.${fromShape}.STDistance(nearcor.${nearShape}) <");
        optionalJoinOn.append(meters);
      }

      //add same source and destination check
      if (sameSourceAndDestination) {
        // AND is only needed when the distance condition was already written before the
        // self-exclusion.
        if (includeSearchCutoff) {
          optionalJoinOn.append(" AND ");
        }
        optionalJoinOn.append("(");
        // For two keys a and b this gives "(l.a <> nearcor.a OR l.b <> nearcor.b)", which drops a
        // row being paired with itself when from and near are the same dataset; both sides use the
        // near key list because the keys are the same.
        for (SqlServerField f : fieldList) {
          optionalJoinOn
              .append("l." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).append(" <> ")
              .append("nearcor." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " OR ");
        }
        // Replaces the trailing " OR " (4 characters). This assumes fieldList has at least one key
        // field.
        optionalJoinOn.replace(optionalJoinOn.length() - 4, optionalJoinOn.length(), ")");
      }
    }

    return optionalJoinOn.toString();
  }

  /**
   * Runs both CREATE INDEX statements as one batch through the runner; the key lists use the same
   * prefixed names the join table was created with.
   */
  public static void createIndexes(String joinTable, Collection<SqlServerField> joinKeysFrom, Collection<SqlServerField> joinKeysNear, SQLRunner runner, CancellationService cancellationService) {
    // Each index name gets its own UUID, so repeated runs against the same database do not reuse
    // an index name.
    String indexName1 = "insights_" + OidNameGenerator.getUUID();
    String indexName2 = "insights_" + OidNameGenerator.getUUID();
    StringTemplate createIndexSQL = new StringTemplate("CREATE INDEX ${indexName1} ON ${joinTable} (${fromKeys});"
        + "CREATE INDEX ${indexName2} ON ${joinTable} (${toKeys});");
    createIndexSQL.put("joinTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(joinTable));
    createIndexSQL.put("fromKeys", joinKeysFrom.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())).collect(Collectors.joining(",")));
    createIndexSQL.put("toKeys", joinKeysNear.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())).collect(Collectors.joining(",")));
    createIndexSQL.put("indexName1", indexName1);
    createIndexSQL.put("indexName2", indexName2);
    runner.execute(createIndexSQL.build(), cancellationService);
  }

  /**
   * Needs the find-nearest table to exist already, because the line extent is computed by querying
   * it.
   */
  public static SqlServerDataset createResultDataset(FindNearestParameters.Params params, SqlServerDataset fromDataset, SqlServerDataset nearDataset,
                                                     SpatialReferenceSqlServer spatialReference, CatalogTable findNearestTable, ExtentService extentService,
                                                     CardinalityServiceMSSQL cardinalityService, CancellationService cancellationService) {

    // The line field's extent is measured from the stored lines, in the given spatial reference,
    // as planar GEOMETRY.
    ExtentSqlServer lineExtent = extentService.calculateExtent(
        QuerySpecification.newInstance("SELECT * FROM " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(findNearestTable)),
        params.getLineField(), spatialReference, SqlServerType.GEOMETRY, cancellationService);

    // Distance and line fields describe the join table's columns that the final join SQL selects
    // by these names.
    SqlServerField distanceField = new SqlServerField.Builder(params.getDistanceField(), FieldType.DOUBLE)
        .build();
    SqlServerField lineField = new SqlServerField.Builder(params.getLineField(), FieldType.GEOMETRY)
        .withGeometryType(GeometryType.POLYLINE)
        .withSqlServerType(SqlServerType.GEOMETRY)
        .withExtent(lineExtent).build();

    // The rename map gives each near field its output name, so near columns that clash with from
    // columns can be renamed in the result.
    JoinHelperMSSQL joinHelper = new JoinHelperMSSQL();
    Map<String, RightField> sourceRightFieldNameToResultField = joinHelper
        .getRenameFieldsMap(fromDataset, nearDataset, params.getRenameFields());

    EntityType<SqlServerField> fromEntityType = fromDataset.getEntityTypeForFields(fromDataset.getFields());
    EntityType<SqlServerField> nearEntityType = nearDataset.getEntityTypeForFields(nearDataset.getFields());

    List<SqlServerField> fromKeyFields = fromEntityType.getKeyFields(fromDataset.getFields());
    List<SqlServerField> nearKeyFields = nearEntityType.getKeyFields(nearDataset.getFields());

    QuerySpecification fromQuerySpec = fromDataset.getQuerySpec();
    QuerySpecification nearQuerySpec = nearDataset.getQuerySpec();

    String joinSql = generateFinalJoinSql(findNearestTable, distanceField,
        lineField, fromQuerySpec, fromKeyFields, nearDataset, nearQuerySpec, nearKeyFields, sourceRightFieldNameToResultField);

    List<EntityType<SqlServerField>> fromEntityTypes = fromDataset.getEntityTypes();
    List<EntityType<SqlServerField>> nearEntityTypes = nearDataset.getEntityTypes();

    // With more than one match per from row, the result is modelled many-to-many through a bridge
    // entity type; with one match, distance and line become extra fields of the from entity type.
    boolean asManyToMany = params.getMaxCount() > 1;
    JoinService joinService;
    if (asManyToMany) {
      joinService = new FindNearestJoinService(extentService, cardinalityService, distanceField, lineField, cancellationService);
    } else {

      List<SqlServerField> fields = ListUtils.newList(fromEntityType.getFields());
      fields.add(distanceField);
      fields.add(lineField);

      // The index is taken before the entity type is rebuilt, because the new object would not be
      // found in the list.
      final int indexOfFromEntityType = fromEntityTypes.indexOf(fromEntityType);

      fromEntityType = SharedEntityTypeUtil.generateEntityType(fromEntityType, fromEntityType.getKeyFieldNames(), fields);
      // Replaces the from entity type in place in the list handed to createDataset, so the result
      // sees the version with distance and line.
      fromEntityTypes.set(indexOfFromEntityType, fromEntityType);
      joinService = new JoinService(extentService, cardinalityService, cancellationService);
    }
    // The joined query's spec combines both inputs' specs, so anything either side carried is kept
    // with the final join SQL.
    final QuerySpecification baseSpec = QuerySpecification.combine(fromQuerySpec, nearQuerySpec);
    return joinService.createDataset(fromDataset, fromEntityTypes, fromEntityType, nearDataset, nearEntityTypes,
        nearEntityType, QuerySpecification.newInstance(joinSql, baseSpec),
        null,
        null, sourceRightFieldNameToResultField, null,
        null,
        true,
        false);

  }


  /**
   * Joins from rows to the join table by from_ keys and then to near rows by near_ keys. LEFT
   * JOINs keep from rows that found no match, with null near fields, distance and line. Every near
   * field name must have an entry in the rename map.
   */
  private static String generateFinalJoinSql(CatalogTable findNearestTable,
                                             SqlServerField distanceField,
                                             SqlServerField lineField, QuerySpecification fromQuerySpec, Collection<SqlServerField> fromKeyFields,
                                             SqlServerDataset nearDataset, QuerySpecification nearQuerySpec, Collection<SqlServerField> nearKeyFields,
                                             Map<String, RightField> sourceRightFieldNameToResultField) {

    return StringTemplate.format("SELECT l.*,${rightFields},${distanceField},${lineField} "
        + "FROM (${left}) l "
        + "LEFT JOIN ${bridge} b ON ${leftToBridgeKeys} "
        + "LEFT JOIN (${right}) r ON ${rightToBridgeKeys}")
        .put("rightFields", nearDataset.getFields()
            .stream()
            .map(f -> {
              // A near field whose target name equals its internal name is selected plainly;
              // otherwise it is aliased, so a clash with l.* resolves to the renamed column.
              String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
              if (targetInternalName.equals(f.getInternalName())) {
                return "r." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName());
              } else {
                return "r." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " AS " + IdentifierEnquoterMSSQL.ENQUOTER
                    .enquote(targetInternalName);
              }
            })
            .collect(Collectors.joining(",")))
        .put("distanceField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(distanceField.getInternalName()))
        .put("lineField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(lineField.getInternalName()))
        .put("left", fromQuerySpec.getTableSource())
        .put("bridge", IdentifierEnquoterMSSQL.ENQUOTER.enquote(findNearestTable))
        .put("leftToBridgeKeys",
            fromKeyFields.stream()
                .map(f -> String
                    .format("l.%s=b.%s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())))
                .collect(Collectors.joining(" AND ")))
        .put("right", nearQuerySpec.getTableSource())
        .put("rightToBridgeKeys", nearKeyFields.stream()
            .map(f -> String
                .format("r.%s=b.%s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())))
            .collect(Collectors.joining(" AND ")))
        .build();
  }

  /**
   * Join service for the many-to-many case; it carries the distance and line fields so they live
   * on the bridge entity type rather than on either side.
   */
  private static class FindNearestJoinService extends JoinService {

    private final SqlServerField distanceField;
    private final SqlServerField lineField;

    FindNearestJoinService(ExtentService extentService, CardinalityServiceMSSQL cardinalityService,
                           SqlServerField distanceField, SqlServerField lineField, CancellationService cancellationService) {
      super(extentService, cardinalityService, cancellationService);
      this.distanceField = distanceField;
      this.lineField = lineField;
    }

    /**
     * Ignores the computed cardinality and always models the join as two one-to-many links through
     * a bridge.
     */
    @Override
    protected void addRelationships(CardinalityService.Cardinality cardinality,
                                    EntityType<SqlServerField> fromEntityType,
                                    EntityType<SqlServerField> nearEntityType,
                                    List<Relationship<EntityType<SqlServerField>>> relationships,
                                    List<EntityType<SqlServerField>> resultEntityTypes) {
      // The bridge's keys are the from keys followed by the near keys, matching one join-table row
      // per from-near pair, and its only other fields are distance and line.
      EntityType<SqlServerField> bridgeEntityType = new EntityType<>(
          ListUtils.merge(fromEntityType.getKeyFieldNames(), nearEntityType.getKeyFieldNames()),
          Lists.newArrayList(distanceField, lineField));

      resultEntityTypes.add(bridgeEntityType);
      relationships.add(new Relationship<>(fromEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
      relationships.add(new Relationship<>(nearEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
    }
  }
}
