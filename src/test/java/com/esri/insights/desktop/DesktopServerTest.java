package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.esri.insights.api.Errors;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the desktop server (JettyServer.main) in its own process on a free port, with the same
 * INSIGHTS_USERDATA as this test, and drives its portal, item store, licence, basemap and help
 * jobs, server info, database catalogs and feature services over HTTP. Needs PostgreSQL with
 * PostGIS on localhost:5432 (database, user and password insights).
 */
public class DesktopServerTest {

    private static final String SESSION = UUID.randomUUID().toString();
    private static final String USER = "/sharing/rest/content/users/desktop_user";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private static Process server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        assumeNotNull(EnvVariables.USERDATA.get());
        Path userData = Files.createDirectories(Paths.get(EnvVariables.USERDATA.get()));
        // every run begins behind the licence check
        Files.deleteIfExists(userData.resolve("timestamp"));
        Path help = Files.createDirectories(userData.resolve("test-help"));
        Files.writeString(help.resolve("index.html"), "<p>help</p>");
        String basemaps = new File(DesktopServerTest.class.getResource("/basemaps/gray_canvas.zip").toURI()).getParent();

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JettyServer.class.getName()).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        env.put("INSIGHTS_SERVICE_PORT", String.valueOf(port));
        env.put("INSIGHTS_USERDATA", userData.toString());
        env.put("INSIGHTS_SESSION", SESSION);
        env.put("INSIGHTS_SERVICE_EXTERNAL", "1");
        env.put("INSIGHTS_PG_PORT", "5432");
        env.put("INSIGHTS_PG_PASSWORD", "insights");
        env.put("INSIGHTS_BASEMAPS", basemaps);
        env.put("INSIGHTS_HELP", help.toString());
        env.put("INSIGHTS_LOGS", Files.createDirectories(userData.resolve("test-logs")).toString());
        server = builder.start();

        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    if (line.contains("INSIGHTS_READY")) {
                        ready.countDown();
                    }
                }
            } catch (Exception e) {
                // the server has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        assertTrue("server did not print INSIGHTS_READY", ready.await(120, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.header("X-Session", SESSION).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + path)));
        assertEquals(response.body(), 200, response.statusCode());
        return JsonUtils.toJsonNode(response.body());
    }

    private static JsonNode post(String path, String... form) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < form.length; i += 2) {
            fields.put(form[i], form[i + 1]);
        }
        String body = fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(response.body(), 200, response.statusCode());
        return JsonUtils.toJsonNode(response.body());
    }

    private static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    public void sessionFilterRejectsRequestsWithoutTheSession() throws Exception {
        HttpResponse<String> without = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/sharing/rest/search")).build(),
                HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> wrong = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/activate"))
                .header("X-Session", "other").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        assertEquals(403, without.statusCode());
        assertEquals(403, wrong.statusCode());
        assertEquals(204, send(HttpRequest.newBuilder(URI.create(base + "/ready"))).statusCode());
    }

    @Test
    public void searchFiltersItemsAndAnswersAMalformedQuery() throws Exception {
        JsonNode found = get("/sharing/rest/search?num=1&q=" + q("title:\"Light Gray\" AND type:\"Web Map\""));
        JsonNode none = get("/sharing/rest/search?q=" + q("title:\"no such title\""));
        JsonNode malformed = get("/sharing/rest/search?q=" + q("title:( AND"));

        assertEquals(1, found.get("total").asInt());
        assertEquals("light_gray_canvas", found.get("results").get(0).get("name").asText());
        assertEquals("desktop_user", found.get("results").get(0).get("owner").asText());
        assertEquals(0, none.get("total").asInt());
        assertTrue(malformed.get("results").isArray());
    }

    @Test
    public void portalSelfServersAndBasemapGallery() throws Exception {
        JsonNode self = get("/sharing/rest/portals/self?f=json");
        JsonNode servers = get("/sharing/rest/portals/self/servers?f=json");
        JsonNode available = get("/sharing/rest/portals/self/isServiceNameAvailable?type=" + q("Feature Service") + "&name=" + q("fs-" + UUID.randomUUID()));
        JsonNode groups = get("/sharing/rest/community/groups?q=BasemapGalleryGroupQuery");
        JsonNode gallery = get("/sharing/rest/content/groups/" + groups.get("results").get(0).get("id").asText());

        assertEquals("desktop_user", self.get("user").get("username").asText());
        assertEquals("light_gray_canvas", self.get("defaultBasemap").get("id").asText());
        assertTrue(servers.get("servers").get(0).get("url").asText().endsWith("/server/desktop"));
        assertTrue(available.get("available").asBoolean());
        assertEquals(2, gallery.get("total").asInt());
    }

    @Test
    public void itemsAnswerUnderAllThreePaths() throws Exception {
        String folder = post(USER + "/createFolder", "title", "items-" + UUID.randomUUID()).get("folder").get("id").asText();
        String id = post(USER + "/" + folder + "/addItem", "type", "Insights Model", "title", "Model",
                "tags", "a,b", "text", "{\"x\":1}").get("id").asText();

        post(USER + "/" + folder + "/items/" + id + "/update", "title", "Model 2");
        post("/sharing/rest/content/items/" + id + "/setContentStatus", "status", "org_authoritative");
        post(USER + "/items/" + id + "/share", "groups", "g-" + id);
        JsonNode shared = get("/sharing/rest/content/groups/g-" + id);
        post("/sharing/rest/content/items/" + id + "/unshare", "groups", "g-" + id);

        JsonNode item = get(USER + "/" + folder + "/items/" + id);
        assertEquals("Model 2", item.get("title").asText());
        assertEquals("org_authoritative", item.get("contentStatus").asText());
        assertEquals(folder, item.get("ownerFolder").asText());
        assertEquals(id, get(USER + "/items/" + id).get("id").asText());
        assertEquals(1, get("/sharing/rest/content/items/" + id + "/data").get("x").asInt());
        assertEquals(1, shared.get("total").asInt());
        assertEquals(0, get("/sharing/rest/content/groups/g-" + id).get("total").asInt());

        assertTrue(post("/sharing/rest/content/items/" + id + "/delete").get("success").asBoolean());
        assertFalse(get("/sharing/rest/content/items/" + id).get("success").asBoolean());
        post(USER + "/" + folder + "/delete");
    }

    @Test
    public void foldersAreCreatedRenamedEmptiedAndDeleted() throws Exception {
        String folder = post(USER + "/createFolder", "title", "f-" + UUID.randomUUID()).get("folder").get("id").asText();
        String moved = post(USER + "/addItem", "type", "Insights Theme", "title", "Theme").get("id").asText();
        String kept = post(USER + "/" + folder + "/addItem", "type", "Insights Theme", "title", "Theme").get("id").asText();

        post(USER + "/moveItems", "items", moved, "folder", folder);
        post(USER + "/" + folder + "/updateFolder", "newTitle", "renamed-" + folder);
        JsonNode listed = get(USER);
        JsonNode deleted = post(USER + "/" + folder + "/deleteItems", "items", moved + ",missing");
        post(USER + "/" + folder + "/delete");

        assertTrue(listed.get("folders").findValuesAsText("title").contains("renamed-" + folder));
        assertTrue(deleted.get("results").get(0).get("success").asBoolean());
        assertFalse(deleted.get("results").get(1).get("success").asBoolean());
        // deleting the folder deletes the items in it
        assertFalse(get("/sharing/rest/content/items/" + kept).get("success").asBoolean());
        assertFalse(get(USER).get("folders").findValuesAsText("id").contains(folder));
    }

    @Test
    public void createServiceMakesConnectionsWorkbooksAndFeatureServices() throws Exception {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        JsonNode rcs = post(USER + "/createService", "targetType", "relationalCatalogService", "createParameters",
                "{\"name\":\"pg" + suffix + "\",\"connectionProperties\":{\"relationalDatastoreType\":\"esri.postgresql\","
                        + "\"userDefinedProperties\":[{\"name\":\"username\",\"value\":\"insights\"},{\"name\":\"password\",\"value\":\"secret-pw\"}]}}");
        JsonNode workbook = post(USER + "/createService", "targetType", "workspaceService", "createParameters",
                "{\"name\":\"wb" + suffix + "\"}");
        JsonNode featureService = post(USER + "/createService", "targetType", "featureService", "createParameters",
                "{\"name\":\"fs" + suffix + "\",\"title\":\"FS\",\"workspaceName\":\"wb" + suffix + "\",\"datasetIds\":[]}");
        JsonNode connection = post(USER + "/createService", "targetType", "arcgisConnection");

        JsonNode stored = get("/sharing/rest/content/items/" + rcs.get("itemId").asText() + "/data");
        String password = stored.get("userDefinedProperties").get(1).get("value").asText();
        assertTrue(password.startsWith("sym-gcm|"));
        assertEquals("secret-pw", SecretKeyStore.decrypt(password));
        assertTrue(rcs.get("serviceurl").asText().endsWith("/Hosted/pg" + suffix + "/RelationalCatalogServer"));
        assertNotNull(workspaceId("wb" + suffix));
        assertEquals("wb" + suffix, get("/sharing/rest/content/items/" + featureService.get("itemId").asText() + "/data")
                .get("workspaceName").asText());
        assertEquals("ArcGIS Connection", connection.get("type").asText());
        assertFalse(get("/sharing/rest/portals/self/isServiceNameAvailable?type=" + q("Feature Service") + "&name=fs" + suffix)
                .get("available").asBoolean());

        for (JsonNode created : new JsonNode[]{rcs, workbook, featureService, connection}) {
            post("/sharing/rest/content/items/" + created.get("itemId").asText() + "/delete");
        }
        assertNull(workspaceId("wb" + suffix));
    }

    /** The id of the named workbook in the hosted store, or null. */
    private static String workspaceId(String name) throws Exception {
        try (Connection connection = db();
             PreparedStatement statement = connection.prepareStatement("SELECT id FROM insights.workspaces WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    @Test
    public void basemapsAndHelpAreServed() throws Exception {
        HttpResponse<String> style = send(HttpRequest.newBuilder(URI.create(base + "/basemaps/gray_canvas/p12/resources/styles/light_gray.json")));
        HttpResponse<String> itemStyle = send(HttpRequest.newBuilder(URI.create(
                base + "/sharing/rest/content/items/any/info/basemaps/gray_canvas/p12/resources/styles/dark_gray.json")));
        HttpResponse<String> help = send(HttpRequest.newBuilder(URI.create(base + "/help/index.html")));
        HttpResponse<String> missing = send(HttpRequest.newBuilder(URI.create(base + "/help/missing.html")));

        assertEquals(8, JsonUtils.toJsonNode(style.body()).get("version").asInt());
        assertEquals("dark_gray", JsonUtils.toJsonNode(itemStyle.body()).get("name").asText());
        assertEquals("<p>help</p>", help.body());
        assertEquals(404, missing.statusCode());
    }

    @Test
    public void licenceNeedsActivationAndExpiresAfterThirtyDays() throws Exception {
        String licenses = "/sharing/rest/content/listings/any/userLicenses";
        JsonNode before = get(licenses);

        HttpResponse<String> activate = send(HttpRequest.newBuilder(URI.create(base + "/activate")).POST(HttpRequest.BodyPublishers.noBody()));
        HttpResponse<String> active = send(HttpRequest.newBuilder(URI.create(base + licenses)));

        // an activation 31 days old, stored as the server stores it
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        Files.writeString(Paths.get(EnvVariables.USERDATA.get(), "timestamp"), SecretKeyStore.encrypt(String.valueOf(old)));
        JsonNode expired = get(licenses);

        assertEquals(Errors.NOT_ACTIVATED.getCode(), before.get("subcode").asInt());
        assertEquals(200, activate.statusCode());
        assertEquals(204, active.statusCode());
        assertEquals(Errors.LICENSE_EXPIRED.getCode(), expired.get("subcode").asInt());
    }

    @Test
    public void serverInfoDatastoreTypesAndCacheClear() throws Exception {
        JsonNode info = get("/server/desktop/rest/info?f=json");
        JsonNode types = get("/server/desktop/admin/data/relationalDatastoreTypes?f=json");
        JsonNode cleared = post("/server/desktop/rest/cache/clear");

        assertTrue(info.has("currentVersion"));
        assertTrue(types.get("relationalDatastoreTypes").findValuesAsText("id").contains("esri.postgresql"));
        assertTrue(cleared.get("success").asBoolean());
    }

    private static final String PG_PROPERTIES = "{\"relationalDatastoreType\":\"esri.postgresql\",\"userDefinedProperties\":["
            + "{\"name\":\"serverName\",\"value\":\"localhost\"},{\"name\":\"portNumber\",\"value\":5432},"
            + "{\"name\":\"databaseName\",\"value\":\"insights\"},{\"name\":\"username\",\"value\":\"insights\"},"
            + "{\"name\":\"password\",\"value\":\"insights\"}]}";

    private static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/insights", "insights", "insights");
    }

    private static void sql(String statement) throws Exception {
        try (Connection connection = db();
             Statement st = connection.createStatement()) {
            st.execute(statement);
        }
    }

    /** A table of two points in the insights database and a database connection item to it; returns the item id. */
    private static String tableAndConnection(String table, String connection) throws Exception {
        sql("CREATE TABLE insights." + table + " (id integer PRIMARY KEY, name text, pop integer, geom geometry(Point, 4326))");
        sql("INSERT INTO insights." + table + " VALUES (1, 'a', 100, 'SRID=4326;POINT(1 2)'), (2, 'b', 200, 'SRID=4326;POINT(3 4)')");
        return post(USER + "/createService", "targetType", "relationalCatalogService", "createParameters",
                "{\"name\":\"" + connection + "\",\"connectionProperties\":" + PG_PROPERTIES + "}").get("itemId").asText();
    }

    private static String catalogId(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void catalogOfAnExternalPostgresDatabase() throws Exception {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        String table = "cat_" + suffix;
        String item = tableAndConnection(table, "pg" + suffix);
        try {
            String rcs = "/server/desktop/rest/services/Hosted/pg" + suffix + ".RelationalCatalogServer/entities";
            String id = catalogId("insights." + table);

            assertTrue(get(rcs).get("tables").findValuesAsText("id").contains(id));
            assertEquals("PostgreSQL", get(rcs + "/metadata").get("productname").asText());
            JsonNode details = get(rcs + "/" + id);
            assertEquals(4326, details.get("columns").get(3).get("spatialReference").get("wkid").asInt());
            assertEquals(1, details.get("keys").size());
            assertEquals(2, get(rcs + "/" + id + "/sampleData").get("total").asInt());
            assertTrue(get(rcs + "/" + id + "/candidateKeyColumns").get("candidates").size() > 0);
            assertEquals("success", post("/server/desktop/admin/services/Hosted/pg" + suffix + ".RelationalCatalogServer/edit",
                    "service", "{\"jsonProperties\":{\"connectionProperties\":" + PG_PROPERTIES + "}}").get("status").asText());
        } finally {
            post("/sharing/rest/content/items/" + item + "/delete");
            sql("DROP TABLE insights." + table);
        }
    }

    @Test
    public void featureServiceOverAWorkbookDataset() throws Exception {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        String table = "fs_" + suffix;
        String connection = tableAndConnection(table, "pg" + suffix);
        String workbook = post(USER + "/createService", "targetType", "workspaceService", "createParameters",
                "{\"name\":\"wb" + suffix + "\"}").get("itemId").asText();
        String featureService = null;
        try {
            String server = "/server/desktop/rest/services/Hosted/wb" + suffix + "/WorkspaceServer";
            String tools = "[{\"name\":\"add-data\",\"outDataset\":\"d\",\"params\":{\"data\":{\"relationalCatalogService\":\"Hosted/pg" + suffix
                    + "\",\"catalogId\":\"" + catalogId("insights." + table) + "\",\"locationDefinitions\":[{\"geoField\":\""
                    + catalogId("insights." + table + ".geom") + "\",\"keyFields\":[\"" + catalogId("insights." + table + ".id") + "\"]}]}}}]";
            String dataset = post(server + "/execute", "tools", tools, "outDatasets", "[\"d\"]").get("d").asText();
            JsonNode result = get(server + "/dataset/" + dataset);
            for (int i = 0; i < 60 && !result.has("entityTypes"); i++) {
                Thread.sleep(500);
                result = get(server + "/dataset/" + dataset);
            }
            assertTrue(result.toString(), result.has("entityTypes"));

            String workspaceId = workspaceId("wb" + suffix);
            featureService = post(USER + "/createService", "targetType", "featureService", "createParameters",
                    "{\"name\":\"fs" + suffix + "\",\"title\":\"FS\",\"workspaceId\":\"" + workspaceId + "\",\"workspaceName\":\"wb"
                            + suffix + "\",\"datasetIds\":[\"" + dataset + "\"]}").get("itemId").asText();
            String fs = "/server/desktop/rest/services/Hosted/fs" + suffix + "/FeatureServer";

            assertEquals(1, get(fs).get("layers").size());
            assertEquals("esriGeometryPoint", get(fs + "/layers").get("layers").get(0).get("geometryType").asText());
            assertEquals("id", get(fs + "/0").get("objectIdField").asText());
            JsonNode query = get(fs + "/0/query?where=" + q("pop > 150") + "&outFields=*&f=json");
            assertEquals(1, query.get("features").size());
            assertEquals(3.0, query.get("features").get(0).get("geometry").get("x").asDouble(), 0);
            HttpResponse<byte[]> pbf = HTTP.send(HttpRequest.newBuilder(URI.create(base + fs + "/0/query?where=1%3D1&outFields=*&f=pbf"))
                    .header("X-Session", SESSION).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, pbf.statusCode());
            assertTrue(pbf.body().length > 0);
        } finally {
            for (String item : new String[]{featureService, workbook, connection}) {
                if (item != null) {
                    post("/sharing/rest/content/items/" + item + "/delete");
                }
            }
            sql("DROP TABLE insights." + table);
        }
    }
}
