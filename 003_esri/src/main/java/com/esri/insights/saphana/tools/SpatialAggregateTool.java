/*
 * Aggregates input features over polygons inside SAP HANA by building SQL text and running it to
 * create a result column table. execute imports both datasets, derives the statistic output fields
 * and calls createSourceJoin. createSourceJoin chooses how the input rows are read, which is
 * either as a reprojected temporary table or as a projection query. It then builds the intersect
 * query and materialises per-polygon statistics with createTargetTable. The final dataset joins
 * those statistics back to the polygon source on the polygon key fields and keeps the polygon
 * entity type and keys.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.AggregateUtils;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.esri.insights.connectors.SharedEntityTypeUtil.generateEntityType;
import static com.esri.insights.saphana.HanaColumnTableService.createTransformTable;
import static com.esri.insights.saphana.HanaUtils.generateRandomTable;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static com.esri.insights.saphana.db.DBUtils.safeDelete;

/**
 * {@link SpatialAggregateTool} SAP HANA implementation
 * <p>
 * Spatial aggregate tool aggregates a set of features based on another set of polygons.
 * For each aggregated polygon, statistics of the set of features intersecting that polygon are calculated.
 */
public class SpatialAggregateTool implements Tool {

  /**
   * Supplies the input and polygon geometry field names that execute resolves against the imported
   * datasets.
   */
  private final SpatialAggregateParameters.Params params;
  private final Dataset<? extends Field> inDataset;
  private final Dataset<? extends Field> inPolygonDataset;
  /**
   * Statistics requested by the caller. They drive which input columns are carried through the SQL
   * and which aggregate expressions are generated.
   */
  private final List<Statistic> statistics;
  private final HanaSQLRunner hanaRunner;
  private final HanaExtentService hanaExtentService;
  private final DatasetImporterHana datasetImporter;
  /**
   * Key columns are renamed with these prefixes so input and polygon keys can sit side by side in
   * one intersect row. For example, a key OBJECTID on both sides becomes in_OBJECTID and
   * poly_OBJECTID.
   */
  private static final String PREFIX_IN = "in_";
  private static final String PREFIX_POLY = "poly_";
  /**
   * Passed unchanged to createTransformTable when the input geometry has to be reprojected.
   */
  private final boolean faultyWGS84Plannar;

  /**
   * Only stores its arguments; no SQL runs until execute is called.
   */
  public SpatialAggregateTool(SpatialAggregateParameters.Params params, Dataset<? extends Field> dataset, Dataset<? extends Field> polygonDataset, HanaSQLRunner hanaRunner, DatasetImporterHana datasetImporter, HanaExtentService extentService, boolean faultyWGS84Plannar) {
    this.params = params;
    this.inDataset = dataset;
    this.inPolygonDataset = polygonDataset;
    this.hanaRunner = hanaRunner;
    this.statistics = ListUtils.newList(params.getStatistics());
    this.hanaExtentService = extentService;
    this.datasetImporter = datasetImporter;
    this.faultyWGS84Plannar = faultyWGS84Plannar;
  }

  /**
   * Builds the query the result dataset reads from. It takes every column of the polygon source
   * (p.*), preceded by the statistic columns of the target table (s). The two are inner joined on
   * each polygon key field, with the conditions combined by AND. When there are no statistic
   * fields, the select list starts directly with p.*.
   */
  private static String getResultQuery(CatalogTable targetTable, List<HanaField> statisticsFields, HanaQuery polygonSourceQuery, HanaField polygonGeometryField, EntityType<HanaField> polygonEntityType) {
    return StringTemplate.format(
            "SELECT ${statisticsFields} p.*" +
                    "   FROM ${targetTable} s" +
                    "  INNER JOIN (" +
                    "     ${polySource}" +
                    "  ) p" +
                    "   ON ${onCondition} ")
            .put("statisticsFields", statisticsFields.isEmpty() ? "" : statisticsFields.stream().map(f -> "s." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")) + ", ")
            .put("polyShape", ENQUOTER.enquote(polygonGeometryField.getInternalName()))
            .put("targetTable", ENQUOTER.enquote(targetTable))
            .put("polySource", polygonSourceQuery.getTableSource())
            .put("onCondition", polygonEntityType.getKeyFields(polygonEntityType.getFields()).stream().map(f -> "s." + ENQUOTER.enquote(f.getInternalName()) + " = p." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(" AND ")))
            .build();
  }

  /**
   * Runs all the SQL work and returns the join source for the result dataset. The target table it
   * creates is registered with the receiver as a reference, while the temporary transform table is
   * dropped again. The returned join pairs the result query with the polygon source and the target
   * table, using an inner join on the polygon key fields.
   */
  private HanaSourceJoin createSourceJoin(HanaDataset dataset, HanaDataset polygonDataset, final HanaField inGeomField, final HanaField polygonGeometryField, final EntityType<HanaField> inDatasetEntityType, final EntityType<HanaField> polygonEntityType, List<HanaField> statisticsFields, ResultReceiver resultReceiver, final UnaryOperator<String> nameToInternalName, CancellationService cancellationService) {
    String inTableSource = dataset.getQuery().getTableSource();
    List<HanaField> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);
    HanaQuery polygonSourceQuery = polygonDataset.getQuerySpec(polygonEntityType, polygonFields);
    List<String> statFieldsList = new ArrayList<>();
    // Collects the distinct fields used by non-COUNT statistics in first-seen order. For example,
    // SUM(pop), AVG(pop), COUNT and MAX(area) yield [pop, area]. COUNT needs no input column.
    statistics.forEach(f -> {
      if (f.getType() != StatisticType.COUNT) {
        if (statFieldsList.isEmpty() || statFieldsList.stream().noneMatch(used -> used.equals(f.getField()))) {
          statFieldsList.add(f.getField());
        }
      }
    });

    // Reprojection is needed only when the two geometry fields report different SRIDs, for example
    // 4326 against 3857.
    final boolean shouldTransform = shouldTransform(inGeomField, polygonGeometryField);

    // The name is generated even when no transform happens; the table is only created and deleted
    // when shouldTransform holds.
    final CatalogTable transformTable = generateRandomTable(hanaRunner, "sp_aggr_transformed");

    String inTableSql;
    if (shouldTransform) {
      // The input geometry is projected into the polygon SRID so that ST_Intersects compares
      // shapes in the same spatial reference.
      int targetSRID = polygonGeometryField.getExtent().getSpatialReference().getSdesrid();
      List<String> fieldList = new ArrayList<>();
      // Input keys get the in_ prefix here, matching the aliases getNonTransformedTableSql uses.
      // This keeps createIntersectSql independent of which branch was taken.
      fieldList.addAll(inDatasetEntityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(dataset.getInteralFieldName(f)) + " AS " + ENQUOTER.enquote(PREFIX_IN + f)).collect(Collectors.toList()));
      if (!statFieldsList.isEmpty()) {
        fieldList.addAll(statFieldsList.stream().map(f -> ENQUOTER.enquote(dataset.getInteralFieldName(f))).collect(Collectors.toList()));
      }
      createTransformTable(transformTable, dataset, inGeomField, String.join(", ", fieldList), targetSRID, hanaRunner, null, faultyWGS84Plannar, cancellationService);

      // In the transformed case the input is a plain quoted table name, so callers do not wrap it
      // in parentheses. The non-transformed branch yields a SELECT that createIntersectSql and
      // createAggregateSource parenthesise.
      inTableSql = ENQUOTER.enquote(transformTable);
    } else {
      inTableSql = getNonTransformedTableSql(dataset, inDatasetEntityType, inGeomField, statFieldsList, inTableSource);
    }

    HanaQuery aggregateSourceQuery = null;  // used only with mode/percentile statistics
    // MODE and PERCENTILE need a per-polygon row source rather than a simple aggregate. Only then
    // is the extra source built, and only then does the intersect query also carry the polygon
    // shape.
    if (statistics.stream().anyMatch(s -> StatisticType.MODE == s.getType() || StatisticType.PERCENTILE == s.getType())) {
      aggregateSourceQuery = HanaQuery.newInstance(createAggregateSource(dataset, inGeomField, polygonGeometryField, polygonEntityType, polygonDataset, inTableSql, polygonSourceQuery, statFieldsList));
    }

    String intersectSql = createIntersectSql(dataset, polygonDataset, inDatasetEntityType, polygonEntityType, inGeomField, polygonGeometryField, inTableSql, polygonSourceQuery, statFieldsList, aggregateSourceQuery);

    // The target table persists past this method because the result dataset reads from it.
    CatalogTable catalogTable = generateRandomTable(hanaRunner, "spatial_aggregate_");
    // The finally block removes the transform table whether or not target creation succeeds. The
    // reference is added only after the CREATE statement has completed without an exception.
    try {
      createTargetTable(dataset, polygonDataset, statisticsFields, polygonEntityType, intersectSql, aggregateSourceQuery, catalogTable, polygonSourceQuery, nameToInternalName, cancellationService);
      resultReceiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));
    } finally {
      // cleanup transformed temp table
      if (shouldTransform) {
        safeDelete(transformTable, hanaRunner);
      }
    }

    // Built after the target table exists. Polygons that intersect no input feature have no row in
    // the target table, so this inner join leaves them out of the result.
    String query = getResultQuery(catalogTable, statisticsFields, polygonSourceQuery, polygonGeometryField, polygonEntityType);
    List<HanaField> polygonKeyFields = polygonEntityType.getKeyFields(polygonDataset.getFields());
    // The join conditions compare each polygon key's internal name with itself, because the target
    // table stores polygon keys under the polygon dataset's internal names.
    return new HanaSourceJoin(
            HanaQuery.newInstance(query),
            polygonDataset.getSource(),
            new HanaSourceTable(catalogTable, statisticsFields.stream().map(HanaField::getInternalName).collect(Collectors.toList())),
            JoinParameters.JoinType.INNER,
            polygonKeyFields.stream().map(f -> new JoinParameters.JoinCondition(f.getInternalName(), f.getInternalName(), JoinParameters.JoinOperator.EQUALS)).collect(Collectors.toList()),
            Collections.emptyMap());
  }

  /**
   * Datasets not already held in HANA are imported first, so every later step works on HanaDataset
   * instances and their internal field names. The result dataset is built from the polygon entity
   * type plus the statistic fields and is passed to the receiver once.
   */
  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    HanaDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    HanaDataset polygonDataset = datasetImporter.importIfNotOwned(inPolygonDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    HanaField inGeomField = dataset.getField(params.getGeometry());
    HanaField polygonGeometryField = polygonDataset.getField(params.getPolygonGeometry());
    EntityType<HanaField> inDatasetEntityType = dataset.getEntityTypeForField(inGeomField);
    EntityType<HanaField> polygonEntityType = polygonDataset.getEntityTypeForField(polygonGeometryField);
    List<HanaField> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);
    // The name service is seeded with the polygon fields and the input geometry field. It is used
    // to assign internal names to the new statistic fields and, inside createTargetTable, to map
    // field names to internal names for the statistics SQL.
    HanaInternalFieldNameService hanaInternalFieldNameService = new HanaInternalFieldNameService(ListUtils.merge(polygonFields, inGeomField));
    // These fields define the statistic columns of the target table and are appended to the
    // polygon fields in the result entity type.
    List<HanaField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, statistics, hanaInternalFieldNameService).collect(Collectors.toList());

    HanaSourceJoin source = createSourceJoin(dataset, polygonDataset, inGeomField, polygonGeometryField, inDatasetEntityType, polygonEntityType, statisticsFields, resultReceiver, hanaInternalFieldNameService.fieldNameToInternalName(), cancellationService);

    // The polygon geometry extent is recomputed over the joined result query, because only
    // polygons with matching features remain.
    HanaExtent newExtent = hanaExtentService.forField(polygonGeometryField, source.getQuerySpec(ENQUOTER), cancellationService);
    List<HanaField> resultFields = Stream.concat(
            polygonFields.stream().map(f -> {
              HanaExtent extent = f.getExtent();
              // Identity comparison selects the geometry field instance itself; every other
              // polygon field keeps its existing extent.
              if (f == polygonGeometryField) {
                extent = newExtent;
              }
              return new HanaField.Builder(f).withExtent(extent).build();
            }),
            statisticsFields.stream()).collect(Collectors.toList());

    // The result keeps the polygon key field names, so rows stay identified by the polygon keys.
    EntityType<HanaField> entityType = generateEntityType(polygonEntityType, polygonEntityType.getKeyFieldNames(), resultFields);

    // The name comes from the polygon dataset and the connector id from the input dataset. The
    // state mixes both inputs' states with STATIC, and the creation time is the earliest of the
    // two inputs and now.
    HanaDataset resultDataset = new HanaDataset.Builder()
            .withName(polygonDataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withSource(source)
            .withState(State.mix(Lists.newArrayList(polygonDataset.getState(), dataset.getState(), State.STATIC)))
            .withCreated(State.earliest(Lists.newArrayList(polygonDataset.getCreated(), dataset.getCreated(), Instant.now().toEpochMilli())))
            .build();

    resultReceiver.update(resultDataset);
  }

  /**
   * Creates the target column table with one row per polygon that has at least one intersecting
   * feature. The intersect rows (alias t2) are grouped by their poly_ keys, and those keys are
   * renamed back to the polygon internal names. The grouped rows (alias stats) are then inner
   * joined with the polygon source (t1) on those names, for example t1."ID" = stats."ID" after
   * poly_ID AS "ID". Statistic expressions come from AggregateUtils over alias t2, using the
   * optional aggregate source for MODE and PERCENTILE.
   */
  private void createTargetTable(final HanaDataset dataset, final HanaDataset polygonDataset, final List<HanaField> statisticsFields, final EntityType<HanaField> polyEntityType, final String intersectTable, final HanaQuery aggregateSource, final CatalogTable targetTable, final HanaQuery polygonSourceQuery, final UnaryOperator<String> nameToInternalName, final CancellationService cancellationService) {
    String createTableSql = StringTemplate.format(
            "CREATE COLUMN TABLE ${targetTable} AS" +
                    " (SELECT ${polyOids} ${statisticsFields}" +
                    "    FROM (${polyTable}) t1" +
                    "    INNER JOIN (" +
                    "        SELECT ${stats} ${polyOidAS}" +
                    "            FROM (${intersectTable}) t2" +
                    "        GROUP BY ${polyOid}" +
                    "   ) stats" +
                    "    ON ${onCondition})")
            .put("targetTable", ENQUOTER.enquote(targetTable))
            .put("polyTable", polygonSourceQuery.getTableSource())
            .put("polyOids", polyEntityType.getKeyFieldNames().stream().map(f -> "t1." + ENQUOTER.enquote(polygonDataset.getInteralFieldName(f))).collect(Collectors.joining(",")))
            .put("statisticsFields", statisticsFields.isEmpty() ? "" : ", " + statisticsFields.stream().map(f -> "stats." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
            .put("stats", statistics.isEmpty() ? "" : AggregateUtils.createStatisticsSql(dataset, statistics, "t2", aggregateSource, nameToInternalName) + ", " )
            .put("onCondition", polyEntityType.getKeyFieldNames().stream().map(f -> "t1." + ENQUOTER.enquote(polygonDataset.getInteralFieldName(f)) + " = stats." + ENQUOTER.enquote(polygonDataset.getInteralFieldName(f))).collect(Collectors.joining(" AND ")))
            .put("polyOid", polyEntityType.getKeyFieldNames().stream().map(f -> "t2." + ENQUOTER.enquote(PREFIX_POLY + f)).collect(Collectors.joining(",")))
            .put("polyOidAS", polyEntityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(PREFIX_POLY + f) + " AS " + ENQUOTER.enquote(polygonDataset.getInteralFieldName(f))).collect(Collectors.joining(",")))
            .put("intersectTable", intersectTable)
            .build();

    // Runs the statement with the cancellation service.
    hanaRunner.execute(createTableSql, cancellationService);
  }

  /**
   * Selects the statistic columns of input rows that intersect a polygon. The key condition refers
   * to alias t2, which only exists in the grouped subquery of createTargetTable. This text is
   * therefore valid only when embedded there through AggregateUtils, where it is correlated to the
   * current polygon group.
   */
  private static String createAggregateSource(HanaDataset dataset, final HanaField inShape, final HanaField polyShape, final EntityType<HanaField> polyEntityType, final HanaDataset polygonDataset, final String inTableSql, HanaQuery polygonSourceQuery, List<String> statFields) {
    return StringTemplate.format(
            " SELECT ${statFields} FROM (${polyTable}) l" +
                    "    INNER JOIN ${inTableSql} r" +
                    "    ON (${polyOidMatch})" +
                    "  AND l.${polyShape}.ST_Intersects(r.${inShape}) = 1")
            .put("statFields", statFields.stream().map(f -> "r." + ENQUOTER.enquote(dataset.getInteralFieldName(f))).collect(Collectors.joining(",")))
            .put("polyShape", ENQUOTER.enquote(polyShape.getInternalName()))
            .put("inShape", ENQUOTER.enquote(inShape.getInternalName()))
            .put("inTableSql", shouldTransform(inShape, polyShape) ? inTableSql : MessageFormat.format("({0})", inTableSql))
            .put("polyTable", polygonSourceQuery.getTableSource())
            .put("polyOidMatch", polyEntityType.getKeyFieldNames().stream().map(f -> "t2." + ENQUOTER.enquote(PREFIX_POLY + f) + " = l." + ENQUOTER.enquote(polygonDataset.getInteralFieldName(f))).collect(Collectors.joining(" AND ")))
            .build();
  }

  /**
   * Produces one row per intersecting pair of polygon and input feature. Each row carries the
   * poly_ keys, the in_ keys and the statistic columns. A feature touching two polygons appears
   * twice, once per polygon, so its values count toward both groups. The polygon shape is added
   * only when an aggregate source exists.
   */
  private static String createIntersectSql(HanaDataset dataset, HanaDataset polygonDataset, EntityType<HanaField> inEntityType, EntityType<HanaField> polyEntityType, final HanaField inShape, final HanaField polyShape, String inTable, HanaQuery polygonSourceQuery, List<String> statFields, HanaQuery aggregateSourceQuery) {
    return StringTemplate.format(
            "SELECT ${polyOid}, ${inOid} " +
                    " ${statFields} ${addShapeField}" +
                    "   FROM (" +
                    "          SELECT ${polyIdAS},  ${polyShape}" +
                    "            FROM (${polyTable})" +
                    "         ) l" +
                    "    INNER JOIN ${inTable} r" +
                    "    ON l.${polyShape}.ST_Intersects(r.${inShape}) = 1")

            .put("polyOid", polyEntityType.getKeyFieldNames().stream().map(f -> "l." + ENQUOTER.enquote(PREFIX_POLY + f)).collect(Collectors.joining(",")))
            .put("inOid", inEntityType.getKeyFieldNames().stream().map(f -> "r." + ENQUOTER.enquote(PREFIX_IN + f)).collect(Collectors.joining(",")))
            .put("statFields", statFields.isEmpty() ? "" : "," + statFields.stream().map(f -> "r." + ENQUOTER.enquote(dataset.getInteralFieldName(f))).collect(Collectors.joining(",")))
            .put("polyIdAS", polyEntityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(polygonDataset.getInteralFieldName(f)) + " AS " + ENQUOTER.enquote(PREFIX_POLY + f)).collect(Collectors.joining(",")))
            .put("polyShape", ENQUOTER.enquote(polyShape.getInternalName()))
            .put("inShape", ENQUOTER.enquote(inShape.getInternalName()))
            .put("inTable", shouldTransform(inShape, polyShape) ? inTable : MessageFormat.format("({0})", inTable))
            .put("polyTable", polygonSourceQuery.getTableSource())
            .put("addShapeField", aggregateSourceQuery == null ? "" : ", l." + ENQUOTER.enquote(polyShape.getInternalName()) + " as " + ENQUOTER.enquote(polyShape.getInternalName()))
            .build();
  }

  /**
   * Projects the input source to its keys renamed with in_, its geometry and any statistic
   * columns. For example, keys [ID] and fields [pop] give SELECT "ID" AS "in_ID", shape, "pop"
   * over the source query.
   */
  private static String getNonTransformedTableSql(HanaDataset dataset, EntityType<HanaField> inEntityType, final HanaField inShape, List<String> statFields, String inSource) {
    return StringTemplate.format("SELECT ${inIdAS}, ${inShape} ${inStats} FROM (${inTable})")
            .put("inIdAS", inEntityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(dataset.getInteralFieldName(f)) + " AS " + ENQUOTER.enquote(PREFIX_IN + f)).collect(Collectors.joining(",")))
            .put("inShape", ENQUOTER.enquote(inShape.getInternalName()))
            .put("inStats", statFields.isEmpty() ? "" : "," + statFields.stream().map(f -> ENQUOTER.enquote(dataset.getInteralFieldName(f))).collect(Collectors.joining(",")))
            .put("inTable", inSource)
            .build();
  }

  /**
   * Compares only the SRID values of the two fields' extents, so both fields must have an extent
   * with a spatial reference.
   */
  private static boolean shouldTransform(final HanaField inGeomField, final HanaField polygonGeometryField) {
    return inGeomField.getExtent().getSpatialReference().getSdesrid() != polygonGeometryField.getExtent().getSpatialReference().getSdesrid();
  }
}
