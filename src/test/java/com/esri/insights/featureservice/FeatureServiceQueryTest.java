/*
 * Tests feature-service queries against a live local PostgreSQL. A one-time setup creates a
 * three-row point table under a per-run name, registers a connector for it, runs an add-data tool
 * chain to get dataset "p", and maps that dataset to a single feature layer. Every test reads
 * these shared static fields, so setup must finish before any test runs. Queries go through
 * FeatureLayerResource, FeatureLayerQuery or Query, and where() supplies the common parameters.
 * Teardown drops the table and closes the JDBC connection that setup opened.
 */
package com.esri.insights.featureservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer;
import com.esri.core.geometry.Point;
import com.esri.insights.ConnectorStore;
import com.esri.insights.Query;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.featurelayer.CountAndExtent;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.connectors.postgresql.LocalPostgreSQL;
import com.esri.insights.tools.QueryToolChain;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The feature-service query of a dataset added from the local PostgreSQL: a where clause through
 * FeatureLayerResource and FeatureLayerQuery to JSON, and through Query to PBF.
 */
public class FeatureServiceQueryTest {

    /**
     * The port comes from the insights.pg.port system property and defaults to 5432. The same
     * value feeds both the JDBC URL and the connector, so both reach the same server.
     */
    private static final String PORT = System.getProperty("insights.pg.port", "5432");
    /**
     * Removing the hyphens from a random UUID and keeping the first 8 characters gives eight hex
     * digits. Appending them to the table and connector names means separate runs do not collide
     * on the same database.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String TABLE = "t_fsquery_" + SUFFIX;
    private static final String CONNECTOR_ID = "fsquery" + SUFFIX;
    /**
     * This anonymous context is shared by the tool-chain execution and every query below.
     */
    private static final RequestContext CONTEXT = new RequestContext(RequestContext.Anonymous.INSTANCE);

    private static Connection connection;
    private static ConnectorStore store;
    private static Dataset<?> dataset;
    private static FeatureLayerDescription layer;

    @BeforeClass
    public static void addDataset() throws Exception {
        // The connection stays open for the whole class so that teardown can drop the table with
        // it.
        connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/insights", "insights", "insights");
        try (Statement st = connection.createStatement()) {
            // The geometry(Point, 4326) column needs PostGIS in the insights database.
            st.execute("CREATE TABLE insights." + TABLE + " (id integer PRIMARY KEY, name text, val double precision, "
                    + "geom geometry(Point, 4326))");
            // The val values 1.5, 2.5 and 3.5 are chosen so that "val > 2" matches ids 2 and 3,
            // and "val < 3" matches ids 1 and 2.
            st.execute("INSERT INTO insights." + TABLE + " VALUES "
                    + "(1, 'one', 1.5, ST_SetSRID(ST_MakePoint(10, 20), 4326)),"
                    + "(2, 'two', 2.5, ST_SetSRID(ST_MakePoint(11.25, 21.5), 4326)),"
                    + "(3, 'three', 3.5, ST_SetSRID(ST_MakePoint(12, 22), 4326))");
        }
        // Builds the store that holds a local PostgreSQL connector registered under CONNECTOR_ID
        // on PORT. The add-data JSON below names that connector as its relationalCatalogService.
        store = LocalPostgreSQL.store(LocalPostgreSQL.connector(CONNECTOR_ID, PORT, null));

        // The dataset is the result of the add-data tool, as a workbook holds it.
        String addData = "{\"name\":\"add-data\",\"outDataset\":\"p\",\"params\":{\"data\":{\"relationalCatalogService\":\""
                + CONNECTOR_ID + "\",\"catalogId\":\"" + CatalogId.createTable("insights", TABLE).getId()
                + "\",\"locationDefinitions\":[{\"geoField\":\"" + CatalogId.createColumn("insights", TABLE, "geom").getId()
                + "\",\"keyFields\":[\"" + CatalogId.createColumn("insights", TABLE, "id").getId() + "\"]}]}}}";
        // The anonymous subclass forces the chain to run with ExecutionType.WORKSPACE.
        QueryToolChain chain = new QueryToolChain(JsonUtils.listFromJson("[" + addData + "]", ToolParameters.class)) {
            @Override
            public ExecutionType getExecutionType() {
                return ExecutionType.WORKSPACE;
            }
        };
        // Wrapping executeSync in run() lets setup call it on this one-off executor. Every tool in
        // the chain is given a no-op cancellation service.
        new ToolChainExecutor(store, null, CONTEXT) {
            void run() {
                executeSync(chain, id -> CancellationService.noop());
            }
        }.run();
        // "p" is the outDataset named in the add-data JSON, so this reads back that tool's result.
        dataset = (Dataset<?>) chain.get("p");
        // Only the first mapped layer is kept. Tests pass it to FeatureLayerResource and
        // FeatureLayerQuery alongside the dataset.
        layer = new DatasetToFeatureServiceMapper(dataset, Collections.singletonList(0), Collections.emptyList())
                .getLayers().get(0);
    }

    @AfterClass
    public static void dropTable() throws Exception {
        try (Statement st = connection.createStatement()) {
            // IF EXISTS keeps teardown from throwing when the CREATE never ran.
            st.execute("DROP TABLE IF EXISTS insights." + TABLE);
        }
        connection.close();
    }

    /**
     * Returns a new mutable map on each call so a test can add keys without affecting other tests.
     * Ordering by id makes the feature order predictable for index-based assertions.
     */
    private static Map<String, String> where(String where) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("where", where);
        parameters.put("outFields", "*");
        parameters.put("orderByFields", "id");
        return parameters;
    }

    @Test
    public void whereClauseGivesMatchingRowsAsJson() {
        // The path deque holds the single remaining segment "query" for the resource to handle.
        FeatureLayerResource resource = new FeatureLayerResource(store, "p", dataset, new ArrayDeque<>(Collections.singletonList("query")),
                where("val > 2"), layer, CONTEXT);
        FeatureSet featureSet = (FeatureSet) resource.handleRequest(CancellationService.noop());

        List<Feature> features = featureSet.getFeatures();
        // "val > 2" leaves ids 2 and 3. Because results are ordered by id, index 0 is id 2 and
        // index 1 is the row named "three".
        assertEquals(2, features.size());
        assertEquals(2, ((Number) features.get(0).getAttributes().get("id")).intValue());
        assertEquals("three", features.get(1).getAttributes().get("name"));
        assertEquals(3.5, ((Number) features.get(1).getAttributes().get("val")).doubleValue(), 0);
        // The row named "three" was inserted at (12, 22), so its geometry must come back as a
        // Point with those coordinates.
        Point point = (Point) features.get(1).getGeometry();
        assertEquals(12, point.getX(), 1e-9);
        assertEquals(22, point.getY(), 1e-9);

        // Serializes the same FeatureSet through RestApi and parses it back, so the JSON paths are
        // checked as well as the Java objects.
        JsonNode json = RestApi.toJsonNode(RestApi.toJson(featureSet));
        assertEquals(2, json.get("features").size());
        assertEquals("three", json.at("/features/1/attributes/name").asText());
        assertEquals(12, json.at("/features/1/geometry/x").asDouble(), 1e-9);
        assertTrue(json.get("fields").size() >= 3);
    }

    @Test
    public void whereClauseGivesMatchingRowsAsPbf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PBF output is written to an in-memory stream so it can be parsed right after.
        new Query(store, CONTEXT).queryPBFFeatureSet("p", dataset, where("name = 'two'"), null, null, out, CancellationService.noop());

        FeatureCollectionPBuffer.FeatureResult result =
                FeatureCollectionPBuffer.parseFrom(out.toByteArray()).getQueryResult().getFeatureResult();
        assertEquals(1, result.getFeaturesCount());
        // PBF attributes are positional, so the list of field names supplies the index for each
        // attribute lookup.
        List<String> names = result.getFieldsList().stream().map(FeatureCollectionPBuffer.Field::getName).collect(Collectors.toList());
        FeatureCollectionPBuffer.Feature feature = result.getFeatures(0);
        assertEquals("two", feature.getAttributes(names.indexOf("name")).getStringValue());
        assertEquals(2.5, feature.getAttributes(names.indexOf("val")).getDoubleValue(), 0);
        // Row two was inserted at (11.25, 21.5), and the assertion expects those coordinates
        // exactly.
        assertEquals(List.of(11.25, 21.5), feature.getGeometry().getCoordsList());
    }

    @Test
    public void countAndExtentOfMatchingRows() {
        Map<String, String> parameters = where("val > 2");
        // With both flags set, the query returns a CountAndExtent rather than a FeatureSet.
        parameters.put("returnCountOnly", "true");
        parameters.put("returnExtentOnly", "true");
        CountAndExtent result = (CountAndExtent) new FeatureLayerQuery(layer, new Query(store, CONTEXT), "p", dataset)
                .query(parameters, CancellationService.noop());

        assertEquals(Long.valueOf(2), result.getCount());
        // The extent spans rows 2 and 3 only: xmin 11.25 and ymin 21.5 come from row 2, xmax 12
        // and ymax 22 from row 3. Row 1 at (10, 20) fails "val > 2" and lies outside it.
        assertEquals(11.25, result.getExtent().getXmin(), 1e-9);
        assertEquals(21.5, result.getExtent().getYmin(), 1e-9);
        assertEquals(12, result.getExtent().getXmax(), 1e-9);
        assertEquals(22, result.getExtent().getYmax(), 1e-9);
    }

    @Test
    public void geometryThatDoesNotParseIsRejectedRatherThanDropped() {
        Map<String, String> parameters = where("val > 0");
        // The envelope JSON lacks its closing brace. Had it parsed, it would cover (10, 20) and
        // (11.25, 21.5), selecting 2 of the 3 rows. If it were silently ignored, "val > 0" would
        // return all 3, so the test requires INVALID_PARAMETER instead.
        parameters.put("geometry", "{\"xmin\":9,\"ymin\":19,\"xmax\":11.5,\"ymax\":21.75");
        try {
            new FeatureLayerQuery(layer, new Query(store, CONTEXT), "p", dataset).query(parameters, CancellationService.noop());
            fail("a geometry that does not parse must not leave the query unfiltered");
        } catch (InsightsException expected) {
            assertEquals(Errors.INVALID_PARAMETER.getCode(), expected.getError().getCode());
        }
    }

    @Test
    public void objectIdsSelectRowsAndRejectAnythingButNumbers() {
        FeatureLayerQuery query = new FeatureLayerQuery(layer, new Query(store, CONTEXT), "p", dataset);
        Map<String, String> parameters = where("val < 3");
        // The list has surrounding spaces and an empty item. The test expects ids 3 and 2 to be
        // picked out, and "val < 3" then leaves only id 2, named "two".
        parameters.put("objectIds", " 3, ,2 ");
        FeatureSet featureSet = (FeatureSet) query.query(parameters, CancellationService.noop());
        assertEquals(1, featureSet.getFeatures().size());
        assertEquals("two", featureSet.getFeatures().get(0).getAttributes().get("name"));

        // This value carries SQL text instead of numbers. The test expects a NumberFormatException
        // from the same query object.
        parameters.put("objectIds", "2) OR (1=1");
        try {
            query.query(parameters, CancellationService.noop());
            fail("objectIds that are not numbers must be rejected");
        } catch (NumberFormatException expected) {
            // rejected before any SQL is built
        }
    }
}
