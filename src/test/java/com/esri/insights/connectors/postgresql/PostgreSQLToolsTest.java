/*
 * Runs the analysis tools end to end against a live PostgreSQL database on localhost. Tables with
 * a random suffix are made once per class, and the connector and its store are built once and kept
 * in static fields. Each test writes a tool chain as JSON strings, parses it into ToolParameters
 * and hands it to a WorkspaceService over a ToolChainExecutor, whose store always yields that
 * connector. Results go into an in-memory workspace, and a dataset's rows are checked by wrapping
 * its own SQL in a select whose {field} markers become internal column names. References the tools
 * record are deleted after each test, and the tables are dropped after all tests.
 */
package com.esri.insights.connectors.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.insights.ConnectorStore;
import com.esri.insights.DatasetExporter;
import com.esri.insights.ExecuteRequest;
import com.esri.insights.ExecuteResponse;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.InsightsPackage;
import com.esri.insights.ItemPackager;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.Workspace;
import com.esri.insights.WorkspaceService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.connector.DesktopServiceBundle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.AnalysisServerStandIn;
import standins.GeoEnrichmentServerStandIn;
import standins.GeocodeServerStandIn;

/**
 * The analysis tools on PostgreSQL, run as the program runs them: tool chains in their JSON form go
 * through the tool chain executor to the connector that PostgreSQLConnectorFactory makes for the
 * local database, and each result's rows are read back with its own SQL.
 */
public class PostgreSQLToolsTest {

    /**
     * Only the port can be set, through the system property insights.pg.port, with 5432 as the
     * default; host, database, user and password are fixed.
     */
    private static final String PORT = System.getProperty("insights.pg.port", "5432");
    /**
     * Eight hex characters of a random UUID, shared by every table name and the connector id, so
     * two runs on the same database don't clash on names.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String POINTS = "t_points_" + SUFFIX;
    private static final String AREAS = "t_areas_" + SUFFIX;
    private static final String SERIES = "t_series_" + SUFFIX;
    private static final String ZONES = "t_zones_" + SUFFIX;
    /**
     * The same id goes into every add-data step's relationalCatalogService and into the
     * connectorId of the create-table, append and add-feature-set chains.
     */
    private static final String CONNECTOR_ID = "pgtest" + SUFFIX;

    /**
     * A plain JDBC connection, used only to make and drop the fixture tables and to run the
     * selects that read results back.
     */
    private static Connection connection;
    private static Connector<?> connector;
    private static ConnectorStore store;
    /**
     * Its portalUrl feeds the desktop service bundle, StandInPublisher publishes features to it,
     * and dropTables closes it.
     */
    private static AnalysisServerStandIn analysisServer;

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * workspace and an empty list of references.
     */
    private final MemoryWorkspace workspace = new MemoryWorkspace();
    /**
     * Reads the static store as the instance is built; this works only because createTables has
     * already run by the time JUnit creates the instance.
     */
    private final WorkspaceService service = new WorkspaceService(
            new ToolChainExecutor(store, new StandInPublisher(), new RequestContext(RequestContext.Anonymous.INSTANCE)), workspace, null, null);
    /**
     * Maps each outDataset name of a chain to the result id the workspace gave it. run fills it,
     * and tests that call runSync or read a result directly look up earlier ids here.
     */
    private final Map<String, String> resultIds = new HashMap<>();

    @BeforeClass
    public static void createTables() throws Exception {
        connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/insights", "insights", "insights");
        try (Statement st = connection.createStatement()) {
            // Five points in groups a, a, b, b, c, with val 1, 3, 5, 7, 9 and w 2, 1, 4, 3, 6;
            // most expected numbers below are worked from these.
            st.execute("CREATE TABLE insights." + POINTS + " (id integer PRIMARY KEY, grp text, val double precision, "
                    + "ts timestamp, w double precision, geom geometry(Point, 4326))");
            // Points 1 and 3 lie in the west area, point 2 lies in the east area, and points 4 and
            // 5 lie outside both.
            st.execute("INSERT INTO insights." + POINTS + " VALUES "
                    + "(1, 'a', 1, '2020-01-01', 2, ST_SetSRID(ST_MakePoint(0.5, 0.5), 4326)),"
                    + "(2, 'a', 3, '2020-01-02', 1, ST_SetSRID(ST_MakePoint(1.5, 0.5), 4326)),"
                    + "(3, 'b', 5, '2020-01-03', 4, ST_SetSRID(ST_MakePoint(0.5, 1.5), 4326)),"
                    + "(4, 'b', 7, '2020-01-04', 3, ST_SetSRID(ST_MakePoint(3.5, 3.5), 4326)),"
                    + "(5, 'c', 9, '2020-01-05', 6, ST_SetSRID(ST_MakePoint(5.5, 5.5), 4326))");
            // Two rectangles, each one degree wide and two degrees tall, side by side at x 0..1
            // and x 1..2.
            st.execute("CREATE TABLE insights." + AREAS + " (id integer PRIMARY KEY, name text, geom geometry(Polygon, 4326))");
            st.execute("INSERT INTO insights." + AREAS + " VALUES "
                    + "(1, 'west', ST_GeomFromText('POLYGON((0 0, 1 0, 1 2, 0 2, 0 0))', 4326)),"
                    + "(2, 'east', ST_GeomFromText('POLYGON((1 0, 2 0, 2 2, 1 2, 1 0))', 4326))");
            st.execute("CREATE TABLE insights." + SERIES + " (id integer PRIMARY KEY, day date, v double precision)");
            // Gives 21 daily rows where v = 10 + i, plus 5 when i is a multiple of 7; the boolean
            // cast to int is 0 or 1. For example, i = 7 gives 22 and i = 8 gives 18.
            st.execute("INSERT INTO insights." + SERIES + " SELECT i, DATE '2021-03-01' + i, 10 + i + 5 * (i % 7 = 0)::int FROM generate_series(1, 21) i");
            st.execute("CREATE TABLE insights." + ZONES + " (id integer PRIMARY KEY, geom geometry(Polygon, 4326))");
            // Zone 1 covers one square degree and zone 2 covers 3 by 2, six square degrees; the
            // enrich test's expected values scale with these areas.
            st.execute("INSERT INTO insights." + ZONES + " VALUES (1, ST_GeomFromText('POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))', 4326)),"
                    + "(2, ST_GeomFromText('POLYGON((0 0, 3 0, 3 2, 0 2, 0 0))', 4326))");
        }
        // outside services (portal, geocoder, enrichment) are reached as the desktop server reaches them
        analysisServer = new AnalysisServerStandIn();
        // Uses the same id as the chains and a service bundle whose requests go to the
        // analysisServer's portal URL.
        connector = LocalPostgreSQL.connector(CONNECTOR_ID, PORT,
                new DesktopServiceBundle(new RequestServiceDesktop(analysisServer.portalUrl(), null, null)));
        store = LocalPostgreSQL.store(connector);
    }

    /** Drops the tables and views the tools made. */
    @After
    public void deleteResults() {
        // Deletes, through the connector, every reference the workspace collected in addReference
        // during the test.
        connector.getReferenceCleaner().deleteReferences(workspace.references);
    }

    @AfterClass
    public static void dropTables() throws Exception {
        try (Statement st = connection.createStatement()) {
            // IF EXISTS keeps each drop from failing for a table that createTables did not get to
            // make.
            st.execute("DROP TABLE IF EXISTS insights." + POINTS);
            st.execute("DROP TABLE IF EXISTS insights." + AREAS);
            st.execute("DROP TABLE IF EXISTS insights." + SERIES);
            st.execute("DROP TABLE IF EXISTS insights." + ZONES);
        }
        connection.close();
        analysisServer.close();
    }

    // ---- harness --------------------------------------------------------------------------------

    /** The add-data step of a chain: the table as dataset {@code out}. */
    private static String addData(String out, String table, String geoColumn) {
        // With a null geoColumn the dataset gets no location definition. Otherwise it gets one
        // definition that pairs the geometry column with id as its key field, which every fixture
        // table has.
        String geo = geoColumn == null ? "[]" : "[{\"geoField\":\"" + CatalogId.createColumn("insights", table, geoColumn).getId()
                + "\",\"keyFields\":[\"" + CatalogId.createColumn("insights", table, "id").getId() + "\"]}]";
        // The dataset is named by the catalog id of table insights.<table> and by CONNECTOR_ID,
        // which is how the executor finds the connector in the store.
        return "{\"name\":\"add-data\",\"outDataset\":\"" + out + "\",\"params\":{\"data\":{\"relationalCatalogService\":\""
                + CONNECTOR_ID + "\",\"catalogId\":\"" + CatalogId.createTable("insights", table).getId()
                + "\",\"locationDefinitions\":" + geo + "}}}";
    }

    /** Runs the tools as the workbook execute call does and gives the result of the last one. */
    private Result run(String... tools) {
        List<ToolParameters> parameters = parse(tools);
        // Only the last tool's output is asked for, and its outDataset name is the key used to
        // read the result back.
        String out = parameters.get(parameters.size() - 1).getOutDataset();
        ExecuteResponse response = service.executeAsync(new ExecuteRequest(parameters, Collections.singletonList(out)));
        // response.get() gives a map keyed by outDataset name, which later lookups such as "ct"
        // and "p" rely on. Entries from earlier calls in the same test are overwritten when a name
        // is reused.
        resultIds.putAll(response.get());
        // A missing result makes workspace.getResult return null, and checked passes null through
        // unchanged.
        return checked(workspace.getResult(response.getResult(out)));
    }

    /** Runs the tools as the workbook executeSync call does; inputs are named by result id. */
    private Result runSync(String... tools) {
        // Each tool gets a no-op cancellation service, so nothing can cancel the run.
        return checked(service.executeSync(parse(tools), id -> CancellationService.noop()));
    }

    private static List<ToolParameters> parse(String... tools) {
        // Joins the tool objects into one JSON array; two tools give "[{...},{...}]".
        return JsonUtils.listFromJson("[" + String.join(",", tools) + "]", ToolParameters.class);
    }

    private static Result checked(Result result) {
        // A tool failure becomes an assertion error that carries the error's JSON, instead of a
        // ClassCastException later in select.
        if (result instanceof ErrorResult) {
            throw new AssertionError(JsonUtils.toJson(result));
        }
        return result;
    }

    private static String column(Result result, String fieldName) {
        // The result must be a Dataset whose fields are InternalFields. The field with the given
        // public name gives its internal name in double quotes, so the name is read as a
        // case-sensitive SQL identifier.
        return ((Dataset<? extends Field>) result).getFields().stream().filter(f -> f.getName().equals(fieldName))
                .map(f -> "\"" + ((InternalField) f).getInternalName() + "\"").findFirst()
                .orElseThrow(() -> new AssertionError("no field " + fieldName));
    }

    /** One SQL select over a dataset result; {name} in the text stands for the field's column. */
    private static List<List<Object>> select(Result result, String select, String orderBy) throws Exception {
        // For example, select(r, "{id}", "{id}") gives SELECT "<internal id>" FROM (<dataset SQL>)
        // q ORDER BY "<internal id>". Text without braces, such as "1", is passed through as is.
        String sql = "SELECT " + columns(result, select) + " FROM (" + ((PostgresDataset) result).getQuery() + ") q ORDER BY "
                + columns(result, orderBy);
        // Both the statement and the result set are closed once the rows have been copied out.
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return LocalPostgreSQL.rows(rs);
        }
    }

    private static String columns(Result result, String text) {
        // Matches {name} where name is one or more word characters; everything else, such as casts
        // and ST_X calls, is copied unchanged.
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // quoteReplacement stops a $ or a backslash in a column name from being read as a
            // group reference by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(column(result, m.group(1))));
        }
        // appendTail adds the text after the last match; without it, a trailing ::float8 would be
        // lost.
        return m.appendTail(out).toString();
    }

    // ---- tests ----------------------------------------------------------------------------------

    private static String tool(String name, String out, String params) {
        // Nests params under the tool's name and outDataset, the shape parse expects for every
        // tool except snapshot.
        return "{\"name\":\"" + name + "\",\"outDataset\":\"" + out + "\",\"params\":" + params + "}";
    }

    @Test
    public void filterKeepsRowsByValueAndByArea() throws Exception {
        // val > 4 keeps the values 5, 7 and 9, which are ids 3, 4 and 5.
        Result byValue = run(addData("p", POINTS, "geom"), tool("filter", "f", "{\"dataset\":\"p\",\"filter\":"
                + "{\"type\":\"attribute\",\"field\":\"val\",\"op\":\">\",\"value\":[4]}}"));
        assertEquals(List.of(List.of(3), List.of(4), List.of(5)), select(byValue, "{id}", "{id}"));

        // The square 0..2 by 0..2 contains points 1, 2 and 3; points 4 and 5 lie at 3.5 and 5.5.
        Result byArea = run(addData("p", POINTS, "geom"), tool("filter", "f", "{\"dataset\":\"p\",\"filter\":"
                + "{\"type\":\"spatial\",\"field\":\"geom\",\"op\":\"intersects\",\"geometry\":"
                + "{\"rings\":[[[0,0],[2,0],[2,2],[0,2],[0,0]]],\"spatialReference\":{\"wkid\":4326}}}}"));
        assertEquals(List.of(List.of(1), List.of(2), List.of(3)), select(byArea, "{id}", "{id}"));
    }

    @Test
    public void filterByATruncatedValue() throws Exception {
        // TRUNCATE(val / 4, 0) gives 0 for 1 and 3, 1 for 5 and 7 (1.25 and 1.75), and 2 for 9, so
        // only ids 3 and 4 remain.
        Result result = run(addData("p", POINTS, "geom"), tool("filter", "f", "{\"dataset\":\"p\",\"filter\":"
                + "{\"type\":\"expression\",\"value\":\"TRUNCATE(val / 4, 0) = 1\",\"standardizedSql\":true}}"));
        assertEquals(List.of(List.of(3), List.of(4)), select(result, "{id}", "{id}"));
    }

    @Test
    public void aggregateSumsCountsAndAveragesByGroup() throws Exception {
        // Group a has the values 1 and 3: sum 4, count 2, average 2, max 3. Group b has 5 and 7:
        // 12, 2, 6, 7. Group c has only 9.
        Result result = run(addData("p", POINTS, null), tool("aggregate", "g", "{\"dataset\":\"p\",\"groupBy\":[\"grp\"],"
                + "\"statistics\":[{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"},"
                + "{\"type\":\"count\",\"field\":\"val\",\"outField\":\"n\"},"
                + "{\"type\":\"avg\",\"field\":\"val\",\"outField\":\"m\"},"
                + "{\"type\":\"max\",\"field\":\"val\",\"outField\":\"x\"}]}"));
        assertEquals(List.of(List.of("a", 4.0, 2L, 2.0, 3.0), List.of("b", 12.0, 2L, 6.0, 7.0), List.of("c", 9.0, 1L, 9.0, 9.0)),
                select(result, "{grp}, {s}::float8, {n}::int8, {m}::float8, {x}::float8", "{grp}"));
    }

    @Test
    public void spatialAggregateSumsThePointsInEachArea() throws Exception {
        // West holds points 1 and 3 (val 1 and 5), giving count 2 and sum 6. East holds only point
        // 2 (val 3). Rows are ordered by area id, so west comes first.
        Result result = run(addData("p", POINTS, "geom"), addData("a", AREAS, "geom"),
                tool("spatial-aggregate", "s", "{\"dataset\":\"p\",\"geometry\":\"geom\",\"polygonDataset\":\"a\","
                        + "\"polygonGeometry\":\"geom\",\"statistics\":[{\"type\":\"count\",\"field\":\"val\",\"outField\":\"n\"},"
                        + "{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"}]}"));
        assertEquals(List.of(List.of("west", 2L, 6.0), List.of("east", 1L, 3.0)), select(result, "{name}, {n}::int8, {s}::float8", "{id}"));
    }

    @Test
    public void joinAddsTheMatchingRowOfTheOtherDataset() throws Exception {
        // Only ids 1 and 2 exist in both tables. The renames keep the area's id and geom from
        // clashing with the point's, while name comes from the area.
        Result result = run(addData("p", POINTS, "geom"), addData("a", AREAS, "geom"),
                tool("join", "j", "{\"leftDataset\":\"p\",\"join\":[{\"rightDataset\":\"a\",\"type\":\"INNER\","
                        + "\"fields\":[{\"left\":\"id\",\"right\":\"id\",\"op\":\"=\"}],"
                        + "\"renameFields\":[{\"field\":\"id\",\"outField\":\"aid\"},{\"field\":\"geom\",\"outField\":\"ageom\"}]}]}"));
        assertEquals(List.of(List.of(1, "a", "west"), List.of(2, "a", "east")), select(result, "{id}, {grp}, {name}", "{id}"));
    }

    @Test
    public void calcFieldComputesTheFormulaForEachRow() throws Exception {
        // val * 2 + 1 turns 1, 3, 5, 7, 9 into 3, 7, 11, 15, 19.
        Result result = run(addData("p", POINTS, "geom"),
                tool("calc-field", "c", "{\"dataset\":\"p\",\"calcs\":[{\"expression\":\"val * 2 + 1\",\"outField\":\"v2\"}]}"));
        assertEquals(List.of(List.of(3.0), List.of(7.0), List.of(11.0), List.of(15.0), List.of(19.0)),
                select(result, "{v2}::float8", "{id}"));
    }

    @Test
    public void bufferDrawsACircleOfTheDistanceAroundEachPoint() throws Exception {
        Result result = run(addData("p", POINTS, "geom"), tool("buffer", "b", "{\"dataset\":\"p\",\"geometryField\":\"geom\","
                + "\"distance\":1000,\"units\":\"esriMeters\",\"outField\":\"buf\"}"));
        // The geography casts measure area in square metres and distance in metres. Row 0 is id 1,
        // whose point is (0.5 0.5).
        List<List<Object>> rows = select(result, "ST_Area({buf}::geography), ST_Distance(ST_Centroid({buf})::geography, ST_SetSRID(ST_MakePoint(0.5, 0.5), 4326)::geography)", "{id}");
        assertEquals(5, rows.size());
        // pi * 1000^2 m2, drawn as a polygon of 32 sides
        assertEquals(Math.PI * 1e6, ((Number) rows.get(0).get(0)).doubleValue(), Math.PI * 1e6 * 0.01);
        // The centroid must lie within 5 m of the buffered point.
        assertEquals(0, ((Number) rows.get(0).get(1)).doubleValue(), 5);
    }

    @Test
    public void findNearestGivesTheClosestPointAndItsDistance() throws Exception {
        Result result = run(addData("p", POINTS, "geom"), addData("a", AREAS, "geom"),
                tool("find-nearest", "n", "{\"dataset\":\"a\",\"nearDataset\":\"p\",\"measurementType\":\"StraightLine\","
                        + "\"geometryField\":\"geom\",\"nearGeometryField\":\"geom\",\"distanceField\":\"dist\",\"lineField\":\"line\","
                        + "\"searchCutoffUnits\":\"esriKilometers\",\"maxCount\":1,"
                        + "\"renameFields\":[{\"field\":\"id\",\"outField\":\"pid\"},{\"field\":\"geom\",\"outField\":\"pgeom\"}]}"));
        List<List<Object>> rows = select(result, "{name}, {pid}, {dist}::float8", "{id}");
        // from the middle of each area, (0.5 1) and (1.5 1), half a degree of latitude on the sphere
        assertEquals(2, rows.size());
        assertEquals(List.of("west", "east"), List.of(rows.get(0).get(0), rows.get(1).get(0)));
        // Only east's pid is checked. For west, points 1 and 3 are both half a degree from (0.5
        // 1), so either may come back.
        assertEquals(2, rows.get(1).get(1));
        // The expected value is a mean earth radius of 6371.0088 km times half a degree in radians
        // (pi / 360), about 55.6 km, so dist is in kilometres.
        assertEquals(6371.0088 * Math.PI / 360, (Double) rows.get(1).get(2), 0.05);
    }

    @Test
    public void meanCenterOfEachGroup() throws Exception {
        Result result = run(addData("p", POINTS, "geom"), tool("mean-center", "m", "{\"dataset\":\"p\",\"geometryField\":\"geom\","
                + "\"outXField\":\"mx\",\"outYField\":\"my\",\"outGeomField\":\"mg\",\"groupField\":\"grp\",\"statistics\":[]}"));
        List<List<Object>> rows = select(result, "{grp}, {mx}::float8, {my}::float8", "{grp}");
        // Row 0 is group a, whose points (0.5 0.5) and (1.5 0.5) average to (1 0.5). Row 2 is
        // group c, whose single point gives (5.5 5.5); group b is not checked.
        assertEquals(1.0, (Double) rows.get(0).get(1), 1e-6);
        assertEquals(0.5, (Double) rows.get(0).get(2), 1e-3);
        assertEquals(5.5, (Double) rows.get(2).get(1), 1e-9);
        assertEquals(5.5, (Double) rows.get(2).get(2), 1e-9);
    }

    @Test
    public void histogramAndBoxPlotOfTheValues() throws Exception {
        Result histogram = run(addData("p", POINTS, null), tool("histogram", "h", "{\"dataset\":\"p\",\"field\":\"val\",\"bins\":2}"));
        // Two bins over 1..9 are each 4 wide. Values 1 and 3 fall in the lower bin, and 5, 7 and 9
        // fall in the upper one, so a value on the edge (5) and the maximum (9) both land in the
        // upper bin.
        assertEquals(List.of(List.of(1.0, 5.0, 2L), List.of(5.0, 9.0, 3L)), select(histogram, "{low}::float8, {high}::float8, {freq}::int8", "{bucket}"));

        Result boxPlot = run(addData("p", POINTS, null), tool("box-plot", "x", "{\"dataset\":\"p\",\"valueField\":\"val\","
                + "\"categoryField\":\"grp\",\"whiskerLength\":1.5}"));
        // For a's values 1 and 3 the quartiles are interpolated to 1.5, 2 and 2.5. Group c, with
        // one value, gives 9 for all five statistics.
        assertEquals(List.of(List.of("a", 1.0, 1.5, 2.0, 2.5, 3.0), List.of("b", 5.0, 5.5, 6.0, 6.5, 7.0), List.of("c", 9.0, 9.0, 9.0, 9.0, 9.0)),
                select(boxPlot, "{category}, {minimum}::float8, {q1}::float8, {median}::float8, {q3}::float8, {maximum}::float8", "{category}"));
    }

    @Test
    public void regressionAndTrendLineFitTheValues() throws Exception {
        // w on id: slope 10/10 = 1, intercept 3.2 - 3 = 0.2, r2 = 10^2 / (10 * 14.8)
        RegressionStats ols = (RegressionStats) run(addData("p", POINTS, null),
                tool("ols", "o", "{\"dataset\":\"p\",\"xFields\":[\"id\"],\"yField\":\"w\",\"type\":\"linear\"}"));
        assertEquals(100 / 148.0, ols.getR2(), 1e-9);
        // The intercept may carry floating-point digits after 0.2, such as 0.2000000000000002,
        // which the pattern allows.
        assertTrue(ols.getFormula(), ols.getFormula().matches("0\\.2\\d* \\+ 1\\.0\\*id"));

        Result trend = run(addData("p", POINTS, null),
                tool("trendline", "t", "{\"dataset\":\"p\",\"xField\":\"id\",\"yField\":\"val\",\"type\":\"linear\"}"));
        // val is exactly 2 * id - 1, so r2 is 1. The order-by text "1" has no braces and orders by
        // the first column of the single row.
        assertEquals(List.of(List.of("2*x - 1", 1.0)), select(trend, "{fx}, {r2}::float8", "1"));
    }

    @Test
    public void timeSeriesAndMovingAverageOverTheDays() throws Exception {
        Result series = run(addData("p", POINTS, null), tool("timeseries", "ts", "{\"dataset\":\"p\",\"field\":\"ts\","
                + "\"intervalType\":\"day\",\"step\":2,\"groupByFields\":[],\"statistics\":[{\"type\":\"sum\",\"field\":\"val\",\"outField\":\"s\"}]}"));
        // With a two-day step, days 1 and 2 sum to 1 + 3 = 4, days 3 and 4 sum to 5 + 7 = 12, and
        // day 5 alone gives 9.
        assertEquals(List.of(List.of(4.0), List.of(12.0), List.of(9.0)), select(series, "{s}::float8", "{bucket}"));

        Result average = run(addData("p", POINTS, null), tool("moving-average", "ma", "{\"dataset\":\"p\",\"dailyAggregationType\":\"sum\","
                + "\"field\":\"val\",\"dateField\":\"ts\",\"previousDays\":1,\"followingDays\":0,\"outField\":\"mav\"}"));
        // Each day averages itself and the day before, so 1 stays 1 with no earlier day, (1 + 3) /
        // 2 = 2, and so on up to (7 + 9) / 2 = 8.
        assertEquals(List.of(List.of(1.0), List.of(2.0), List.of(4.0), List.of(6.0), List.of(8.0)), select(average, "{mav}::float8", "{id}"));
    }

    @Test
    public void geometricPropertiesGiveAreaAndPerimeter() throws Exception {
        Result result = run(addData("a", AREAS, "geom"), tool("geometric-properties", "gp", "{\"dataset\":\"a\",\"field\":\"geom\","
                + "\"unit\":\"esriKilometers\",\"outFields\":{\"area\":\"ar\",\"length\":\"len\"}}"));
        // Only row 0, the west area, is compared, with a tolerance of 0.5 percent.
        List<List<Object>> rows = select(result, "{ar}::float8, {len}::float8", "{id}");
        // one degree of longitude (111.32 km) by two of latitude (221.1 km) at the equator
        assertEquals(111.32 * 221.1, (Double) rows.get(0).get(0), 111.32 * 221.1 * 0.005);
        assertEquals(2 * (111.32 + 221.1), (Double) rows.get(0).get(1), 2 * (111.32 + 221.1) * 0.005);
    }

    @Test
    public void locateMakesPointsFromCoordinateFields() throws Exception {
        Result result = run(addData("p", POINTS, null), tool("locate", "lc", "{\"dataset\":\"p\",\"outField\":\"loc\","
                + "\"xField\":\"val\",\"yField\":\"w\",\"spatialReference\":{\"wkid\":4326}}"));
        // x comes from val and y comes from w, so id 1 lands at (1 2), id 2 at (3 1), and so on.
        assertEquals(List.of(List.of(1.0, 2.0), List.of(3.0, 1.0), List.of(5.0, 4.0), List.of(7.0, 3.0), List.of(9.0, 6.0)),
                select(result, "ST_X({loc}), ST_Y({loc})", "{id}"));
    }

    @Test
    public void locateAddressesPlacesEachRowAtItsGeocodedAddress() throws Exception {
        try (GeocodeServerStandIn geocoder = new GeocodeServerStandIn(4326, 2)
                .add(Map.of("SingleLine", "a"), 10, 20).add(Map.of("SingleLine", "B"), 30, 40)) {
            Result result = run(addData("p", POINTS, null), tool("locate", "la", "{\"dataset\":\"p\",\"outField\":\"loc\","
                    + "\"addressFields\":{\"SingleLine\":\"grp\"},\"serviceUrl\":\"" + geocoder.url() + "\"}"));
            // 'c' is not in the geocoder's table: its row keeps no point, and the result says so
            List<Object> none = Arrays.asList(null, null);
            assertEquals(List.of(List.of(10.0, 20.0), List.of(10.0, 20.0), List.of(30.0, 40.0), List.of(30.0, 40.0), none),
                    select(result, "ST_X({loc}), ST_Y({loc})", "{id}"));
            // The count is 3, not 5, because the five rows hold only three distinct grp values: a,
            // b and c.
            assertEquals("1 out of 3 addresses failed to geocode", ((PostgresDataset) result).getWarnings().get(0).getMessage());
        }
    }

    @Test
    public void enrichAddsTheServiceValueForEachArea() throws Exception {
        try (GeoEnrichmentServerStandIn enrichment = new GeoEnrichmentServerStandIn(Map.of("KeyFacts.TOTPOP", 10.0))) {
            Result result = run(addData("z", ZONES, "geom"), tool("enrich-layer", "e", "{\"dataset\":\"z\",\"geometryField\":\"geom\","
                    + "\"variables\":[{\"analysisVariable\":\"KeyFacts.TOTPOP\",\"outField\":\"pop\"}],"
                    + "\"serviceUrl\":\"" + enrichment.url() + "\"}"));
            // 10 a square degree: the zones are 1 and 6 square degrees
            assertEquals(List.of(List.of(1, 10.0), List.of(2, 60.0)), select(result, "{id}, {pop}::float8", "{id}"));
        }
    }

    @Test
    public void densityKeepsTheAreasAboveTheLowestClass() throws Exception {
        // 50 km kernels do not overlap here: the peak of each point is val * 3 / (pi * 50^2) a km2,
        // so with two classes the upper one (above 4.5 / 9 of the peak of point 5) holds points 3, 4, 5
        Result result = run(addData("p", POINTS, "geom"), tool("calc-density", "d", "{\"dataset\":\"p\",\"geometryField\":\"geom\","
                + "\"field\":\"val\",\"radius\":50,\"radiusUnits\":\"esriKilometers\",\"areaUnits\":\"SquareKilometers\","
                + "\"classificationType\":\"EqualInterval\",\"numClasses\":2,\"outField\":\"area\"}"));
        // The subquery lists the ids of the fixture points that each class area contains, read
        // from the original table by their own geometry.
        List<List<Object>> rows = select(result, "{class}, {value_max}::float8, (SELECT string_agg(id::text, ',' ORDER BY id) FROM insights." + POINTS
                + " p WHERE ST_Contains({area}, p.geom))", "{class}");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).get(0));
        // The highest value in the class is point 5's peak, 9 * 3 / (pi * 2500), about 0.00344 per
        // km2, with a tolerance of 2 percent.
        assertEquals(9 * 3 / (Math.PI * 2500), (Double) rows.get(0).get(1), 9 * 3 / (Math.PI * 2500) * 0.02);
        assertEquals("3,4,5", rows.get(0).get(2));
    }

    @Test
    public void executeSyncRefusesAddDataWhichBelongsToTheWorkspace() {
        try {
            runSync(addData("p", POINTS, null));
            fail("add-data ran outside the workspace");
        } catch (InsightsException e) {
            // The error names the execution mode that add-data would need, and executeSync refuses
            // it.
            assertEquals("Unexpected execution mode: QUERY", e.getError().getMessage());
        }
    }

    @Test
    public void copyAndSnapshotKeepTheRows() throws Exception {
        // The copy must keep all five rows with their ids, groups and values.
        Result copy = run(addData("p", POINTS, "geom"), tool("copy-dataset", "cp", "{\"dataset\":\"p\"}"));
        assertEquals(List.of(List.of(1, "a", 1.0), List.of(2, "a", 3.0), List.of(3, "b", 5.0), List.of(4, "b", 7.0), List.of(5, "c", 9.0)),
                select(copy, "{id}, {grp}, {val}::float8", "{id}"));

        Result snapshot = run(addData("p", POINTS, "geom"),
                "{\"name\":\"snapshot\",\"outDataset\":\"sn\",\"inDataset\":\"p\",\"queries\":[{\"outFields\":\"id,val\"}]}");
        assertEquals(List.of(List.of(1, 1.0), List.of(2, 3.0), List.of(3, 5.0), List.of(4, 7.0), List.of(5, 9.0)),
                select(snapshot, "{id}, {val}::float8", "{id}"));
    }

    @Test
    public void stlSplitsTheSeriesAndForecastCarriesItOn() throws Exception {
        // v = 10 + day + 5 every seventh day: trend 10 + day + 5/7, seasonal -5/7 or 30/7
        String series = tool("timeseries", "ts", "{\"dataset\":\"s\",\"field\":\"day\",\"intervalType\":\"day\","
                + "\"groupByFields\":[],\"statistics\":[{\"type\":\"sum\",\"field\":\"v\",\"outField\":\"sv\"}]}");
        String stl = tool("stl", "st", "{\"dataset\":\"ts\",\"field\":\"sv\",\"intervalType\":\"day\",\"factor\":0.5}");
        // The chain runs s, then the daily series ts, then its decomposition st; every day is
        // checked against the decomposition stated above.
        List<List<Object>> rows = select(run(addData("s", SERIES, null), series, stl), "{trend}::float8, {seasonal}::float8", "{id}");
        assertEquals(21, rows.size());
        for (int day = 1; day <= 21; day++) {
            assertEquals(10 + day + 5 / 7.0, (Double) rows.get(day - 1).get(0), 1e-6);
            assertEquals(day % 7 == 0 ? 30 / 7.0 : -5 / 7.0, (Double) rows.get(day - 1).get(1), 1e-6);
        }

        // Forecasting one cycle of the seven-day season adds seven rows after the 21 known days.
        Result forecast = run(addData("s", SERIES, null), series, stl, tool("forecast", "fc", "{\"dataset\":\"st\",\"cycles\":1}"));
        List<List<Object>> estimates = select(forecast, "{raw}::float8, {lower95}::float8, {estimate}::float8, {upper95}::float8", "{id}");
        // one cycle of seven days beyond the 21 known ones, each above the one before
        assertEquals(28, estimates.size());
        for (int day = 22; day <= 28; day++) {
            List<Object> row = estimates.get(day - 1);
            // Days beyond the known series have no raw value.
            assertEquals(null, row.get(0));
            // The 95 percent bounds must bracket the estimate.
            assertTrue(row.toString(), (Double) row.get(1) <= (Double) row.get(2) && (Double) row.get(2) <= (Double) row.get(3));
            assertTrue(row.toString(), (Double) row.get(2) > (Double) estimates.get(day - 2).get(2));
        }
    }

    @Test
    public void addFeatureSetStoresTheFeatures() throws Exception {
        // connectorId sits at the top level of the tool, beside params, because there is no input
        // dataset that could name the connector.
        Result result = run("{\"name\":\"add-feature-set\",\"outDataset\":\"fs\",\"connectorId\":\"" + CONNECTOR_ID + "\",\"params\":{\"featureSet\":{"
                + "\"fields\":[{\"name\":\"oid\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"label\",\"type\":\"esriFieldTypeString\"},"
                + "{\"name\":\"n\",\"type\":\"esriFieldTypeDouble\"}],\"geometryType\":\"esriGeometryPoint\",\"spatialReference\":{\"wkid\":4326},"
                + "\"objectIdFieldName\":\"oid\",\"features\":[{\"attributes\":{\"oid\":1,\"label\":\"x\",\"n\":2.5},\"geometry\":{\"x\":1,\"y\":2}},"
                + "{\"attributes\":{\"oid\":2,\"label\":\"y\",\"n\":4},\"geometry\":{\"x\":3,\"y\":4}}]}}}");
        // The features' geometry comes back in a field named shape, holding the x and y given in
        // the feature set.
        assertEquals(List.of(List.of(1, "x", 2.5, 1.0, 2.0), List.of(2, "y", 4.0, 3.0, 4.0)),
                select(result, "{oid}, {label}, {n}::float8, ST_X({shape}), ST_Y({shape})", "{oid}"));
    }

    @Test
    public void createTableThenAppendRows() throws Exception {
        // tool() has no place for connectorId, so it is spliced in before "params". For example,
        // "params": becomes "connectorId":"pgtest...","params":.
        String connector = "\"connectorId\":\"" + CONNECTOR_ID + "\",\"params\"";
        run(tool("create-table", "ct", "{\"name\":\"made\",\"entityTypes\":[{\"_id\":1,\"keyFields\":[\"k\"],\"fields\":["
                + "{\"name\":\"k\",\"type\":\"esriFieldTypeInteger\"},{\"name\":\"label\",\"type\":\"esriFieldTypeString\"}]}]}")
                .replace("\"params\"", connector));
        // The create-table result is named by its result id, since runSync names its inputs that
        // way.
        String table = resultIds.get("ct");
        // Read before the append so that its schema and table are at hand for the drop in the
        // finally block.
        CreateTableResult created = (CreateTableResult) workspace.getResult(table);
        runSync(tool("append", "ap", "{\"dataset\":\"" + table + "\",\"values\":[[1,\"one\"],[2,\"two\"]],\"moreChunks\":false}")
                .replace("\"params\"", connector));
        // Read again after the append, which updates the result stored under the same id.
        Result made = workspace.getResult(table);
        try {
            assertEquals(List.of(List.of(1, "one"), List.of(2, "two")), select(made, "{k}, {label}", "{k}"));
        } finally {
            // The made table is dropped by its schema and table name, whether or not the assertion
            // passed.
            try (Statement st = connection.createStatement()) {
                st.execute("DROP TABLE \"" + created.getSchema() + "\".\"" + created.getTable() + "\"");
            }
        }
    }

    @Test
    public void generateRendererBreaksTheValuesIntoClasses() {
        // Runs add-data alone only to get a result id for "p" into resultIds, because runSync can
        // name its input only by that id.
        run(addData("p", POINTS, null));
        Renderer renderer = (Renderer) runSync(tool("generate-renderer", "gr", "{\"dataset\":\"" + resultIds.get("p") + "\","
                + "\"classificationDef\":{\"type\":\"classBreaksDef\",\"classificationField\":\"val\","
                + "\"classificationMethod\":\"esriClassifyEqualInterval\",\"breakCount\":2}}"));
        // Equal interval with two breaks over 1..9 gives 1..5 and 5..9. The JSON is compared as a
        // string, so the order of keys matters.
        assertEquals("[{\"classMaxValue\":5,\"label\":\"1 - 5\",\"classMinValue\":1},{\"classMaxValue\":9,\"label\":\"5 - 9\",\"classMinValue\":5}]",
                JsonUtils.toJson(JsonUtils.toJsonNode(JsonUtils.toJson(renderer)).get("classBreakInfos")));
    }

    @Test
    public void aToolWithoutItsFieldGivesAnError() {
        // Histogram is given no field. The result is read directly instead of through run, because
        // checked would turn the expected ErrorResult into a failure.
        List<ToolParameters> tools = parse(addData("p", POINTS, null), tool("histogram", "h", "{\"dataset\":\"p\",\"bins\":2}"));
        ExecuteResponse response = service.executeAsync(new ExecuteRequest(tools, Collections.singletonList("h")));
        Result result = workspace.getResult(response.getResult("h"));
        assertTrue(JsonUtils.toJson(result), result instanceof ErrorResult);
        assertEquals("Field '<null>' not found", ((ErrorResult) result).getError().getMessage());
    }

    /** Publishes a dataset's features as a hosted layer of the analysis server stand-in. */
    private static final class StandInPublisher implements FeatureServicePublisher {
        /**
         * Queries only the non-hidden override fields of the dataset, passing the arguments 0 and
         * 1000. The wkid comes from the first geometry field among them, or 0 if there is none.
         * The features are published to the analysisServer, and the two strings it returns become
         * the published details.
         */
        @Override
        public PublishedDatasetDetails publishFeatureService(String itemName, String datasetId, Dataset<? extends Field> dataset,
                                                             List<? extends EntityType> entityTypes, Collection<FieldOverride> fieldOverrides,
                                                             CancellationService cancellationService) {
            List<String> fields = fieldOverrides.stream().filter(o -> !o.isHide()).map(FieldOverride::getField).collect(Collectors.toList());
            int wkid = fields.stream().map(dataset::getField).filter(f -> f.getType() == FieldType.GEOMETRY)
                    .map(f -> ((GeometryField) f).getExtent().getSpatialReference().getWkid()).findFirst().orElse(0);
            // Uses the static connector, so publishing works only for datasets that this test's
            // connector made.
            FeatureSet features = ((Connector<PostgresDataset>) connector).getQueryService()
                    .query((PostgresDataset) dataset, fields, Collections.emptyList(), 0, 1000, cancellationService);
            String[] published = analysisServer.publish(itemName, JsonUtils.toJsonNode(JsonUtils.toJson(features.getFeatures())), wkid);
            return new PublishedDatasetDetails(published[0], published[1]);
        }
    }

    /** The results stay in memory; nothing here is published or exported. */
    private static final class MemoryWorkspace implements Workspace {
        /**
         * The same random id serves as both the workspace id and its item id.
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * LinkedHashMap keeps insertion order, so getResultIds lists results in the order they
         * were created.
         */
        private final Map<String, Result> results = new LinkedHashMap<>();
        private final List<Reference> references = new ArrayList<>();

        @Override
        public List<String> getResultIds() {
            // Returns a copy, so callers can't change the map's keys through the list.
            return new ArrayList<>(results.keySet());
        }

        @Override
        public Result getResult(String resultId) {
            return results.get(resultId);
        }

        @Override
        public String newResult() {
            String resultId = UUID.randomUUID().toString();
            // The id is reserved with a null result until insertResult or updateResult fills it;
            // until then getResult returns null.
            results.put(resultId, null);
            return resultId;
        }

        @Override
        public String newResult(String datasetId, String otherWorkspace) {
            // The dataset id is used as the result id, and the other workspace is not consulted.
            results.put(datasetId, null);
            return datasetId;
        }

        @Override
        public String insertResult(String resultId, Result result) {
            results.put(resultId, result);
            return resultId;
        }

        @Override
        public void updateResult(String resultId, Result result) {
            results.put(resultId, result);
        }

        @Override
        public void addReference(String resultId, Reference reference) {
            // References are collected whatever the result id, so deleteResults can clean up
            // everything the test made.
            references.add(reference);
        }

        @Override
        public void removeReference(String resultId, Reference reference) {
        }

        @Override
        public void inheritReferences(List<String> sourceResultIds, String targetResultId) {
        }

        @Override
        public void deleteDatasets(List<String> datasetIds) {
        }

        @Override
        public void deleteReferencesFor(List<String> datasetIds) {
        }

        @Override
        public void delete() {
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getItemId() {
            return id;
        }

        @Override
        public ItemPackager getItemPackager(InsightsPackage.PackageType packageType, String isLive, String packageConnectionData,
                                            String itemJson, String connectionJson, String datasetsJson,
                                            String updateConnectionJson, String updateDatasetIdsJson) {
            // Packaging, export and cloning throw, so any chain that reaches them fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public DatasetExporter getDatasetExporter(String itemName, Dataset dataset,
                                                  Collection<FeatureServicePublisher.FieldOverride> fieldsOverride,
                                                  ExportFormat format, String errorMessage) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Workspace clone(String cloneId, List<String> resultIDs) {
            throw new UnsupportedOperationException();
        }
    }
}
