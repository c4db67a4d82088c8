/*
 * Runs a find-nearest analysis inside SAP HANA. For each row of one dataset it finds up to a
 * maximum count of the closest rows in a second dataset, and returns the joined result with a
 * distance and a connecting line. execute imports both datasets and copies their key columns and
 * geometry into WGS84 temp tables. It then fills a third table with matched key pairs ranked by
 * distance and left-joins that table back to both original sources. The SQL comes from
 * StringTemplate fragments that share the from_ and near_ alias prefixes, so key columns line up
 * across the three tables.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.RightField;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.saphana.CardinalityServiceHana;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaJoinService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.esri.insights.saphana.HanaUtils.generateRandomTable;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static com.google.common.collect.Lists.newArrayList;

/**
 * Holds the two input datasets and the parameters for one run. execute does all the work, and each
 * of the three temp tables it creates is added to the ResultReceiver as a table Reference.
 */
public class FindNearestToolHana implements Tool {

    /**
     * The SRID every geometry is brought into before distances are measured. It is also the SRID
     * in which the line strings are first built.
     */
    private static final int WGS84 = 4326;
    /**
     * Prefixes that rename key and shape columns in the intermediate queries, so a from column and
     * a near column with the same internal name do not collide. createFinalJoinSql uses the same
     * prefixes to join back to the sources.
     */
    private static final String FROM_PREFIX = "from_";
    private static final String NEAR_PREFIX = "near_";
    private final Dataset<? extends Field> dataset;
    private final Dataset<? extends Field> nearDataset;
    private final DatasetImporterHana hanaDatasetImporter;
    private final HanaSQLRunner hanaSQLRunner;
    private final FindNearestParameters.Params params;
    private final HanaExtentService extentService;
    /**
     * Read from the parameters when the tool is built. When true, getWhereCondition adds a clause
     * that stops a row from matching itself.
     */
    private final boolean isSameSourceAndDestination;
    /**
     * Passed unchanged to the HANA projection and to getTransformSql; this class does not read it
     * in any other way.
     */
    private final boolean faultyWGS84Plannar;

    public FindNearestToolHana(Dataset<? extends Field> dataset,
                               Dataset<? extends Field> nearDataset,
                               FindNearestParameters.Params params,
                               HanaSQLRunner sqlRunner,
                               DatasetImporterHana hanaDatasetImporter,
                               HanaExtentService extentService,
                               boolean faultyWGS84Plannar) {
        this.dataset = dataset;
        this.nearDataset = nearDataset;
        this.hanaDatasetImporter = hanaDatasetImporter;
        this.hanaSQLRunner = sqlRunner;
        this.params = params;
        this.extentService = extentService;
        this.isSameSourceAndDestination = params.isSameSourceAndDestination();
        this.faultyWGS84Plannar = faultyWGS84Plannar;

    }

    /**
     * Builds the final SELECT: every column of the from source, the near columns, and the distance
     * and line from the find-nearest table. Both joins are LEFT JOINs, so a from row with no match
     * still appears once with nulls, and a from row with several matches appears once per match.
     * For example, with from key id and near key gid the joins read l.id = b.from_id and r.gid =
     * b.near_gid.
     */
    private static String createFinalJoinSql(CatalogTable findNearestTable,
                                             String fromSource,
                                             String nearSource,
                                             HanaField distanceField,
                                             HanaField lineField,
                                             List<HanaField> fromKeyFields,
                                             List<HanaField> nearKeyFields,
                                             HanaDataset nearDataset,
                                             Map<String, RightField> sourceRightFieldNameToResultField) {

        // From columns come through l.* and keep the names of the from source, while near columns
        // are listed one by one under the r alias.
        return StringTemplate
                .format(
                        "SELECT l.*, ${nearFields}, ${distanceField}, ${lineField} from (${fromSource}) l "
                                +
                                " LEFT JOIN ${findNearestTable} b ON ${fromDatasetToFindNearestTableKeys} " +
                                " LEFT JOIN (${nearSource}) r ON ${nearDatasetToFindNearestTableKeys}"
                )
                .put("nearFields",
                        nearDataset
                                .getFields()
                                .stream()
                                .map(f -> {
                                    // Each near field is looked up by name in the rename map,
                                    // which is expected to hold every near field name.
                                    String targetInternalName = sourceRightFieldNameToResultField.get(f.getName())
                                            .getTargetInternalName();
                                    // A field whose result name equals its internal name is
                                    // selected as it is; otherwise it is aliased to the target
                                    // name chosen by the rename map.
                                    if (targetInternalName.equals(f.getInternalName())) {
                                        return MessageFormat.format("r.{0}",
                                                ENQUOTER.enquote(f.getInternalName()));
                                    }

                                    return MessageFormat
                                            .format(
                                                    "r.{0} AS {1}",
                                                    ENQUOTER.enquote(f.getInternalName()),
                                                    ENQUOTER.enquote(targetInternalName)
                                            );
                                })
                                .collect(Collectors.joining(","))

                )
                .put("distanceField", ENQUOTER.enquote(distanceField.getInternalName()))
                .put("lineField", ENQUOTER.enquote(lineField.getInternalName()))
                .put("fromSource", fromSource)
                .put("findNearestTable", ENQUOTER.enquote(findNearestTable))
                .put("fromDatasetToFindNearestTableKeys",
                        fromKeyFields
                                .stream()
                                .map(f ->
                                        MessageFormat
                                                .format(
                                                        "l.{0} = b.{1}",
                                                        ENQUOTER.enquote(f.getInternalName()),
                                                        ENQUOTER
                                                                .enquote(FROM_PREFIX + f.getInternalName())
                                                )
                                )
                                .collect(Collectors.joining(" AND "))

                )
                .put("nearSource", nearSource)
                .put("nearDatasetToFindNearestTableKeys",
                        nearKeyFields
                                .stream()
                                .map(
                                        f ->
                                                MessageFormat
                                                        .format(
                                                                "r.{0} = b.{1}",
                                                                ENQUOTER.enquote(f.getInternalName()),
                                                                ENQUOTER
                                                                        .enquote(NEAR_PREFIX + f.getInternalName())
                                                        )
                                )
                                .collect(Collectors.joining(" AND "))

                )
                .build();

    }

    /**
     * Copies the key columns and geometry of one dataset into tempTable in WGS84. Point data
     * already in SRID 4326 is copied unchanged by createNonTransformedTempTable; any other
     * geometry type or SRID goes through HanaColumnTableService.project with target WGS84. Both
     * temp tables end up in the same SRID, which createFindNearestSql needs because it measures
     * distances between them and reads ST_X and ST_Y from both.
     */
    private void project(HanaDataset dataset,
                         CatalogTable tempTable,
                         String tableSource,
                         EntityType<HanaField> entityType,
                         HanaField geoField, CancellationService cancellationService) {


        if (geoField.getGeometryType().equals(GeometryType.POINT) && geoField.getExtent().getSpatialReference().getSdesrid() == WGS84) {
            createNonTransformedTempTable(dataset, tempTable, tableSource, entityType, geoField, cancellationService);
        } else {
            HanaColumnTableService.project(
                    tempTable,
                    entityType,
                    hanaSQLRunner,
                    geoField,
                    tableSource,
                    WGS84,
                    faultyWGS84Plannar,
                    cancellationService
            );
        }
    }

    /**
     * Runs the analysis in a fixed order. The find-nearest table must be filled before its line
     * extent is computed, and both must exist before the final join SQL and the result dataset are
     * built.
     */
    @Override
    public void execute(ResultReceiver resultReceiver,
                        ToolServices toolServices,
                        CancellationService cancellationService) {
        // Both inputs are brought into HANA first, because every later step runs SQL against their
        // table sources.
        HanaDataset fromDataset = hanaDatasetImporter.importIfNotOwned(
                dataset,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                cancellationService
        );

        HanaDataset nearDS = hanaDatasetImporter.importIfNotOwned(
                nearDataset,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                cancellationService
        );

        HanaField fromGeomField = fromDataset.getField(params.getGeometryField());
        HanaField nearGeometryField = nearDS.getField(params.getNearGeometryField());

        // Temp table names are random with a readable prefix. Registering each one as a Reference
        // ties it to this result.
        CatalogTable fromTempTable = generateRandomTable(hanaSQLRunner, "find_nearest_from_");
        CatalogTable nearTempTable = generateRandomTable(hanaSQLRunner, "find_nearest_near_");

        resultReceiver.addReference(new Reference(Reference.Type.TABLE, fromTempTable.getName()));
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, nearTempTable.getName()));

        String fromTableSource = fromDataset.getQuery().getTableSource();
        String nearTableSource = nearDS.getQuery().getTableSource();

        // Entity types are chosen by the geometry fields. Their key fields identify rows in the
        // temp tables and in every join below.
        EntityType<HanaField> fromEntityType = fromDataset.getEntityTypeForField(fromGeomField);
        EntityType<HanaField> nearEntityType = nearDS.getEntityTypeForField(nearGeometryField);

        project(fromDataset, fromTempTable, fromTableSource, fromEntityType, fromGeomField, cancellationService);
        project(nearDS, nearTempTable, nearTableSource, nearEntityType,
                nearGeometryField, cancellationService
        );

        // Keys are resolved from each dataset's field list, so their internal names can be used in
        // SQL.
        List<HanaField> fromKeyFields = fromEntityType.getKeyFields(fromDataset.getFields());
        List<HanaField> nearKeyFields = nearEntityType.getKeyFields(nearDS.getFields());
        // The line column is stored in the SRID of the from geometry, so lines built in WGS84 are
        // transformed back into it.
        int lineSRID = fromGeomField.getExtent().getSpatialReference().getSdesrid();

        // Quoted from_ and near_ names of the key columns. The same lists feed the SELECT of the
        // find-nearest SQL and the column list of the new table, so both see the keys in the same
        // order.
        List<String> fromKeyFieldAliasList = fromKeyFields.stream().map(f ->
                MessageFormat.format("{0}", ENQUOTER.enquote(FROM_PREFIX + f.getInternalName()))
        ).collect(Collectors.toList());
        List<String> nearKeyFieldAliasList = nearKeyFields.stream().map(f ->
                MessageFormat.format("{0}", ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName()))
        ).collect(Collectors.toList());

        String findNearestSql = createFindNearestSql(fromTempTable,
                nearTempTable,
                fromKeyFields,
                nearKeyFields,
                fromDataset,
                fromGeomField,
                nearGeometryField,
                nearEntityType,
                fromKeyFieldAliasList,
                nearKeyFieldAliasList,
                lineSRID,
                faultyWGS84Plannar
        );

        // The third temp table holds one row per matched pair: the prefixed keys, the distance and
        // the line.
        CatalogTable findNearestTable = generateRandomTable(hanaSQLRunner, "find_nearest_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, findNearestTable.getName()));

        createFindNearestTable(
                findNearestTable,
                findNearestSql,
                fromKeyFieldAliasList,
                nearKeyFieldAliasList,
                lineSRID,
                cancellationService
        );

        // Result names for near fields come from the rename parameters. The same map is passed to
        // createFinalJoinSql and to the join service, so SQL aliases and dataset fields agree.
        JoinHelperHana joinHelper = new JoinHelperHana();

        Map<String, RightField> sourceRightFieldNameToResultField =
                joinHelper.getRenameFieldsMap(fromDataset, nearDS, params.getRenameFields());

        // Distance and line are described here only as metadata for the result dataset. Their
        // values already exist as columns of the find-nearest table.
        HanaField distanceField = new HanaField.Builder(params.getDistanceField(), FieldType.DOUBLE).build();

        // The line extent is measured over the filled table in the from geometry's spatial
        // reference, which is why this step must follow createFindNearestTable.
        HanaExtent lineExtent = extentService
                .calculateExtent(
                        "SELECT * FROM " + ENQUOTER.enquote(findNearestTable),
                        params.getLineField(),
                        fromGeomField.getExtent().getSpatialReference(),
                        cancellationService
                );

        HanaField lineField = new HanaField.Builder(params.getLineField(), FieldType.GEOMETRY)
                .withGeometryType(GeometryType.POLYLINE)
                .withExtent(lineExtent)
                .build();

        String finalSql = createFinalJoinSql(
                findNearestTable,
                fromTableSource,
                nearTableSource,
                distanceField,
                lineField,
                fromKeyFields,
                nearKeyFields,
                nearDS,
                sourceRightFieldNameToResultField
        );

        List<EntityType<HanaField>> fromEntityTypes = fromDataset.getEntityTypes();
        List<EntityType<HanaField>> nearEntityTypes = nearDS.getEntityTypes();

        // With at most one match per from row, distance and line can sit on the from entity type
        // itself. With more, each from row has many matches, so FindNearestJoinService models them
        // as a separate bridge entity.
        boolean asManyToMany = params.getMaxCount() > 1;
        HanaJoinService joinService;
        if (asManyToMany) {
            joinService = new FindNearestJoinService(extentService, new CardinalityServiceHana(hanaSQLRunner), resultReceiver, distanceField, lineField);
        } else {
            // A new from entity type is built with the same key names plus the two new fields,
            // then put back at the index of the old one. The list passed to createDataset and the
            // fromEntityType argument then refer to the same object.
            List<HanaField> fields = ListUtils.newList(fromEntityType.getFields());
            fields.add(distanceField);
            fields.add(lineField);

            int indexOfFromEntityType = fromEntityTypes.indexOf(fromEntityType);
            fromEntityType = new EntityType<>(fromEntityType.getKeyFieldNames(), fields);
            fromEntityTypes.set(indexOfFromEntityType, fromEntityType);

            joinService = new HanaJoinService(resultReceiver, extentService, new CardinalityServiceHana(hanaSQLRunner));

        }

        // The combined query of both inputs becomes the base query that finalSql is wrapped in.
        HanaQuery baseQuery = HanaQuery.combine(
                fromDataset.getQuery(),
                nearDS.getQuery()
        );

        HanaDataset resultDataset = joinService.createDataset(
                fromDataset,
                fromEntityTypes,
                fromEntityType,
                nearDS,
                nearEntityTypes,
                nearEntityType,
                HanaQuery.newInstance(
                        finalSql,
                        baseQuery
                ),
                null,
                null,
                sourceRightFieldNameToResultField,
                null,
                null,
                true, cancellationService
        );

        // The result goes to the receiver only after all three temp tables are filled.
        resultReceiver.update(resultDataset);
    }

    /**
     * Builds the SQL that fills the find-nearest table. The inner query cross joins the two WGS84
     * temp tables, filtered by getWhereCondition, and gives each pair an ST_Distance in meters and
     * a ROW_NUMBER partitioned by the from keys and ordered by distance. The middle query keeps
     * ranks up to maxCount and builds a line from the from point to the near point in SRID 4326.
     * The outer query converts the distance to the output unit and applies lineTransformSql to the
     * line. Example: with maxCount 2 and near rows at 300, 120 and 900 meters, the pairs at 120
     * and 300 are kept.
     */
    private String createFindNearestSql(final CatalogTable fromTable,
                                        final CatalogTable nearTable,
                                        final List<HanaField> fromKeyFields,
                                        final List<HanaField> nearKeyFields,
                                        final HanaDataset dataset,
                                        final HanaField fromGeomField,
                                        final HanaField nearGeometryField,
                                        final EntityType<HanaField> nearEntityType,
                                        final List<String> fromKeyFieldAliasList,
                                        final List<String> nearKeyFieldAliasList,
                                        final int lineSRID,
                                        final boolean faultyWGS84Plannar) {

        String fromShape = fromGeomField.getInternalName();
        String nearShape = nearGeometryField.getInternalName();
        EsriUnit distanceUnit = params.getSearchCutoffUnits();
        // Without a cutoff unit, distances are reported in miles, the same default
        // getWhereCondition uses for the cutoff itself.
        if(distanceUnit == null) {
            distanceUnit = EsriUnit.MILES;
        }

        // Distances are measured in meters, so this factor is the reciprocal of the meters in one
        // output unit. For miles it is 1 / 1609.344, about 0.000621371, so 3218.688 meters is
        // reported as 2.0.
        Double unitConversionFactor = 1.0 / LinearUnit.from(distanceUnit).convertDistanceToMeters(1.0);

        // SQL suffix that moves the line from SRID 4326 into lineSRID. It is appended right after
        // the line column in the outer SELECT.
        String lineTransformSql = fromGeomField.getExtent().getSpatialReference().getTransformSql(lineSRID, faultyWGS84Plannar);

        // The line is built as WKT text from ST_X and ST_Y of the two aliased shapes, and the
        // final ORDER BY sorts pairs by from key and then by distance.
        return StringTemplate.format(
                "SELECT ${fromKeyFieldsAlias}, ${nearKeyFieldsAlias}," +
                        "        ${distance} * (${unitConversionFactor}) AS ${distance}," +
                        "        ${line}${lineTransformSql}" +
                        "FROM (SELECT ${fromKeyFieldsAlias}, ${nearKeyFieldsAlias}, ${distance}, " +
                        " NEW ST_LineString(" +
                        "     'LINESTRING(' || ${from_shape_alias}.ST_X() || ' ' || ${from_shape_alias}.ST_Y()" +
                        "      || ',' || ${near_shape_alias}.ST_X() || ' ' || ${near_shape_alias}.ST_Y() || ')'" +
                        "     , ${targetSRID}) AS ${line}" +
                        "FROM ( " +
                        "   SELECT " +
                        "       ROW_NUMBER() OVER (PARTITION BY ${fromKeyFields}" +
                        "         ORDER BY p1.${from_shape}.ST_Distance(p2.${near_shape},'${unit}')) AS ${rank}" +
                        "     ,${fromKeyFieldsWithAlias}" +
                        "     ,${nearKeyFieldsWithAlias}" +
                        "     ,p1.${from_shape}.ST_Distance(p2.${near_shape}, '${unit}') AS ${distance}" +
                        "     ,p1.${from_shape} AS ${from_shape_alias}" +
                        "     ,p2.${near_shape} AS ${near_shape_alias}" +
                        "    FROM ${fromTempTable} p1" +
                        "    CROSS JOIN ${nearTempTable} p2" +
                        "    ${whereCondition})" +
                        " WHERE ${rank} <= ${maxCount} " +
                        "ORDER BY ${fromKeyFieldsAlias}, ${distance})"
        )
                //SELECT alias_fields
                .put("fromKeyFieldsAlias", fromKeyFieldAliasList.stream().collect(Collectors.joining(",")))
                //SELECT alias_fields
                .put("nearKeyFieldsAlias", nearKeyFieldAliasList.stream().collect(Collectors.joining(",")))
                //distance value and aliasname
                .put("distance", ENQUOTER.enquote(params.getDistanceField()))
                .put("from_shape_alias",
                        MessageFormat.format(
                                "{0}",
                                ENQUOTER.enquote(FROM_PREFIX + fromShape)))
                .put("near_shape_alias",
                        MessageFormat.format(
                                "{0}",
                                ENQUOTER.enquote(NEAR_PREFIX + nearShape)
                        ))
                .put("line", ENQUOTER.enquote(params.getLineField()))
                //fromKeyFields for PARTITION BY
                .put("fromKeyFields", fromKeyFields
                        .stream()
                        .map(f ->
                                MessageFormat
                                        .format(
                                                "p1.{0}",
                                                ENQUOTER.enquote(f.getInternalName())
                                        )
                        )
                        .collect(Collectors.joining(","))
                )
                .put("rank", ENQUOTER.enquote("rank"))
                .put(
                        "fromKeyFieldsWithAlias",
                        fromKeyFields
                                .stream()
                                .map(f ->
                                        MessageFormat
                                                .format(
                                                        "p1.{0} AS {1}",
                                                        ENQUOTER.enquote(f.getInternalName()),
                                                        ENQUOTER.enquote(FROM_PREFIX + f.getInternalName())
                                                )
                                )
                                .collect(Collectors.joining(","))

                )
                .put(
                        "nearKeyFieldsWithAlias",
                        nearKeyFields
                                .stream()
                                .map(f ->
                                        MessageFormat
                                                .format(
                                                        "p2.{0} AS {1}",
                                                        ENQUOTER.enquote(f.getInternalName()),
                                                        ENQUOTER.enquote(NEAR_PREFIX + f.getInternalName())
                                                )
                                )
                                .collect(Collectors.joining(",")))
                .put("from_shape_alias", ENQUOTER.enquote(FROM_PREFIX + fromShape))
                .put("near_shape_alias", ENQUOTER.enquote(NEAR_PREFIX + nearShape))
                .put("fromTempTable", ENQUOTER.enquote(fromTable))
                .put("nearTempTable", ENQUOTER.enquote(nearTable))
                .put("maxCount", params.getMaxCount())
                .put("whereCondition", this.getWhereCondition(dataset, nearEntityType))
                .put("from_shape", ENQUOTER.enquote(fromShape))
                .put("near_shape", ENQUOTER.enquote(nearShape))
                .put("targetSRID", WGS84)
                .put("lineTransformSql", lineTransformSql)
                .put("unit", LinearUnit.METER.toString())
                .put("unitConversionFactor", unitConversionFactor.doubleValue())
                .build();
    }

    /**
     * Returns an empty string when there is neither a search cutoff nor a self match to exclude,
     * leaving the cross join unfiltered. Otherwise the clause uses the from_shape, near_shape and
     * unit placeholder names of the createFindNearestSql template and the p1 and p2 aliases of its
     * cross join. It only has meaning inside that query.
     */
    private String getWhereCondition(HanaDataset dataset,
                                     EntityType<HanaField> nearEntityType) {
        StringBuilder optionalWhereClause = new StringBuilder();

        boolean includeSearchCutoff = params.getSearchCutoff() != null;
        if (includeSearchCutoff || isSameSourceAndDestination) {
            optionalWhereClause.append("WHERE ");

            if (includeSearchCutoff) {
                // WithinDistance expects units of meters
                optionalWhereClause.append("p1.${from_shape}.ST_WithinDistance(p2.${near_shape}, ");
                // The cutoff is converted with its unit, or with miles when none is given, the
                // default applied to the reported distance.
                Double meters = LinearUnit.from(params.getSearchCutoffUnits() == null ? EsriUnit.MILES : params.getSearchCutoffUnits())
                        .convertDistanceToMeters((double) params.getSearchCutoff());
                // Example: a cutoff of 5 in kilometers appends 5000.0, and a cutoff of 5 with no
                // unit appends 8046.72.
                optionalWhereClause.append(meters);
                optionalWhereClause.append(", '${unit}') = 1");
            }

            // When a dataset is matched with itself, some key column must differ, so a row is
            // never its own nearest match.
            if (isSameSourceAndDestination) {
                // AND joins the two parts only when both are present, so the clause never holds a
                // dangling operator.
                if (includeSearchCutoff) {
                    optionalWhereClause.append(" AND ");
                }

                // Key names come from the near entity type but are resolved through the from
                // dataset, which here is the same data. With keys a and b the result is (p1.a !=
                // p2.a OR p1.b != p2.b), so a pair is kept when any key differs.
                optionalWhereClause.append(
                        nearEntityType
                                .getKeyFieldNames()
                                .stream()
                                .map(f ->
                                        MessageFormat
                                                .format(
                                                        "p1.{0} != p2.{0}",
                                                        ENQUOTER.enquote(dataset.getInteralFieldName(f))
                                                )
                                )
                                .collect(Collectors.joining(" OR ", "(", ")"))
                );
            }
        }
        return optionalWhereClause.toString();
    }

    /**
     * Creates the find-nearest table in three steps. First it creates an empty table whose columns
     * are the prefixed keys and the distance, from findNearestSql. Then it adds a shape column for
     * the line in lineSRID. Finally it inserts the rows produced by the same SQL.
     */
    private void createFindNearestTable(CatalogTable newTable,
                                        String findNearestSql,
                                        List<String> fromKeyFields,
                                        List<String> nearKeyFields,
                                        int lineSRID, CancellationService cancellationService) {
        List<String> fields = new ArrayList<>();
        fields.addAll(fromKeyFields);
        fields.addAll(nearKeyFields);
        fields.add(params.getDistanceField());

        HanaColumnTableService.createTableWithNoData(
                newTable,
                fields.stream().map(ENQUOTER::enquote).collect(Collectors.joining(", ")),
                findNearestSql,
                hanaSQLRunner
        );

        HanaColumnTableService.addShapeColumn(newTable, params.getLineField(), hanaSQLRunner, lineSRID);

        HanaColumnTableService.insertWithSql(newTable, findNearestSql, hanaSQLRunner, cancellationService);
    }

    /**
     * Creates the temp table straight from the source query, with only the key columns and the
     * shape and no change to the geometry. project calls it only when the data are already points
     * in WGS84.
     */
    private void createNonTransformedTempTable(HanaDataset dataset,
                                               CatalogTable tempTable,
                                               String source,
                                               EntityType<HanaField> entityType,
                                               HanaField shape,
                                               CancellationService cancellationService) {
        String createTempTableSql = StringTemplate
                .format("CREATE COLUMN TABLE ${tableName} " +
                        "AS (" +
                        "SELECT ${keyFields}, ${shape} " +
                        "FROM (${source})" +
                        ")"
                )
                .put("tableName", ENQUOTER.enquote(tempTable))
                .put("keyFields",
                        entityType.getKeyFieldNames().stream()
                                .map(f -> ENQUOTER.enquote(dataset.getInteralFieldName(f)))
                                .collect(Collectors.joining(","))
                )
                .put("shape", ENQUOTER.enquote(shape.getInternalName()))
                .put("source", source)
                .build();

        // CREATE COLUMN TABLE AS defines and fills the table in one statement, unlike
        // createFindNearestTable, which creates and fills in separate steps.
        hanaSQLRunner.execute(createTempTableSql, cancellationService);
    }


    /**
     * Join service used when more than one match per from row is allowed. It links the from and
     * near entity types through a bridge entity that carries the distance and the line.
     */
    private static class FindNearestJoinService extends HanaJoinService {

        private final HanaField distanceField;
        private final HanaField lineField;

        FindNearestJoinService(HanaExtentService extentService,
                               CardinalityServiceHana cardinalityService,
                               ResultReceiver resultReceiver,
                               HanaField distanceField,
                               HanaField lineField) {
            super(resultReceiver, extentService, cardinalityService);
            this.distanceField = distanceField;
            this.lineField = lineField;
        }

        @Override
        protected void addRelationships(CardinalityService.Cardinality cardinality,
                                        EntityType<HanaField> fromEntityType,
                                        EntityType<HanaField> nearEntityType,
                                        List<Relationship<EntityType<HanaField>>> relationships,
                                        List<EntityType<HanaField>> resultEntityTypes) {
            // The bridge is keyed by the from keys and the near keys together, because one pair of
            // rows identifies one match. Its only non-key fields are distance and line.
            EntityType<HanaField> bridgeEntityType = new EntityType<>(
                    ListUtils
                            .merge(
                                    fromEntityType.getKeyFieldNames(),
                                    nearEntityType.getKeyFieldNames()
                            ),
                    newArrayList(distanceField, lineField));

            resultEntityTypes.add(bridgeEntityType);

            // Each from row and each near row can appear in many matches, so both links are one to
            // many toward the bridge.
            relationships.add(new Relationship(
                    fromEntityType,
                    bridgeEntityType,
                    Relationship.Cardinality.ONE_TO_MANY));

            relationships.add(new Relationship(
                    nearEntityType,
                    bridgeEntityType,
                    Relationship.Cardinality.ONE_TO_MANY));
        }
    }
}
