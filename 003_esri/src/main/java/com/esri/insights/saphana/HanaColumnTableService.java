/*
 * Runs SAP HANA DDL and INSERT statements that build column tables, mostly to project a geometry
 * field into another spatial reference. project creates an empty table from the source's key
 * columns, appends a shape column of the target SRID, then fills it with one INSERT whose shape
 * expression depends on geometry type: points are transformed, polygons are reduced to centroids,
 * and other types to bounding-box centers. createTransformTable follows a similar create, add,
 * insert order for a temporary table. Identifiers are quoted with ENQUOTER, while source queries
 * and SQL fragments are placed into the templates as given.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.api.GeometryType.POINT;
import static com.esri.insights.api.GeometryType.POLYGON;
import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public final class HanaColumnTableService {

    private static final String SHAPE_FIELD = "shape";

    private static final String TARGETTABLE = "targetTable";

    private static final String BASEQUERY = "baseQuery";

    /**
     * Polygons in this SRID are first moved to FLAT_EARTH_SRID before ST_Centroid in project.
     */
    private static final int ROUND_EARTH_SRID = 4326;

    private static final int FLAT_EARTH_SRID = 1000004326;

    /**
     * Static helpers only; never instantiated.
     */
    private HanaColumnTableService() {

    }

    public static void project(
            CatalogTable newTable,
            EntityType<HanaField> entityType,
            SQLRunner hanaSQLRunner,
            HanaField geoField,
            String source,
            int targetSRID,
            boolean faultyWGS84Plannar,
            CancellationService cancellationService
    ) {

        // Throws before any table is created when the source spatial reference cannot be
        // transformed.
        isTransformable(geoField.getExtent().getSpatialReference());

        // The INSERT later selects these key columns then shape, matching the column order from
        // steps 1 and 2, since ALTER TABLE appends shape after the key columns.
        String keyFieldSqlList = HanaUtils.getInteralKeyFieldNames(entityType)
                .stream()
                .map(ENQUOTER::enquote)
                .collect(Collectors.joining(", "));

        // Step 1: Create a new results table
        createTableWithNoData(newTable, keyFieldSqlList, source, hanaSQLRunner);

        // Step 2: Add the shape column with target spatial reference
        addShapeColumn(newTable, geoField.getInternalName(), hanaSQLRunner, targetSRID);

        String shape = ENQUOTER.enquote(geoField.getInternalName());

        HanaSpatialReference hanaSpatialReference = geoField.getExtent().getSpatialReference();

        // Source SRID, compared with 4326 below to decide on the flat-earth step.
        int srid = hanaSpatialReference.getSdesrid();
        // Suffix text appended to a shape expression to move it into targetSRID; every geometry
        // branch ends with it.
        String trans2TargetSql = hanaSpatialReference.getTransformSql(targetSRID, faultyWGS84Plannar);

        if (geoField.getGeometryType().equals(POINT)) {
            //Step 3: Use the old point field to get the new points in the desired SR
            String transformSql = String.format("%s%s AS %s", shape, trans2TargetSql, shape);
            centroidTransformInsert(newTable, keyFieldSqlList, source,
                    hanaSQLRunner, transformSql, cancellationService);

        } else if (geoField.getGeometryType().equals(POLYGON)) {
            /*
             * Polygons in SR 4326 are transformed to SR 1000004326 before the centroid is calculated.
             * For other polygons, centroid will be calculated using SRID on the shape field
             */

            String centroidSql = String.format("%s%s.ST_Centroid()%s AS %s", shape, (srid == ROUND_EARTH_SRID) ? hanaSpatialReference.getTransformSql(FLAT_EARTH_SRID, faultyWGS84Plannar) : "", trans2TargetSql, shape);

            // For source SRID 4326 the expression is shape, then the flat-earth transform,
            // .ST_Centroid(), then the target transform; for any other SRID the flat-earth part is
            // empty and the centroid is taken in the source SR before transforming.
            centroidTransformInsert(newTable, keyFieldSqlList, source,
                    hanaSQLRunner, centroidSql, cancellationService);
        } else {
            // Any geometry type other than point or polygon takes the bounding-box route.
            nonPolyCentroidTransformInsert(newTable, keyFieldSqlList, shape, source, hanaSQLRunner, srid, targetSRID, trans2TargetSql, cancellationService);
        }
    }

    /**
     * Validates only: it returns nothing, and throws UNSUPPORTED_SPATIAL_REFERENCE carrying the
     * wkid when the reference is not transformable.
     */
    public static void isTransformable(HanaSpatialReference hanaSpatialReference) {
        if (!hanaSpatialReference.isTransformable())
            throw Errors.UNSUPPORTED_SPATIAL_REFERENCE.exception("wkid", hanaSpatialReference.getWkid().toString());
    }

    /**
     * The INSERT names no target columns, so fieldsSql followed by the shape expression must match
     * the table's columns in count and order.
     */
    public static void centroidTransformInsert(
            CatalogTable newTable,
            String fieldsSql,
            String source,
            SQLRunner hanaSQLRunner,
            String centroidTransformSql,
            CancellationService cancellationService
    ) {

        // Step 4: Insert all the fields
        String insertSql = format("INSERT INTO ${newTable} (SELECT ${fields}, ${centroidTransformSql}FROM (${source}))")
                .put("newTable", ENQUOTER.enquote(newTable))
                .put("fields", fieldsSql)
                .put("centroidTransformSql", centroidTransformSql)
                .put("source", source)
                .build();

        hanaSQLRunner.execute(insertSql, cancellationService);
    }

    /**
     * The inner SELECT transforms the shape into the target SR first, so the bounding box is
     * measured there; the outer SELECT builds WKT from the midpoints, e.g. XMin 2, XMax 6, YMin 1,
     * YMax 3 give POINT (4 2), created with SRID targetSRID.
     */
    private static void nonPolyCentroidTransformInsert(CatalogTable table, String keyFieldsSql, String shape, String source, SQLRunner hanaSQLRunner,
                                                       int originalSRID, int targetSRID, String transformSql, CancellationService cancellationService) {
        /*
        * This method is invoked for non-poly and non-point shapes. It converts the shape into a point
        * at the center of its bounding box, in the target SR.
        * */
        String insertSql = StringTemplate.format("INSERT INTO ${table} "
                + "(SELECT "
                + "${keyFields} "
                + "  ,NEW ST_POINT('POINT (' || (${shape}.ST_XMax() + ${shape}.ST_XMin()) / 2 ||"
                + "     ' ' ||"
                + "  (${shape}.ST_YMax() + ${shape}.ST_YMin()) / 2 ||"
                + "  ')'," +
                "     ${targetSRID}) AS ${shape}" +
                "FROM( SELECT ${keyFields}, ${shape}${transformSql} AS ${shape}   FROM (${source}) "
                + " ))"
        )
                .put("table", ENQUOTER.enquote(table))
                .put("keyFields", keyFieldsSql)
                .put("shape", shape)
                .put("originalSRID", originalSRID)
                .put("source", source)
                .put("targetSRID", targetSRID)
                .put("transformSql", transformSql)
                .build();
        hanaSQLRunner.execute(insertSql, cancellationService);
    }

    /**
     * Appends the shape column as ST_GEOMETRY bound to targetSRID; the DDL runs with a no-op
     * cancellation service.
     */
    public static void addShapeColumn(
            CatalogTable table,
            String shape,
            SQLRunner hanaSQLRunner,
            int targetSRID
    ) {
        String shapeColumnSql = ENQUOTER.enquote(shape);

        String alterTableSql = StringTemplate.format("ALTER TABLE ${table} ADD (${shape} ST_GEOMETRY(${targetSRID}))")
                .put("table", ENQUOTER.enquote(table))
                .put("shape", shapeColumnSql)
                .put("targetSRID", targetSRID)
                .build();

        hanaSQLRunner.execute(alterTableSql, CancellationService.noop());
    }

    /**
     * CREATE ... AS SELECT ... WITH NO DATA copies column names and types from the source query,
     * giving an empty table whose columns are exactly sqlFieldsList in that order.
     */
    public static void createTableWithNoData(
            CatalogTable table,
            String sqlFieldsList,
            String source,
            SQLRunner hanaSQLRunner
    ) {

        String createTableSql = StringTemplate.format("CREATE COLUMN TABLE ${table} AS ( SELECT ${fields} FROM (${source})) WITH NO DATA")
                .put("table", ENQUOTER.enquote(table))
                .put("fields", sqlFieldsList)
                .put("source", source)
                .build();

        hanaSQLRunner.execute(createTableSql, CancellationService.noop());
    }

    /**
     * Each field becomes its quoted internal name plus HanaFieldType.of(field, targetSrid), joined
     * with commas; the three-argument overload passes a null SRID.
     */
    public static void createTableWithShapeFields(CatalogTable table,
                                                  Collection<HanaField> fields,
                                                  SQLRunner hanaSQLRunner,
                                                  Integer targetSrid) {

        String createTableSql = format("CREATE COLUMN TABLE ${targetTable}(${fields})")
                .put(TARGETTABLE, ENQUOTER.enquote(table))
                .put("fields",
                        fields.stream()
                                .map(f -> getFields(f, targetSrid))
                                .collect(Collectors.joining(",")))
                .build();
        hanaSQLRunner.execute(createTableSql, CancellationService.noop());
    }

    public static void createTableWithShapeFields(CatalogTable table,
                                                  Collection<HanaField> fields,
                                                  SQLRunner hanaSQLRunner) {
        createTableWithShapeFields(table, fields, hanaSQLRunner, null);
    }


    /**
     * Same column list as createTableWithShapeFields without an SRID, but the caller's
     * cancellation service is passed to the runner instead of a no-op.
     */
    public static void createTable(CatalogTable table,
                                   Collection<HanaField> fields,
                                   SQLRunner hanaSQLRunner,
                                   CancellationService cancellationService) {

        String createTableSql = format("CREATE COLUMN TABLE ${targetTable}(${fields})")
                .put(TARGETTABLE, ENQUOTER.enquote(table))
                .put("fields",
                        fields.stream()
                                .map(HanaColumnTableService::getFields)
                                .collect(Collectors.joining(",")))
                .build();
        hanaSQLRunner.execute(createTableSql, cancellationService);
    }

    public static String getFields(HanaField f, Integer targetSrid) {

        return ENQUOTER.enquote(f.getInternalName()) + " " + HanaFieldType.of(f, targetSrid);
    }

    public static String getFields(HanaField f) {
        return getFields(f, null);
    }

    /**
     * sql is placed in parentheses as the row source, so its columns must match the table's in
     * count and order.
     */
    public static void insertWithSql(CatalogTable table,
                                     String sql,
                                     SQLRunner hanaSQLRunner,
                                     CancellationService cancellationService
    ) {
        String insertSql = format("INSERT INTO ${table} (${sql})")
                .put("table", ENQUOTER.enquote(table))
                .put("sql", sql)
                .build();
        hanaSQLRunner.execute(insertSql, cancellationService);
    }

    /**
     * Same statement, with the parameter values handed to the runner along with the SQL.
     */
    public static void insertWithSql(CatalogTable table,
                                     String sql,
                                     SQLRunner hanaSQLRunner,
                                     List<Object> parameters,
                                     CancellationService cancellationService
    ) {
        String insertSql = format("INSERT INTO ${table} (${sql})")
                .put("table", ENQUOTER.enquote(table))
                .put("sql", sql)
                .build();
        hanaSQLRunner.execute(insertSql, parameters, cancellationService);
    }

    /**
     * Creates and fills a temporary table with the geometry moved to targetSRID. With null or
     * empty fieldsSql the table holds only the shape column; otherwise it starts from those
     * columns, copied from the dataset's table source, and gets shape appended last.
     */
    public static void createTransformTable(
            CatalogTable transFormTempTable,
            HanaDataset dataset,
            HanaField geoField,
            String fieldsSql,
            int targetSRID,
            SQLRunner hanaSQLRunner,
            List<CatalogTable> tempTablesToRemove,
            boolean faultyWGS84Plannar,
            CancellationService cancellationService
    ) {
        HanaSpatialReference hanaSpatialReference = geoField.getExtent().getSpatialReference();

        isTransformable(hanaSpatialReference);

        // The table is recorded before any statement runs, so a caller cleaning up after a failed
        // create or insert still finds it in the list.
        if (tempTablesToRemove != null) {
            // Save the temporary table to be deleted later
            tempTablesToRemove.add(transFormTempTable);
        }

        String transformSql = hanaSpatialReference.getTransformSql(targetSRID, faultyWGS84Plannar);

        String createTableSource = "";
        if (Strings.isNullOrEmpty(fieldsSql)) {
            String createTableSql = StringTemplate.format("CREATE COLUMN TABLE ${targetTable}(${shape} ST_GEOMETRY(${targetSRID}))")
                    .put(TARGETTABLE, ENQUOTER.enquote(transFormTempTable))
                    .put("shape", ENQUOTER.enquote(geoField.getInternalName()))
                    .put("targetSRID", targetSRID).build();

            // execute the sql to create the temp table
            hanaSQLRunner.execute(createTableSql, cancellationService);

            createTableSource = new StringTemplate("SELECT ${shape}${transformSql} AS ${shape} FROM (${baseQuery}) t")
                    .put(SHAPE_FIELD, ENQUOTER.enquote(geoField.getInternalName()))
                    .put("transformSql", transformSql)
                    .put(BASEQUERY, dataset.getQuery().getTableSource())
                    .build();

        } else {
            createTableWithNoData(transFormTempTable, fieldsSql, dataset.getQuery().getTableSource(), hanaSQLRunner);

            addShapeColumn(transFormTempTable, geoField.getInternalName(), hanaSQLRunner, targetSRID);

            createTableSource = new StringTemplate("SELECT ${fields}, ${shape}${transformSql} AS ${shape}  FROM (${baseQuery}) t")
                    .put(SHAPE_FIELD, ENQUOTER.enquote(geoField.getInternalName()))
                    .put("transformSql", transformSql)
                    .put("fields", fieldsSql)
                    .put(BASEQUERY, dataset.getQuery().getTableSource())
                    .put(TARGETTABLE, ENQUOTER.enquote(transFormTempTable))
                    .build();
        }

        // Each branch selects its columns in the order the table was built, fields first and shape
        // last.
        insertWithSql(transFormTempTable, createTableSource, hanaSQLRunner, cancellationService);
    }
}
