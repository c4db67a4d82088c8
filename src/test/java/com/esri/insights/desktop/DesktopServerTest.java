/*
 * Runs end-to-end checks against one server process that all the tests share. startServer prepares
 * the user data folder and starts the process, and stopServer ends it. Most tests drive the server
 * through the DesktopServerProcess helpers get, post and send, then assert on the JSON it returns.
 * Tests that create folders, items or tables give them names made unique with a random UUID and
 * delete them again; the two database tests do this in finally blocks. The tests also share the
 * user data folder, which holds the licence timestamp, and the PostgreSQL database, which they
 * read and write directly through DesktopServerProcess.sql and text.
 */
package com.esri.insights.desktop;

import static com.esri.insights.desktop.DesktopServerProcess.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.esri.insights.api.Errors;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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

    /**
     * A bare client, used only by the session-filter test to send requests that do not go through
     * the server helpers; Redirect.NORMAL follows every redirect except HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Assigned once in startServer and read by every test; it stays null when the class is skipped
     * or the start throws, which is why stopServer checks it.
     */
    private static DesktopServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // When INSIGHTS_USERDATA is unset, the JUnit assumption failure in a @BeforeClass skips
        // every test in the class instead of failing them.
        assumeNotNull(EnvVariables.USERDATA.get());
        // createDirectories also creates missing parents and does not fail when the folder already
        // exists, so reruns reuse the same folder.
        Path userData = Files.createDirectories(Paths.get(EnvVariables.USERDATA.get()));
        // every run begins behind the licence check
        Files.deleteIfExists(userData.resolve("timestamp"));
        // basemapsAndHelpAreServed expects /help/index.html to return exactly the text written
        // here, byte for byte.
        Path help = Files.createDirectories(userData.resolve("test-help"));
        Files.writeString(help.resolve("index.html"), "<p>help</p>");
        // The process starts only after the timestamp is gone and the help page exists, so the
        // first licence request of the run sees no activation.
        server = DesktopServerProcess.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // JUnit 4 still runs @AfterClass after a failed or skipped @BeforeClass, so server may be
        // null here.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Decodes the body as UTF-8 whatever charset the response headers declare.
     */
    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /**
     * Form encoding: a space becomes '+' and reserved characters become %XX, so "title:( AND" is
     * sent as title%3A%28+AND.
     */
    private static String urlEncode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    public void sessionFilterRejectsRequestsWithoutTheSession() throws Exception {
        // Built directly on the bare client, so the request carries no X-Session header at all.
        HttpResponse<String> without = HTTP.send(HttpRequest.newBuilder(URI.create(server.base + "/sharing/rest/search")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Sends a session header with a value the server did not issue, which is the second case
        // the filter must reject.
        HttpResponse<String> wrong = HTTP.send(HttpRequest.newBuilder(URI.create(server.base + "/activate"))
                .header("X-Session", "other").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        assertEquals(403, without.statusCode());
        assertEquals(403, wrong.statusCode());
        // The same kind of request sent through server.send is expected to pass the filter; /ready
        // answers with 204 and no body.
        assertEquals(204, server.send(HttpRequest.newBuilder(URI.create(server.base + "/ready"))).statusCode());
    }

    @Test
    public void searchFiltersItemsAndAnswersAMalformedQuery() throws Exception {
        // Two quoted terms joined by AND, limited to one result with num=1; exactly one matching
        // web map is expected.
        JsonNode found = server.get("/sharing/rest/search?num=1&q=" + urlEncode("title:\"Light Gray\" AND type:\"Web Map\""));
        JsonNode none = server.get("/sharing/rest/search?q=" + urlEncode("title:\"no such title\""));
        // An unbalanced parenthesis should still produce a normal response with a results array
        // rather than an error.
        JsonNode malformed = server.get("/sharing/rest/search?q=" + urlEncode("title:( AND"));

        assertEquals(1, found.get("total").asInt());
        assertEquals("light_gray_canvas", found.get("results").get(0).get("name").asText());
        assertEquals("desktop_user", found.get("results").get(0).get("owner").asText());
        assertEquals(0, none.get("total").asInt());
        assertTrue(malformed.get("results").isArray());
    }

    @Test
    public void portalSelfServersAndBasemapGallery() throws Exception {
        JsonNode self = server.get("/sharing/rest/portals/self?f=json");
        JsonNode servers = server.get("/sharing/rest/portals/self/servers?f=json");
        // A random service name is expected to be free on a fresh run.
        JsonNode available = server.get("/sharing/rest/portals/self/isServiceNameAvailable?type=" + urlEncode("Feature Service") + "&name=" + urlEncode("fs-" + UUID.randomUUID()));
        JsonNode groups = server.get("/sharing/rest/community/groups?q=BasemapGalleryGroupQuery");
        // Takes the id of the first group that the basemap gallery query returns, then lists that
        // group's content; two items are expected in it.
        JsonNode gallery = server.get("/sharing/rest/content/groups/" + groups.get("results").get(0).get("id").asText());

        assertEquals("desktop_user", self.get("user").get("username").asText());
        assertEquals("light_gray_canvas", self.get("defaultBasemap").get("id").asText());
        assertTrue(servers.get("servers").get(0).get("url").asText().endsWith("/server/desktop"));
        assertTrue(available.get("available").asBoolean());
        assertEquals(2, gallery.get("total").asInt());
    }

    @Test
    public void itemsAnswerUnderAllThreePaths() throws Exception {
        // The folder id is read from folder.id in the response, not from the title that was sent.
        String folder = server.post(USER + "/createFolder", "title", "items-" + UUID.randomUUID()).get("folder").get("id").asText();
        String id = server.post(USER + "/" + folder + "/addItem", "type", "Insights Model", "title", "Model",
                "tags", "a,b", "text", "{\"x\":1}").get("id").asText();

        // The three calls reach the same item by three routes: the user's folder path, the shared
        // content path and the user's item path without a folder.
        server.post(USER + "/" + folder + "/items/" + id + "/update", "title", "Model 2");
        server.post("/sharing/rest/content/items/" + id + "/setContentStatus", "status", "org_authoritative");
        // The group id is derived from the item id, so no other test or run shares the group.
        server.post(USER + "/items/" + id + "/share", "groups", "g-" + id);
        // Read between share and unshare, so it must count one item; the same listing after
        // unshare must count zero.
        JsonNode shared = server.get("/sharing/rest/content/groups/g-" + id);
        server.post("/sharing/rest/content/items/" + id + "/unshare", "groups", "g-" + id);

        JsonNode item = server.get(USER + "/" + folder + "/items/" + id);
        assertEquals("Model 2", item.get("title").asText());
        assertEquals("org_authoritative", item.get("contentStatus").asText());
        assertEquals(folder, item.get("ownerFolder").asText());
        assertEquals(id, server.get(USER + "/items/" + id).get("id").asText());
        assertEquals(1, server.get("/sharing/rest/content/items/" + id + "/data").get("x").asInt());
        assertEquals(1, shared.get("total").asInt());
        assertEquals(0, server.get("/sharing/rest/content/groups/g-" + id).get("total").asInt());

        // After a delete, a GET of the item is expected to answer with a JSON success of false
        // rather than the item.
        assertTrue(server.post("/sharing/rest/content/items/" + id + "/delete").get("success").asBoolean());
        assertFalse(server.get("/sharing/rest/content/items/" + id).get("success").asBoolean());
        // Removes the now-empty folder so repeated runs do not accumulate folders.
        server.post(USER + "/" + folder + "/delete");
    }

    @Test
    public void foldersAreCreatedRenamedEmptiedAndDeleted() throws Exception {
        String folder = server.post(USER + "/createFolder", "title", "f-" + UUID.randomUUID()).get("folder").get("id").asText();
        // Created without a folder, so the moveItems call has something at the root to move into
        // the new folder.
        String moved = server.post(USER + "/addItem", "type", "Insights Theme", "title", "Theme").get("id").asText();
        String kept = server.post(USER + "/" + folder + "/addItem", "type", "Insights Theme", "title", "Theme").get("id").asText();

        server.post(USER + "/moveItems", "items", moved, "folder", folder);
        // The folder keeps its id when renamed; the listing is checked for the new title and,
        // later, for the absence of the id.
        server.post(USER + "/" + folder + "/updateFolder", "newTitle", "renamed-" + folder);
        JsonNode listed = server.get(USER);
        // One real id and one that does not exist; the results are checked by position, so the
        // test relies on them coming back in the order given: true for the real item, false for
        // "missing".
        JsonNode deleted = server.post(USER + "/" + folder + "/deleteItems", "items", moved + ",missing");
        // At this point kept is still inside the folder, which is what the assertion about kept
        // checks.
        server.post(USER + "/" + folder + "/delete");

        assertTrue(listed.get("folders").findValuesAsText("title").contains("renamed-" + folder));
        assertTrue(deleted.get("results").get(0).get("success").asBoolean());
        assertFalse(deleted.get("results").get(1).get("success").asBoolean());
        // deleting the folder deletes the items in it
        assertFalse(server.get("/sharing/rest/content/items/" + kept).get("success").asBoolean());
        assertFalse(server.get(USER).get("folders").findValuesAsText("id").contains(folder));
    }

    @Test
    public void createServiceMakesConnectionsWorkbooksAndFeatureServices() throws Exception {
        // A UUID without hyphens is 32 hex characters, so every derived name contains only
        // letters, digits and the prefix.
        String suffix = UUID.randomUUID().toString().replace("-", "");
        JsonNode rcs = server.post(USER + "/createService", "targetType", "relationalCatalogService", "createParameters",
                "{\"name\":\"pg" + suffix + "\",\"connectionProperties\":{\"relationalDatastoreType\":\"esri.postgresql\","
                        + "\"userDefinedProperties\":[{\"name\":\"username\",\"value\":\"insights\"},{\"name\":\"password\",\"value\":\"secret-pw\"}]}}");
        JsonNode workbook = server.post(USER + "/createService", "targetType", "workspaceService", "createParameters",
                "{\"name\":\"wb" + suffix + "\"}");
        JsonNode featureService = server.post(USER + "/createService", "targetType", "featureService", "createParameters",
                "{\"name\":\"fs" + suffix + "\",\"title\":\"FS\",\"workspaceName\":\"wb" + suffix + "\",\"datasetIds\":[]}");
        // An ArcGIS connection is created with no createParameters at all.
        JsonNode connection = server.post(USER + "/createService", "targetType", "arcgisConnection");

        JsonNode stored = server.get("/sharing/rest/content/items/" + rcs.get("itemId").asText() + "/data");
        String password = stored.get("userDefinedProperties").get(1).get("value").asText();
        // The stored data must hold the password encrypted with the sym-gcm| prefix rather than
        // the plain text, and SecretKeyStore must be able to decrypt it back to secret-pw.
        assertTrue(password.startsWith("sym-gcm|"));
        assertEquals("secret-pw", SecretKeyStore.decrypt(password));
        // The returned service URL uses the slash form Hosted/<name>/RelationalCatalogServer.
        assertTrue(rcs.get("serviceurl").asText().endsWith("/Hosted/pg" + suffix + "/RelationalCatalogServer"));
        assertNotNull(workspaceId("wb" + suffix));
        assertEquals("wb" + suffix, server.get("/sharing/rest/content/items/" + featureService.get("itemId").asText() + "/data")
                .get("workspaceName").asText());
        assertEquals("ArcGIS Connection", connection.get("type").asText());
        // Once the feature service exists, its name must be reported as no longer available.
        assertFalse(server.get("/sharing/rest/portals/self/isServiceNameAvailable?type=" + urlEncode("Feature Service") + "&name=fs" + suffix)
                .get("available").asBoolean());

        // Each create response is expected to carry an itemId, and deleting through that id
        // removes all four items.
        for (JsonNode created : new JsonNode[]{rcs, workbook, featureService, connection}) {
            server.post("/sharing/rest/content/items/" + created.get("itemId").asText() + "/delete");
        }
        assertNull(workspaceId("wb" + suffix));
    }

    /** The id of the named workbook in the hosted store, or null. */
    private static String workspaceId(String name) throws Exception {
        return DesktopServerProcess.text("SELECT id FROM insights.workspaces WHERE name = ?", name);
    }

    @Test
    public void basemapsAndHelpAreServed() throws Exception {
        // Fetches the same style tree both directly and under an item's info path, using "any" as
        // the item id, and expects both to be served.
        HttpResponse<byte[]> style = server.send(HttpRequest.newBuilder(URI.create(server.base + "/basemaps/gray_canvas/p12/resources/styles/light_gray.json")));
        HttpResponse<byte[]> itemStyle = server.send(HttpRequest.newBuilder(URI.create(
                server.base + "/sharing/rest/content/items/any/info/basemaps/gray_canvas/p12/resources/styles/dark_gray.json")));
        HttpResponse<byte[]> thumbnail = server.send(HttpRequest.newBuilder(URI.create(server.base + "/basemaps/gray_canvas/esriinfo/thumbnail/dark_gray.jpg")));
        HttpResponse<byte[]> help = server.send(HttpRequest.newBuilder(URI.create(server.base + "/help/index.html")));
        HttpResponse<byte[]> missing = server.send(HttpRequest.newBuilder(URI.create(server.base + "/help/missing.html")));

        // Checks only that the style parses as JSON and reports version 8.
        assertEquals(8, JsonUtils.toJsonNode(text(style)).get("version").asInt());
        assertEquals("dark_gray", JsonUtils.toJsonNode(text(itemStyle)).get("name").asText());
        assertTrue(thumbnail.body().length > 0);
        assertEquals("<p>help</p>", text(help));
        // A help file that is not on disk must produce a 404, not an empty 200.
        assertEquals(404, missing.statusCode());
    }

    @Test
    public void licenceNeedsActivationAndExpiresAfterThirtyDays() throws Exception {
        String licenses = "/sharing/rest/content/listings/any/userLicenses";
        // Relies on startServer having deleted the timestamp, so the first request is expected to
        // fail with the NOT_ACTIVATED subcode.
        JsonNode before = server.get(licenses);

        // Activation is a POST with no body; the licences endpoint is expected to answer 204
        // afterwards.
        HttpResponse<byte[]> activate = server.send(HttpRequest.newBuilder(URI.create(server.base + "/activate")).POST(HttpRequest.BodyPublishers.noBody()));
        HttpResponse<byte[]> active = server.send(HttpRequest.newBuilder(URI.create(server.base + licenses)));

        // an activation 31 days old, stored as the server stores it
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
        // The value is the epoch milliseconds minus 31 × 86,400,000 = 2,678,400,000 ms, encrypted
        // as the server writes it. The expired timestamp stays in the folder until the next run's
        // startServer deletes it.
        Files.writeString(Paths.get(EnvVariables.USERDATA.get(), "timestamp"), SecretKeyStore.encrypt(String.valueOf(old)));
        JsonNode expired = server.get(licenses);

        assertEquals(Errors.NOT_ACTIVATED.getCode(), before.get("subcode").asInt());
        assertEquals(200, activate.statusCode());
        assertEquals(204, active.statusCode());
        assertEquals(Errors.LICENSE_EXPIRED.getCode(), expired.get("subcode").asInt());
    }

    @Test
    public void serverInfoDatastoreTypesAndCacheClear() throws Exception {
        JsonNode info = server.get("/server/desktop/rest/info?f=json");
        JsonNode types = server.get("/server/desktop/admin/data/relationalDatastoreTypes?f=json");
        // Clearing the cache is a POST with no form fields and is expected to report success true.
        JsonNode cleared = server.post("/server/desktop/rest/cache/clear");

        assertTrue(info.has("currentVersion"));
        assertTrue(types.get("relationalDatastoreTypes").findValuesAsText("id").contains("esri.postgresql"));
        assertTrue(cleared.get("success").asBoolean());
    }

    /**
     * Connection properties for the local PostgreSQL database. portNumber is a JSON number while
     * the other values are strings. Both creation and the admin edit reuse this constant.
     */
    private static final String PG_PROPERTIES = "{\"relationalDatastoreType\":\"esri.postgresql\",\"userDefinedProperties\":["
            + "{\"name\":\"serverName\",\"value\":\"localhost\"},{\"name\":\"portNumber\",\"value\":5432},"
            + "{\"name\":\"databaseName\",\"value\":\"insights\"},{\"name\":\"username\",\"value\":\"insights\"},"
            + "{\"name\":\"password\",\"value\":\"insights\"}]}";

    /** A table of two points in the insights database and a database connection item to it; returns the item id. */
    private static String tableAndConnection(String table, String connection) throws Exception {
        // The table name is concatenated into the SQL, so callers pass only letters, digits and
        // underscores. The column order makes geom the fourth column, which is index 3 in catalog
        // details.
        DesktopServerProcess.sql("CREATE TABLE insights." + table + " (id integer PRIMARY KEY, name text, pop integer, geom geometry(Point, 4326))");
        // Two rows: pop 100 at (1 2) and pop 200 at (3 4). Later assertions rely on these values:
        // two sample rows, and one match for pop > 150 at x 3.
        DesktopServerProcess.sql("INSERT INTO insights." + table + " VALUES (1, 'a', 100, 'SRID=4326;POINT(1 2)'), (2, 'b', 200, 'SRID=4326;POINT(3 4)')");
        return server.post(USER + "/createService", "targetType", "relationalCatalogService", "createParameters",
                "{\"name\":\"" + connection + "\",\"connectionProperties\":" + PG_PROPERTIES + "}").get("itemId").asText();
    }

    /**
     * Catalog ids are the standard Base64 of the UTF-8 qualified name; for example "a.b" gives
     * YS5i. Columns use the table name plus ".column".
     */
    private static String catalogId(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void catalogOfAnExternalPostgresDatabase() throws Exception {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        String table = "cat_" + suffix;
        String item = tableAndConnection(table, "pg" + suffix);
        try {
            // Catalog entities are addressed with the dotted form
            // Hosted/<name>.RelationalCatalogServer, unlike the slash form in the returned
            // serviceurl.
            String rcs = "/server/desktop/rest/services/Hosted/pg" + suffix + ".RelationalCatalogServer/entities";
            String id = catalogId("insights." + table);

            assertTrue(server.get(rcs).get("tables").findValuesAsText("id").contains(id));
            assertEquals("PostgreSQL", server.get(rcs + "/metadata").get("productname").asText());
            JsonNode details = server.get(rcs + "/" + id);
            // Index 3 is the geom column, and its wkid must match the 4326 declared in the CREATE
            // TABLE.
            assertEquals(4326, details.get("columns").get(3).get("spatialReference").get("wkid").asInt());
            // The only key expected is the primary key on id.
            assertEquals(1, details.get("keys").size());
            assertEquals(2, server.get(rcs + "/" + id + "/sampleData").get("total").asInt());
            assertTrue(server.get(rcs + "/" + id + "/candidateKeyColumns").get("candidates").size() > 0);
            // Resubmits the same properties through the admin edit path and expects status
            // success.
            assertEquals("success", server.post("/server/desktop/admin/services/Hosted/pg" + suffix + ".RelationalCatalogServer/edit",
                    "service", "{\"jsonProperties\":{\"connectionProperties\":" + PG_PROPERTIES + "}}").get("status").asText());
        } finally {
            // Runs even when an assertion fails, so neither the item nor the table outlives the
            // test.
            server.post("/sharing/rest/content/items/" + item + "/delete");
            DesktopServerProcess.sql("DROP TABLE insights." + table);
        }
    }

    @Test
    public void featureServiceOverAWorkbookDataset() throws Exception {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        String table = "fs_" + suffix;
        String connection = tableAndConnection(table, "pg" + suffix);
        String workbook = server.post(USER + "/createService", "targetType", "workspaceService", "createParameters",
                "{\"name\":\"wb" + suffix + "\"}").get("itemId").asText();
        // Stays null until the feature service is created, so the finally block skips it if an
        // earlier step throws.
        String featureService = null;
        try {
            String workbookServer = "/server/desktop/rest/services/Hosted/wb" + suffix + "/WorkspaceServer";
            // A single add-data tool that writes the output dataset "d". It names the connection
            // by Hosted/pg<suffix> and names the table, geometry field and key field by their
            // catalog ids.
            String tools = "[{\"name\":\"add-data\",\"outDataset\":\"d\",\"params\":{\"data\":{\"relationalCatalogService\":\"Hosted/pg" + suffix
                    + "\",\"catalogId\":\"" + catalogId("insights." + table) + "\",\"locationDefinitions\":[{\"geoField\":\""
                    + catalogId("insights." + table + ".geom") + "\",\"keyFields\":[\"" + catalogId("insights." + table + ".id") + "\"]}]}}}]";
            // The execute response maps the output name "d" to the id of the new dataset.
            String dataset = server.post(workbookServer + "/execute", "tools", tools, "outDatasets", "[\"d\"]").get("d").asText();
            // The feature service is created only after this call returns for the dataset.
            server.awaitDataset(workbookServer, dataset);

            // The create response gives only an itemId, so the workbook's id is read from the
            // database row.
            String workspaceId = workspaceId("wb" + suffix);
            featureService = server.post(USER + "/createService", "targetType", "featureService", "createParameters",
                    "{\"name\":\"fs" + suffix + "\",\"title\":\"FS\",\"workspaceId\":\"" + workspaceId + "\",\"workspaceName\":\"wb"
                            + suffix + "\",\"datasetIds\":[\"" + dataset + "\"]}").get("itemId").asText();
            String fs = "/server/desktop/rest/services/Hosted/fs" + suffix + "/FeatureServer";

            assertEquals(1, server.get(fs).get("layers").size());
            assertEquals("esriGeometryPoint", server.get(fs + "/layers").get("layers").get(0).get("geometryType").asText());
            // The key field given in locationDefinitions is expected to become the object id
            // field.
            assertEquals("id", server.get(fs + "/0").get("objectIdField").asText());
            // Only row 2 (pop 200) passes pop > 150, so one feature at (3 4) is expected and x is
            // 3.0.
            JsonNode query = server.get(fs + "/0/query?where=" + urlEncode("pop > 150") + "&outFields=*&f=json");
            assertEquals(1, query.get("features").size());
            assertEquals(3.0, query.get("features").get(0).get("geometry").get("x").asDouble(), 0);
            // where=1%3D1 is "1=1" encoded; the protobuf answer is checked only for status 200 and
            // a non-empty body.
            HttpResponse<byte[]> pbf = server.send(HttpRequest.newBuilder(URI.create(server.base + fs + "/0/query?where=1%3D1&outFields=*&f=pbf")));
            assertEquals(200, pbf.statusCode());
            assertTrue(pbf.body().length > 0);
        } finally {
            // Deletes the items in the reverse order of their creation: feature service, workbook,
            // then connection.
            for (String item : new String[]{featureService, workbook, connection}) {
                if (item != null) {
                    server.post("/sharing/rest/content/items/" + item + "/delete");
                }
            }
            DesktopServerProcess.sql("DROP TABLE insights." + table);
        }
    }
}
