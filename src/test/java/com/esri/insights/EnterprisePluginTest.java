package com.esri.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.ads.router.restHandlers.Service;
import com.esri.ads.router.restRouters.QueryFSRestRouter;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.example.EnterpriseHostExample;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enterprise plug-in's handlers, reached through the host stand-ins as the example joins them.
 */
public class EnterprisePluginTest {

    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String TABLE = "enterprise_test_" + SUFFIX;
    private static final String WORKSPACE = "EnterpriseTest" + SUFFIX;
    private static EnterpriseHostExample.Host host;
    private static String token;

    @BeforeClass
    public static void startHost() throws Exception {
        host = EnterpriseHostExample.Host.start();
        token = host.signIn(EnterpriseHostExample.USER);
        execute("CREATE TABLE insights." + TABLE + " (gid integer PRIMARY KEY, name text, pop integer, geom geometry(Point, 4326))");
        execute("INSERT INTO insights." + TABLE + " VALUES (?, ?, ?, ST_SetSRID(ST_MakePoint(?, ?), 4326))", 1, "Oslo", 709000, 10.75, 59.91);
        execute("INSERT INTO insights." + TABLE + " VALUES (?, ?, ?, ST_SetSRID(ST_MakePoint(?, ?), 4326))", 2, "Lima", 10092000, -77.04, -12.05);
        execute("INSERT INTO insights.datasets (id, workspace, progress, info) VALUES (?, ?, ?, ?::json)", "d" + SUFFIX, WORKSPACE, -1, "{}");
    }

    @AfterClass
    public static void stopHost() throws Exception {
        deletePortalJobs();
        execute("DROP TABLE IF EXISTS insights." + TABLE);
        execute("DELETE FROM insights.datasets WHERE workspace = ?", WORKSPACE);
        host.close();
    }

    @Test
    public void legacyFeatureServiceQueryFiltersTheTableByTheWhereClause() throws Exception {
        Service service = new Service(TABLE, "FeatureServer", host.read("config-store/relationalDatastoreTypes/esri.postgresql.json"),
                legacyConfig(), host.read("config-store/services/ExampleCatalog.RelationalCatalogServer.json"));

        JSONArray features = body(service.handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                EnterpriseHostExample.params("where", "POP > 1000000", "outFields", "NAME", "returnGeometry", "false"), null, null)).getBody())
                .getJSONArray("features");

        assertEquals(1, features.length());
        assertEquals("Lima", features.getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    }

    @Test
    public void featureServerRouterQueriesItsOwnCatalogAfterAnotherRouterIsBuilt() throws Exception {
        String types = host.read("config-store/relationalDatastoreTypes/esri.postgresql.json");
        String catalog = host.read("config-store/services/ExampleCatalog.RelationalCatalogServer.json");
        QueryFSRestRouter router = new QueryFSRestRouter(types, catalog);
        new QueryFSRestRouter(types, catalog.replace("insights_enterprise", "insights"));
        router.setServiceCongfig(legacyConfig());

        JSONArray features = new JSONObject(router.handle(TABLE + "_rc", new AGSRequest("FeatureServer", "layers/0", "query",
                EnterpriseHostExample.params("where", "POP > 1000000", "outFields", "NAME", "returnGeometry", "false"), null, null)))
                .getJSONArray("features");

        assertEquals(1, features.length());
    }

    private static String legacyConfig() {
        String layer = "{\"0\":{\"name\":\"cities\",\"maxRecordCount\":1000,\"entity\":{\"name\":\"e0\",\"catalogId\":\"insights.TABLE\"},"
                + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.gid\"},"
                + "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.name\"},"
                + "{\"name\":\"POP\",\"type\":\"esriFieldTypeInteger\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.pop\"}],"
                + "\"geometryField\":{\"name\":\"SHAPE\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.geom\"}}}";
        return new JSONObject().put("serviceName", TABLE).put("type", "FeatureServer")
                .put("jsonProperties", new JSONObject().put("layers", new JSONObject(layer.replace("TABLE", TABLE)))).toString();
    }

    @Test
    public void featureServiceOverAnUploadedWorkspaceDatasetAnswersQueryAndDescription() throws Exception {
        String workspace = WORKSPACE + "fs";
        String id = new JSONObject(host.upload("Hosted/" + workspace, token, "towns.csv", "NAME,POP\nAsker,1\nBodo,2000\n").body())
                .getJSONArray("datasets").getJSONObject(0).getString("id");
        try {
            host.dataset("Hosted/" + workspace, token, id);
            String config = new JSONObject().put("jsonProperties", new JSONObject().put("workspaceId", workspace).put("datasetId", id)).toString();
            Service service = new Service(workspace, "FeatureServer", host.read("config-store/relationalDatastoreTypes/esri.postgresql.json"), config, null);

            JSONArray features = body(service.handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                    EnterpriseHostExample.params("where", "pop > 100", "outFields", "name"), null, null)).getBody()).getJSONArray("features");
            JSONObject description = body(service.handleRequest(new AGSRequest("FeatureServer", "", "", null, null, null)).getBody());

            assertEquals(features.toString(), 1, features.length());
            assertEquals("Bodo", features.getJSONObject(0).getJSONObject("attributes").getString("name"));
            assertEquals("towns", description.getJSONObject("contents").getJSONArray("tables").getJSONObject(0).getString("name"));
        } finally {
            host.deleteDatasets("Hosted/" + workspace, token, List.of(id));
        }
    }

    @Test
    public void multipartInsertFillsATableMadeByCreateTable() throws Exception {
        String service = "Hosted/" + WORKSPACE + "ins";
        String table = host.createTable(service, token, "ins");
        try {
            HttpResponse<String> insert = host.insert(service, token, table, "x", 2.5, "y", 4.0);
            JSONArray features = new JSONObject(host.get("/rest/services/" + service + "/WorkspaceServer/query?dataset=" + table
                    + "&where=n%3E3&outFields=name&returnGeometry=false&f=json", token).body()).getJSONArray("features");

            assertEquals(insert.body(), "ins", new JSONObject(insert.body()).getString("name"));
            assertEquals(features.toString(), 1, features.length());
            assertEquals("y", features.getJSONObject(0).getJSONObject("attributes").getString("name"));
        } finally {
            host.deleteDatasets(service, token, List.of(table));
        }
    }

    @Test
    public void relationalCatalogListsTheTablesOfTheDatabase() throws Exception {
        JSONArray tables = body(host.service("ExampleCatalog", "RelationalCatalogServer", null)
                .handleRequest(new AGSRequest("RelationalCatalogServer", "entities", "", null, null, null)).getBody())
                .getJSONArray("tables");

        boolean listed = false;
        for (int i = 0; i < tables.length(); i++) {
            listed |= TABLE.equals(tables.getJSONObject(i).getString("name"));
        }
        assertTrue(tables.toString(), listed);
    }

    @Test
    public void workspaceInfoListsTheDatasetsOfTheWorkspace() throws Exception {
        HttpResponse<String> response = host.get("/rest/services/Hosted/" + WORKSPACE + "/WorkspaceServer", token);

        assertEquals(response.body(), 200, response.statusCode());
        assertEquals("[\"d" + SUFFIX + "\"]", new JSONObject(response.body()).getJSONArray("datasets").toString());
    }

    @Test
    public void anonymousWorkspaceExecuteIsRefused() throws Exception {
        HttpResponse<String> response = host.post("/rest/services/Hosted/" + WORKSPACE + "/WorkspaceServer/execute", null);

        assertEquals(response.body(), 499, response.statusCode());
    }

    @Test
    public void appSelfNamesTheRelationalDatastoreConnector() throws Exception {
        HttpResponse<String> response = host.get("/insights/self", token);

        assertEquals(response.body(), 200, response.statusCode());
        JSONObject self = new JSONObject(response.body());
        assertEquals("arcgis-relational-datastore", self.getString("defaultConnector"));
        assertEquals("[\"CSV\",\"XLSX\",\"ZIP\",\"GEOJSON\",\"JSON\"]",
                self.getJSONObject("capabilities").getJSONObject("upload").getJSONArray("formats").toString());
    }

    // The jobs that go through the site's portal and hosting server. They share the points
    // uploaded into one workbook and one hosted layer published from them.

    private static final String POINTS = WORKSPACE + "pts";
    private static final List<String> WORKBOOKS = new ArrayList<>(List.of(POINTS));
    private static final List<String> ITEMS = new ArrayList<>();
    private static String places;
    private static JSONObject published;

    @Test
    public void createCopyCopiesEveryDatasetOfTheWorkbook() throws Exception {
        String copy = workbook("copy");
        places();

        host.post(workspace(POINTS) + "/createCopy", token, "name", copy);

        assertEquals(datasets(POINTS), datasets(copy));
    }

    @Test
    public void createPageHoldsTheChosenDatasets() throws Exception {
        String page = workbook("page");

        host.post(workspace(POINTS) + "/createPage", token, "name", page, "datasets", "[\"" + places() + "\"]", "useLiveData", "true");

        assertEquals(Set.of(places()), datasets(page));
    }

    @Test
    public void updatePageReplacesTheDatasetsOfThePage() throws Exception {
        String page = workbook("upd");
        String itemId = new JSONObject(host.post(workspace(POINTS) + "/createPage", token, "name", page, "datasets", "[\"" + places() + "\"]",
                "useLiveData", "true").body()).getString("itemId");
        String towns = host.uploadedDataset("Hosted/" + POINTS, token, "towns.csv", "NAME,POP\nEvora,56000\n");

        host.post(workspace(POINTS) + "/updatePage", token, "itemId", itemId, "datasets", "[\"" + towns + "\"]", "useLiveData", "true");

        assertEquals(Set.of(towns), datasets(page));
    }

    @Test
    public void runTaskRefreshesThePageAndWritesTheRunsFinalStatusToThePortal() throws Exception {
        String itemId = new JSONObject(host.post(workspace(POINTS) + "/createPage", token, "name", workbook("task"), "datasets",
                "[\"" + places() + "\"]", "useLiveData", "true").body()).getString("itemId");

        host.runTask(token, "refreshPage", itemId, "t" + SUFFIX, "r" + SUFFIX);
        HttpResponse<String> otherType = host.runTask(token, "refreshMap", itemId, "t" + SUFFIX, "o" + SUFFIX);

        Map<String, Object> run = host.taskRun(token, "t" + SUFFIX, "r" + SUFFIX);
        assertEquals(String.valueOf(run), "succeeded", run.get("status"));
        assertEquals("{\"success\":true}", run.get("result").toString());
        assertEquals(otherType.body(), 111006, new JSONObject(otherType.body()).getJSONObject("error").getInt("subcode"));
    }

    @Test
    public void publishOfAnUploadedDatasetFillsAHostedLayerInTheDataStore() throws Exception {
        List<List<Object>> rows = host.hostedRows(published().getString("url"));

        assertEquals(List.of(List.of("Porto", 232000), List.of("Braga", 193000), List.of("Faro", 64000)),
                rows.stream().map(r -> r.subList(1, 3)).collect(Collectors.toList()));
    }

    @Test
    public void canQueryAnswersTrueForAHostedLayer() throws Exception {
        HttpResponse<String> response = host.post("/insights/canQuery", token, "url", published().getString("url") + "/0");

        assertTrue(response.body(), new JSONObject(response.body()).getBoolean("canQuery"));
    }

    @Test
    public void queryOverAPortalLayerFiltersItsRows() throws Exception {
        HttpResponse<String> response = host.post("/insights/query", token, "tools", addFeatureLayer(), "where", "pop > 200000",
                "outFields", "name", "returnGeometry", "false", "f", "json");

        assertEquals(response.body(), "[{\"attributes\":{\"name\":\"Porto\"}}]", new JSONObject(response.body()).getJSONArray("features").toString());
    }

    @Test
    public void datasetAndExecuteSyncDescribeAPortalLayer() throws Exception {
        JSONObject dataset = new JSONObject(host.post("/insights/dataset", token, "tools", addFeatureLayer()).body());
        JSONObject executed = new JSONObject(host.post("/insights/executeSync", token, "tools", addFeatureLayer()).body());

        for (JSONObject result : List.of(dataset, executed)) {
            assertEquals(result.toString(), "live", result.getString("state"));
            assertEquals("shape", result.getJSONArray("entityTypes").getJSONObject(0).getJSONArray("fields").getJSONObject(3).getString("name"));
        }
    }

    private static String addFeatureLayer() throws Exception {
        return "[{\"name\":\"add-feature-layer\",\"outDataset\":\"l\",\"params\":{\"url\":\"" + published().getString("url") + "/0\"}}]";
    }

    @Test
    public void downloadWritesTheRowsOfTheHostedLayer() throws Exception {
        byte[] zip = host.download("/insights/download", token, "itemId", published().getString("itemId"), "layers", "[{\"id\":0}]",
                "exportFormat", "CSV", "name", "places");

        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertTrue(in.getNextEntry().getName().endsWith(".csv"));
            String csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("\"Porto\",\"232000\",\"-8.61\",\"41.15\"") && csv.contains("\"Faro\",\"64000\""));
        }
    }

    @Test
    public void uploadToAServiceUrlFillsTheHostedService() throws Exception {
        JSONObject service = host.createService(token, "featureService", WORKSPACE + "rivers");
        ITEMS.add(service.getString("serviceItemId"));

        HttpResponse<String> response = host.multipart("/insights/upload?serviceUrl=" + URLEncoder.encode(service.getString("encodedServiceURL"),
                StandardCharsets.UTF_8), token, "file", "rivers.csv", "NAME,KM\nDouro,897\nTejo,1007\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(response.body(), 200, response.statusCode());
        assertEquals(List.of(List.of(1, "Douro", 897), List.of(2, "Tejo", 1007)), host.hostedRows(service.getString("encodedServiceURL")));
    }

    @Test
    public void importPackageFillsTheWorkbookOfTheItem() throws Exception {
        String source = workbook("src");
        String target = workbook("imp");
        String towns = host.uploadedDataset("Hosted/" + source, token, "towns.csv", "NAME,POP\nEvora,56000\nBeja,35000\n");
        byte[] pack = host.download(workspace(source) + "/createPackage", token, "item", "{\"title\":\"pk\",\"type\":\"Insights Workbook\"}",
                "datasets", "{\"" + towns + "\":[{\"outFields\":\"name,pop\"}]}", "type", "workbook", "connections", "[]");
        String itemId = host.createService(token, "workspaceService", target).getString("serviceItemId");

        host.multipart("/insights/importPackage?itemId=" + itemId, token, "file", "pk.insightswbk", pack);

        host.dataset("Hosted/" + target, token, towns);
        JSONArray features = new JSONObject(host.get(workspace(target) + "/query?dataset=" + towns + "&where=pop%3E40000&outFields=name&f=json", token).body())
                .getJSONArray("features");
        assertEquals("[{\"attributes\":{\"name\":\"Evora\"}}]", features.toString());
    }

    @Test
    public void densityOfUploadedPointsKeepsTheUpperClass() throws Exception {
        String workbook = workbook("dens");
        // 50 km kernels far apart: the peak of each point is pop * 3 / (pi * 50^2) a km2, so with two
        // classes only the cells of the second point reach the upper class
        String points = host.uploadedDataset("Hosted/" + workbook, token, "pair.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"pop\":10},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0.5,0.5]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"pop\":20},\"geometry\":{\"type\":\"Point\",\"coordinates\":[5.5,5.5]}}]}");

        String areas = host.executed("Hosted/" + workbook, token, "{\"name\":\"calc-density\",\"outDataset\":\"d\",\"params\":{\"dataset\":\"" + points
                + "\",\"geometryField\":\"" + EnterpriseHostExample.GEOMETRY + "\",\"field\":\"pop\",\"radius\":50,\"radiusUnits\":\"esriKilometers\","
                + "\"areaUnits\":\"SquareKilometers\",\"classificationType\":\"EqualInterval\",\"numClasses\":2,\"outField\":\"area\"}}");

        JSONArray features = new JSONObject(host.get(workspace(workbook) + "/query?dataset=" + areas + "&outFields=class,value_max&f=json", token).body())
                .getJSONArray("features");
        assertEquals(features.toString(), 1, features.length());
        org.json.JSONObject upper = features.getJSONObject(0).getJSONObject("attributes");
        assertEquals(2, upper.getInt("class"));
        assertEquals(20 * 3 / (Math.PI * 2500), upper.getDouble("value_max"), 20 * 3 / (Math.PI * 2500) * 0.02);
    }

    @Test
    public void publishOfACatalogDatasetServesItsRowsThroughTheFeatureServer() throws Exception {
        String workbook = workbook("cat");
        String cities = host.executed("Hosted/" + workbook, token, "{\"name\":\"add-data\",\"outDataset\":\"c\",\"params\":{\"data\":"
                + "{\"relationalCatalogService\":\"ExampleCatalog\",\"catalogId\":\"" + CatalogId.createTable("insights", TABLE).getId()
                + "\",\"locationDefinitions\":[{\"geoField\":\"" + CatalogId.createColumn("insights", TABLE, "geom").getId()
                + "\",\"keyFields\":[\"" + CatalogId.createColumn("insights", TABLE, "gid").getId() + "\"]}]}}}");

        JSONObject layer = new JSONObject(host.post(workspace(workbook) + "/dataset/" + cities + "/publish", token, "name", "cities").body());
        ITEMS.add(layer.getString("itemId"));

        String name = layer.getString("url").replaceAll(".*/Hosted/(.*)/FeatureServer$", "$1");
        JSONArray features = body(host.service("Hosted/" + name, "FeatureServer", null).handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                EnterpriseHostExample.params("where", "pop > 1000000", "outFields", "name", "returnGeometry", "false"), null, null)).getBody())
                .getJSONArray("features");
        assertEquals("[{\"attributes\":{\"name\":\"Lima\"}}]", features.toString());
    }

    private static synchronized String places() throws Exception {
        if (places == null) {
            places = host.uploadedDataset("Hosted/" + POINTS, token, "places.geojson", EnterpriseHostExample.PLACES);
        }
        return places;
    }

    private static synchronized JSONObject published() throws Exception {
        if (published == null) {
            published = new JSONObject(host.post(workspace(POINTS) + "/dataset/" + places() + "/publish", token, "name", "places").body());
            ITEMS.add(published.getString("itemId"));
        }
        return published;
    }

    private static String workbook(String name) {
        WORKBOOKS.add(WORKSPACE + name);
        return WORKSPACE + name;
    }

    private static String workspace(String workbook) {
        return "/rest/services/Hosted/" + workbook + "/WorkspaceServer";
    }

    private static Set<String> datasets(String workbook) throws Exception {
        return Set.copyOf(host.datasets("Hosted/" + workbook, token));
    }

    private static void deletePortalJobs() throws Exception {
        for (String workbook : WORKBOOKS) {
            host.deleteDatasets("Hosted/" + workbook, token, host.datasets("Hosted/" + workbook, token));
        }
        for (String item : ITEMS) {
            host.deleteItem(token, item);
        }
    }

    private static JSONObject body(byte[] body) {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = host.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
