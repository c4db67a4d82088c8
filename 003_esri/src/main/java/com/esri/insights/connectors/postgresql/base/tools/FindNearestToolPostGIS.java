/*
 * Builds and runs PostGIS SQL that, for each row of a source dataset, finds up to a maximum count
 * of nearest rows in a second dataset. It stores their keys, distances and connecting lines in a
 * new table. createFindNearestTable drives the work: it picks one SRID for measuring distance and
 * another for drawing lines. It then copies each dataset's keys and a representative point into an
 * indexed temporary table and runs a lateral join between the two temporary tables. The temporary
 * tables are dropped afterwards, and the result table's name is returned.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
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
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class FindNearestToolPostGIS extends FindNearestToolBase {

    /**
     * Fallback SRID used when both geometries are projected but the near side's geographic
     * coordinate system reports a latest ID of 0.
     */
    public static final int DEFAULT_WKID = 4326;

    public FindNearestToolPostGIS(PostgresDataset dataset,
                           PostgresDataset nearDataset,
                           FindNearestParameters.Params params,
                           SQLRunner sqlRunner,
                           UnaryOperator<String> uniqueColumnNameGenerator,
                           ExtentService extentService) {

        super(
            dataset,
            nearDataset,
            params,
            sqlRunner,
            uniqueColumnNameGenerator,
            extentService
        );
    }

    /**
     * Chooses the SRID both geometries are transformed into before the geography cast. When both
     * are projected, the near side's underlying geographic system is used. When only the near side
     * is projected, the from side's SRID is used. In every other case, including neither projected
     * or only the from side projected, the near side's SRID is returned.
     */
    private static int findTargetSpatialReference(PostgresField fromGeometry, PostgresField nearGeometry) {

        SpatialReferenceSde fromSref = fromGeometry.getExtent().getSpatialReference();
        SpatialReferenceSde nearSref = nearGeometry.getExtent().getSpatialReference();

        SpatialReference coreSrefFrom = fromSref.toCoreSpatialReference();
        SpatialReference coreSrefNear = nearSref.toCoreSpatialReference();

        boolean isFromProjected = coreSrefFrom.getCoordinateSystemType().equals(SpatialReference.Type.Projected);
        boolean isNearProjected = coreSrefNear.getCoordinateSystemType().equals(SpatialReference.Type.Projected);

        if (isFromProjected && isNearProjected) {
            int latest = coreSrefNear.getGCS().getLatestID();
            return latest == 0 ? DEFAULT_WKID : latest;
        } else if (isNearProjected) {
            return fromSref.getSdesrid();
        } else {
            return nearSref.getSdesrid();
        }

    }

    /**
     * Produces three statements in one string: a CREATE TABLE AS that keeps the key columns, a
     * geography point in shape and its x/y in the line SRID, followed by a B-tree index on the
     * keys and a GIST index on shape.
     */
    private static String createTempTableSQL(String tableName,
                                             String fromQuery,
                                             Collection<PostgresField> keyFields,
                                             PostgresField geometryField,
                                             int sridForDistance,
                                             int sridForLine) {

        String geometrySql = getGeometryTransform(geometryField, sridForDistance);
        // Casting to geography makes the later <-> ordering and the GIST index work on geography
        // values rather than planar coordinates.
        geometrySql = String.format("(%s)::geography", geometrySql);

        StringBuilder tempTableSQL = new StringBuilder(" CREATE TABLE ")
            .append(ENQUOTER.enquote(tableName))
            .append(" AS SELECT ");

        for (PostgresField field : keyFields) {
            tempTableSQL.append(ENQUOTER.enquote(field.getInternalName())).append(
                ",");
        }

        // The coordinates are taken in the line SRID, which can differ from the distance SRID, so
        // the result lines are drawn in that system.
        String pointGeometrySql = getGeometryTransform(geometryField, sridForLine);

        tempTableSQL.append(geometrySql).append(" AS shape,")
            .append(MessageFormat.format("st_x({0}::geometry) AS s_x,", pointGeometrySql))
            .append(MessageFormat.format("st_y({0}::geometry) AS s_y", pointGeometrySql))
            .append(" FROM  ").append(MessageFormat.format("({0}) fromTable", fromQuery))
            .append(MessageFormat.format(" WHERE NOT st_isempty({0}::geometry)",ENQUOTER.enquote(geometryField.getInternalName())))
            .append(";")
            .append(MessageFormat.format("CREATE INDEX ON {0}({1}); ", ENQUOTER.enquote(tableName),
                                         keyFields.stream().map(PostgresField::getInternalName).map(ENQUOTER::enquote).collect(Collectors.joining(","))))
            .append(MessageFormat.format("CREATE INDEX ON {0} USING GIST (shape);", ENQUOTER.enquote(tableName)));

        return tempTableSQL.toString();

    }

    /**
     * Reduces any non-point geometry to its centroid and reprojects only when the field's SRID
     * differs. For a polygon field in 3857 with target 4326, the result is
     * st_transform(st_centroid("geom"), 4326); a point field already in the target SRID is
     * returned as the bare quoted column.
     */
    private static String getGeometryTransform(PostgresField geometry, int targeteSr) {

        String outGeometry = ENQUOTER.enquote(geometry.getInternalName());

        boolean isPoint = geometry.getGeometryType() == GeometryType.POINT;

        if(!isPoint) {
            outGeometry = MessageFormat.format("st_centroid({0})", outGeometry);
        }

        if(geometry.getExtent().getSpatialReference().getSdesrid() != targeteSr) {
            // The SRID is passed as a string because MessageFormat formats numbers with locale
            // grouping, which would turn 102100 into "102,100".
            outGeometry = MessageFormat.format("st_transform({0}, {1})", outGeometry, String.valueOf(targeteSr));
        }

        return outGeometry;
    }

    /**
     * Builds the final CREATE TABLE: each from row d is laterally joined to a subquery over the
     * near temporary table that yields its nearest rows with their ST_DistanceSphere distance in
     * meters.
     */
    private static String createTableSQL(FindNearestParameters.Params params,
                                         String joinTable,
                                         Collection<PostgresField> fromKeyFields,
                                         String fromTempTable,
                                         Collection<PostgresField> nearKeyFields,
                                         String nearTempTable,
                                         int lineSrid) {

        StringBuilder fromNearTempSql = new StringBuilder("SELECT ");

        for (PostgresField f : nearKeyFields) {
            // Near keys are renamed with a near_ prefix inside the subquery so they cannot clash
            // with the from row's columns and can be selected as n."near_<name>".
            fromNearTempSql.append(ENQUOTER.enquote(f.getInternalName())).append(" AS ")
                .append(ENQUOTER.enquote("near_" + f.getInternalName())).append(",");
        }

        fromNearTempSql
            .append(" shape, s_x, s_y, ")
            .append("ST_DistanceSphere(d.shape::geometry, shape::geometry) AS distance")
            .append(" FROM ").append(ENQUOTER.enquote(nearTempTable));

        // When the source and destination are the same, each row is kept from matching itself: a
        // near row is skipped when every key equals the from row's key.
        if (params.isSameSourceAndDestination()) {

            fromNearTempSql.append("WHERE (");

            // For a single key id, this loop and the trailing replace give WHERE ("id" <> d."id").
            // With several keys, a near row passes when any key differs.
            for (PostgresField f : nearKeyFields) {
                fromNearTempSql.append(ENQUOTER.enquote(f.getInternalName())).append(" <> d.")
                    .append(ENQUOTER.enquote(f.getInternalName())).append(" OR ");
            }

            // replace the trailing " OR "
            fromNearTempSql.replace(fromNearTempSql.length() - 4, fromNearTempSql.length(), ")");
        }

        // The <-> distance ordering on the GIST-indexed shape picks nearest candidates first, and
        // LIMIT caps each from row at getMaxCount matches.
        fromNearTempSql.append(" ORDER BY shape <-> d.shape LIMIT ").append(params.getMaxCount());

        // Without a cutoff, CROSS JOIN drops from rows that get no near row. With a cutoff, LEFT
        // JOIN keeps them with null near keys, distance and line when no candidate lies within
        // range.
        boolean includeSearchCutoff = params.getSearchCutoff() != null;

        // The line is NULL for matches closer than 1e-6 meters, because a line between coinciding
        // points has no length. Otherwise it joins the two stored x/y pairs and is tagged with the
        // line SRID.
        StringTemplate createTableSQL = new StringTemplate("CREATE TABLE ${joinTable} AS SELECT ${listOfFromKeys}, ${listOfToKeys}, ${distanceExpression} AS ${distanceField}, CASE WHEN n.distance < 1e-6 THEN NULL ELSE ST_SetSrid(ST_MakeLine(ST_MakePoint(d.s_x,d.s_y),  ST_MakePoint(n.s_x,n.s_y)), ${lineSrid}) END AS ${lineShapeField} " +
            (includeSearchCutoff ? "FROM ${fromTempTable} AS d LEFT JOIN LATERAL (${fromNearTempSql}) AS n ON n.distance <= ${searchCutoff}"
                                 : "FROM ${fromTempTable} AS d CROSS JOIN LATERAL (${fromNearTempSql}) AS n")
        )
            .put("joinTable", ENQUOTER.enquote(joinTable))
            .put("distanceExpression", distanceExpression(params.getSearchCutoffUnits()))
            .put("distanceField", ENQUOTER.enquote(params.getDistanceField()))
            .put("lineSrid", lineSrid)
            .put("lineShapeField", ENQUOTER.enquote(params.getLineField()))
            .put("fromTempTable", ENQUOTER.enquote(fromTempTable))
            .put("fromNearTempSql", fromNearTempSql);

        // From keys are read from d and renamed with a from_ prefix, so a key shared by both
        // datasets still yields distinct output columns.
        String fromKeysList = fromKeyFields.stream()
            .map(f1 -> String
                .format("d.%s AS %s",
                        ENQUOTER.enquote(f1.getInternalName()),
                        ENQUOTER.enquote("from_" + f1.getInternalName())
                )
            )
            .collect(Collectors.joining(","));

        createTableSQL.put("listOfFromKeys", fromKeysList);

        String toKeysList = nearKeyFields.stream()
            .map(f -> String.format("n.%s", ENQUOTER.enquote("near_" + f.getInternalName())))
            .collect(Collectors.joining(","));

        createTableSQL.put("listOfToKeys", toKeysList);

        if (includeSearchCutoff) {
            // The cutoff is compared against n.distance, which is in meters, so it is converted
            // from the user's unit first.
            createTableSQL.put("searchCutoff", convertToMeter(params.getSearchCutoffUnits(), params.getSearchCutoff().floatValue()).doubleValue());
        }

        return createTableSQL.build();
    }

    /**
     * Turns the distance in meters into the requested unit. For kilometers the factor is 1/1000,
     * which gives "n.distance * 0.001". %s keeps the full double precision, and Locale.ENGLISH
     * keeps the decimal point a '.'.
     */
    private static String distanceExpression(EsriUnit unit) {

        if (unit == EsriUnit.METERS) {

            return "n.distance";

        } else {

            // Dividing one by the meters in one unit gives the factor that turns meters into that
            // unit.
            Double unitConversionFactor = 1.0 / LinearUnit.from(unit).convertDistanceToMeters(1.0);

            return String.format(Locale.ENGLISH, "n.distance * %s", unitConversionFactor);

        }
    }

    private static Double convertToMeter(EsriUnit unit, float measure) {

        // The float measure is widened to double only after any precision it lost earlier.
        return LinearUnit.from(unit).convertDistanceToMeters((double) measure);

    }

    @Override
    protected String createFindNearestTable(PostgresField geometryField,
                                            PostgresField nearGeometryField,
                                            EntityType<PostgresField> fromEntityType,
                                            EntityType<PostgresField> nearEntityType,
                                            List<PostgresField> fromKeyFields,
                                            List<PostgresField> nearKeyFields,
                                            PostgresDataset fromDataset,
                                            PostgresDataset nearDataset,
                                            CancellationService cancellationService) {

        // Generated names keep temporary tables from colliding between concurrent runs that use
        // the same prefixes.
        String tempTableNameFrom = uniqueColumnNameGenerator.apply("find_near_from_");
        String tempTableNameNear = uniqueColumnNameGenerator.apply("find_near_to_");

        int sridForDistanceCalculation = findTargetSpatialReference(geometryField, nearGeometryField);
        // Lines use the from geometry's own SRID, so the output line field shares the source
        // dataset's coordinate system.
        int sridForLine = geometryField.getExtent().getSpatialReference().getSdesrid();

        String createTempTableSQL = createTempTableSQL(
            tempTableNameFrom,
            fromDataset.getQuery(fromEntityType, Stream.concat(Stream.of(geometryField), fromKeyFields.stream()).collect(Collectors.toList())),
            fromKeyFields,
            geometryField,
            sridForDistanceCalculation,
            sridForLine);

        String createNearTempTableSQL = createTempTableSQL(
            tempTableNameNear,
            nearDataset.getQuery(nearEntityType, Stream.concat(Stream.of(nearGeometryField), nearKeyFields.stream()).collect(Collectors.toList())),
            nearKeyFields,
            nearGeometryField,
            sridForDistanceCalculation,
            sridForLine);

        // The from temporary table is created before the try, so the finally block runs only once
        // it exists.
        sqlRunner.execute(createTempTableSQL, cancellationService);

        try {
            sqlRunner.execute(createNearTempTableSQL, cancellationService);
            String findNearestTable = uniqueColumnNameGenerator.apply("find_near_");
            String sqlCreateFindNearest = createTableSQL(params, findNearestTable, fromKeyFields, tempTableNameFrom, nearKeyFields, tempTableNameNear, sridForLine);
            sqlRunner.execute(sqlCreateFindNearest, cancellationService);
            return findNearestTable;
        }
        finally {
            // Both temporary tables are dropped whether the later steps succeed, fail or are
            // cancelled; only the result table named in the return value remains.
            DBUtils.deleteTable(new CatalogTable(CatalogId.createTable(tempTableNameFrom)), sqlRunner);
            DBUtils.deleteTable(new CatalogTable(CatalogId.createTable(tempTableNameNear)), sqlRunner);
        }
    }
}
