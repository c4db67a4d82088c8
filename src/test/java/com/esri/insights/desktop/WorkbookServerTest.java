/*
 * Runs end-to-end tests against one desktop server process, started once for the class and stopped
 * afterwards. The class is skipped when USERDATA is unset. Before each test, a workbook service
 * named "wb" plus a dashless UUID is created and its item id recorded. Every item id in the list
 * is deleted after the test, so tests that publish, page or copy add their items to the same list.
 * Helpers upload a file, wait until its dataset is ready and return its id. Each test then calls
 * workbook endpoints over HTTP and checks the JSON, zip or database results.
 */
package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

/**
 * Drives the workbook jobs (WorkspaceServer) of the running desktop server over HTTP: upload, query,
 * download, execute, executeSync, insert, deleteDatasets, publish, pages, copy, packages, settings and
 * the admin delete.
 */
public class WorkbookServerTest {

    /**
     * Two rows whose n values are 1.5 and 2.
     */
    private static final byte[] CSV = "name,n\na,1.5\nb,2\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Points at (0.5,0.5) with id 1 and at (1.5,0.5) with id 2.
     */
    private static final String POINTS = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"id\":1},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0.5,0.5]}},"
            + "{\"type\":\"Feature\",\"properties\":{\"id\":2},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.5,0.5]}}]}";
    /**
     * One square spanning x 1 to 2 and y 0 to 2, named "east", with its middle at (1.5,1).
     */
    private static final String AREAS = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"east\"},\"geometry\":{\"type\":\"Polygon\","
            + "\"coordinates\":[[[1,0],[2,0],[2,2],[1,2],[1,0]]]}}]}";

    private static DesktopServerProcess server;

    private final List<String> items = new ArrayList<>();
    private String name;
    private String workbook;

    @BeforeClass
    public static void startServer() throws Exception {
        assumeNotNull(EnvVariables.USERDATA.get());
        server = DesktopServerProcess.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void createWorkbook() throws Exception {
        // Removing the dashes leaves 32 hex characters, giving each test its own workbook name.
        name = "wb" + UUID.randomUUID().toString().replace("-", "");
        items.add(server.createService("workspaceService", "{\"name\":\"" + name + "\"}").get("itemId").asText());
        // The workbook's WorkspaceServer path, which all job URLs in a test are built on.
        workbook = server(name);
    }

    @After
    public void deleteItems() throws Exception {
        for (String item : items) {
            server.deleteItem(item);
        }
    }

    private static String server(String workbookName) {
        return "/server/desktop/rest/services/Hosted/" + workbookName + "/WorkspaceServer";
    }

    private String uploadCsv() throws Exception {
        // Uses the id of the first dataset in the response and blocks until the server reports it
        // ready.
        String dataset = server.upload(workbook + "/upload", "sales.csv", CSV).get("datasets").get(0).get("id").asText();
        server.awaitDataset(workbook, dataset);
        return dataset;
    }

    private String upload(String fileName, String content) throws Exception {
        String dataset = server.upload(workbook + "/upload", fileName, content.getBytes(StandardCharsets.UTF_8))
                .get("datasets").get(0).get("id").asText();
        server.awaitDataset(workbook, dataset);
        return dataset;
    }

    private static List<String> zipEntries(byte[] zip, StringBuilder firstEntry) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // The names list is empty only while the first entry is read, so only that entry's
                // text is captured.
                if (names.isEmpty() && firstEntry != null) {
                    firstEntry.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void uploadedCsvIsQueriedDownloadedAndDeleted() throws Exception {
        String dataset = uploadCsv();
        // where=1%3D1 is the URL-encoded form of 1=1, selecting every row.
        JsonNode query = server.get(workbook + "/query?dataset=" + dataset + "&where=1%3D1&outFields=*&f=json");
        HttpResponse<byte[]> download = server.send(HttpRequest.newBuilder(
                URI.create(server.base + workbook + "/dataset/" + dataset + "/download?name=sales&exportFormat=CSV")));
        StringBuilder csv = new StringBuilder();

        assertTrue(server.get(workbook).toString().contains(dataset));
        assertEquals(2, query.get("features").size());
        assertEquals(2.0, query.get("features").get(1).get("attributes").get("n").asDouble(), 0);
        // The download is a zip with a single sales.csv entry.
        assertEquals(List.of("sales.csv"), zipEntries(download.body(), csv));
        // A header plus two data rows gives 3 lines. The pattern accepts both LF and CRLF endings.
        assertEquals(3, csv.toString().trim().split("\r?\n").length);
        assertTrue(server.post(workbook + "/deleteDatasets", "datasets", "[\"" + dataset + "\"]").get("success").asBoolean());
        assertFalse(server.get(workbook).toString().contains(dataset));
    }

    @Test
    public void geoJsonWithMembersBeforeItsTypeIsUploaded() throws Exception {
        // Dropping POINTS' opening brace puts a "bbox" member before "type" at the top level.
        String dataset = upload("boxed.geojson", "{\"bbox\":[0.5,0.5,1.5,0.5]," + POINTS.substring(1));

        assertEquals(2, server.get(workbook + "/query?dataset=" + dataset + "&where=1%3D1&outFields=*&f=json").get("features").size());
    }

    @Test
    public void createdTableTakesInsertedRowsAndIsFiltered() throws Exception {
        // Creates an empty table "ins" with a string key field "name" and a double field "n".
        String tools = "[{\"name\":\"create-table\",\"outDataset\":\"t\",\"connectorId\":\"desktop-connector\",\"params\":{\"name\":\"ins\","
                + "\"entityTypes\":[{\"_id\":1,\"keyFields\":[\"name\"],\"fields\":[{\"name\":\"name\",\"alias\":\"name\",\"type\":\"esriFieldTypeString\"},"
                + "{\"name\":\"n\",\"alias\":\"n\",\"type\":\"esriFieldTypeDouble\"}]}]}}]";
        // The execute response maps each out dataset name to its id, so "t" yields the table's id.
        String table = server.post(workbook + "/execute", "tools", tools, "outDatasets", "[\"t\"]").get("t").asText();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (MessagePacker packer = MessagePack.newDefaultPacker(rows)) {
            // Two rows packed as alternating name and n values: ("x", 2.5) and ("y", 4). Only "y"
            // passes the n > 3 filter below.
            packer.packString("x").packDouble(2.5).packString("y").packDouble(4);
        }
        // the created table reads as an empty result, so the insert is tried until the table exists
        JsonNode insert = null;
        // At most 60 tries 500 ms apart, about 30 seconds. The loop stops at the first response
        // without "error". If every try fails, the last error response reaches the assertion.
        for (int i = 0; i < 60 && (insert == null || insert.has("error")); i++) {
            Thread.sleep(500);
            insert = server.json(server.send(HttpRequest.newBuilder(URI.create(server.base + workbook + "/insert?dataset=" + table))
                    .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(rows.toByteArray()))));
        }
        String filter = "[{\"name\":\"filter\",\"outDataset\":\"f\",\"params\":{\"dataset\":\"" + table
                + "\",\"filter\":{\"type\":\"expression\",\"value\":\"n > 3\"}}}]";
        // executeSync returns the filtered dataset's description, whose first entity type should
        // list the two created fields.
        JsonNode filtered = server.post(workbook + "/executeSync", "tools", filter);
        // The query is given the tool chain itself instead of a dataset id.
        JsonNode query = server.post(workbook + "/query", "tools", filter, "outFields", "*", "f", "json");

        assertEquals("ins", insert.get("name").asText());
        assertEquals(2, filtered.get("entityTypes").get(0).get("fields").size());
        assertEquals(1, query.get("features").size());
        assertEquals("y", query.get("features").get(0).get("attributes").get("name").asText());
    }

    @Test
    public void findNearestRunsOnUploadedLayersInTheHostedStore() throws Exception {
        String points = upload("points.geojson", POINTS);
        String areas = upload("areas.geojson", AREAS);
        // maxCount 1 keeps only the nearest point. The point's id and objectid are renamed to pid
        // and poid so they do not clash with the area's fields.
        String tools = "[{\"name\":\"find-nearest\",\"outDataset\":\"n\",\"params\":{\"dataset\":\"" + areas + "\",\"nearDataset\":\""
                + points + "\",\"measurementType\":\"StraightLine\",\"geometryField\":\"polygon\",\"nearGeometryField\":\"point\","
                + "\"distanceField\":\"dist\",\"lineField\":\"line\",\"searchCutoffUnits\":\"esriKilometers\",\"maxCount\":1,"
                + "\"renameFields\":[{\"field\":\"id\",\"outField\":\"pid\"},{\"field\":\"objectid\",\"outField\":\"poid\"}]}}]";
        String nearest = server.post(workbook + "/execute", "tools", tools, "outDatasets", "[\"n\"]").get("n").asText();
        server.awaitDataset(workbook, nearest);
        JsonNode row = server.post(workbook + "/query", "dataset", nearest, "where", "1=1", "outFields", "name,pid,dist", "returnGeometry", "false",
                "f", "json").get("features").get(0).get("attributes");

        // from the middle of the area (1.5 1) to point 2 (1.5 0.5): half a degree of latitude, in km
        assertEquals(2, row.get("pid").asInt());
        assertEquals(55.3, row.get("dist").asDouble(), 0.1);
    }

    @Test
    public void densityIsRefusedForWantOfASpatialAnalysisService() throws Exception {
        String points = upload("points.geojson", POINTS);
        String tools = "[{\"name\":\"calc-density\",\"outDataset\":\"d\",\"params\":{\"dataset\":\"" + points + "\",\"geometryField\":\"point\","
                + "\"field\":\"id\",\"radius\":50,\"radiusUnits\":\"esriKilometers\",\"numClasses\":2,\"outField\":\"area\"}}]";
        String dataset = server.post(workbook + "/execute", "tools", tools, "outDatasets", "[\"d\"]").get("d").asText();
        // Waits until the dataset's state carries an "error" member and returns that state.
        JsonNode density = server.pollDataset(workbook, dataset, "error");

        assertEquals(density.toString(), Errors.SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE.getCode(), density.at("/error/code").asInt());
    }

    @Test
    public void publishedLayerIsAddedAsAFeatureLayerAndFiltered() throws Exception {
        String points = upload("points.geojson", POINTS);
        // Publishing creates a separate item, which is recorded so @After deletes it.
        JsonNode published = server.post(workbook + "/dataset/" + points + "/publish", "name", "pub" + name);
        items.add(published.get("itemId").asText());
        // Two chained tools: the published service's layer 0 is added as "l", then filtered to id
        // > 1, which leaves only point 2.
        String tools = "[{\"name\":\"add-remote-layer\",\"outDataset\":\"l\",\"connectorId\":\"remote-connector\",\"params\":{\"url\":\""
                + published.get("url").asText() + "/0\"}},{\"name\":\"filter\",\"outDataset\":\"f\",\"params\":{\"dataset\":\"l\","
                + "\"filter\":{\"type\":\"attribute\",\"field\":\"id\",\"op\":\">\",\"value\":[1]}}}]";
        String filtered = server.post(workbook + "/execute", "tools", tools, "outDatasets", "[\"f\"]").get("f").asText();
        server.awaitDataset(workbook, filtered);
        JsonNode features = server.post(workbook + "/query", "dataset", filtered, "where", "1=1", "outFields", "id", "f", "json").get("features");

        assertEquals(1, features.size());
        assertEquals(2, features.get(0).get("attributes").get("id").asInt());
    }

    @Test
    public void publishedDatasetBecomesAFeatureService() throws Exception {
        String dataset = uploadCsv();
        JsonNode published = server.post(workbook + "/dataset/" + dataset + "/publish", "name", "pub" + name);
        items.add(published.get("itemId").asText());
        // Only the path is kept, so the request goes through the test server's own base address.
        String featureServer = URI.create(published.get("url").asText()).getPath();
        // Reads the backing table's name straight from the database, so its removal can be checked
        // at the end.
        String table = DesktopServerProcess.text("SELECT name FROM insights.refs WHERE dataset=? AND type='TABLE'", dataset);

        assertEquals(2, server.get(featureServer + "/0/query?where=1%3D1&outFields=*&f=json").get("features").size());
        // the table stays while the feature service uses it and goes with the feature service
        server.deleteItem(items.remove(0));
        assertEquals(2, server.get(featureServer + "/0/query?where=1%3D1&outFields=*&f=json").get("features").size());
        server.deleteItem(items.remove(0));
        // to_regclass returns null when no relation of that name exists.
        assertNull(DesktopServerProcess.text("SELECT to_regclass(?)::text", "insights.\"" + table + "\""));
    }

    @Test
    public void pagesCopiesPackagesAndSettings() throws Exception {
        String first = uploadCsv();
        String second = uploadCsv();
        // The page starts with the first dataset limited to field n.
        JsonNode page = server.post(workbook + "/createPage", "name", "page" + name, "datasets", "{\"" + first + "\":[{\"outFields\":\"n\"}]}");
        items.add(page.get("itemId").asText());
        String pageServer = URI.create(page.get("url").asText()).getPath();
        JsonNode pageDataset = server.awaitDataset(pageServer, first);
        // updatePage replaces the page's datasets: afterwards the page lists only the second one.
        server.post(workbook + "/updatePage", "itemId", page.get("itemId").asText(), "datasets", "{\"" + second + "\":[{\"outFields\":\"name\"}]}");
        server.awaitDataset(pageServer, second);
        // The copy is reached later through the name "copy" plus the workbook name.
        JsonNode copy = server.post(workbook + "/createCopy", "name", "copy" + name);
        items.add(copy.get("itemId").asText());
        String datasets = "{\"" + first + "\":[{\"outFields\":\"name,n\"}]}";
        // The sanitized entry for the first dataset is checked only by its length of 36
        // characters.
        JsonNode sanitized = server.post(workbook + "/sanitizeDatasetsForPackage", "datasets", datasets);
        // The package comes back as zip bytes, which zipEntries lists by name.
        HttpResponse<byte[]> pack = server.postBytes(workbook + "/createPackage", "item", "{\"title\":\"pk\"}", "datasets", datasets,
                "type", "workbook", "connections", "[]");

        assertEquals(2, pageDataset.get("entityTypes").get(0).get("fields").size());
        assertEquals("[\"" + second + "\"]", server.get(pageServer).get("datasets").toString());
        // the workbook keeps no order of its datasets
        assertEquals(texts(server.get(workbook).get("datasets")), texts(server.get(server("copy" + name)).get("datasets")));
        assertEquals(36, sanitized.get(first).asText().length());
        assertTrue(zipEntries(pack.body(), null).containsAll(List.of("item.json", "package.json", first + "_1.data")));
        assertTrue(server.get(workbook + "/settings").get("max_record_count").asInt() > 0);
        // Deleted through the admin path. Its item id stays in the list, so @After still deletes
        // that item.
        assertTrue(server.post("/server/desktop/rest/admin/services/Hosted/copy" + name + "/WorkspaceServer/delete").get("success").asBoolean());
        assertEquals(Errors.WORKSPACE_NOT_EXISTS.getCode(), server.get(server("copy" + name)).get("error").get("subcode").asInt());
        // deleting a page item leaves its workbook data
        assertTrue(server.post("/server/desktop/rest/admin/services/Hosted/page" + name + "/WorkspaceServer/delete").get("success").asBoolean());
    }

    /**
     * A sorted set makes the comparison ignore order, and repeated ids collapse into one.
     */
    private static Set<String> texts(JsonNode array) {
        Set<String> texts = new TreeSet<>();
        array.forEach(node -> texts.add(node.asText()));
        return texts;
    }
}
