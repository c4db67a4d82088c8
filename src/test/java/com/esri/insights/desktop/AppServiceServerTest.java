/*
 * Starts one desktop server process for the whole class and drives it over HTTP through
 * DesktopServerProcess. The tests cover uploads, downloads, packages, custom datastore types and
 * connection helpers. Names carry a per-instance random suffix or a fresh UUID so runs don't
 * collide. Every item made through created is recorded and deleted after its test. Tables written
 * straight into the insights schema of a local PostgreSQL database through
 * DesktopServerProcess.sql are dropped in finally blocks. The whole class is skipped when the
 * USERDATA variable is unset.
 */
package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the app service (/rest/insights) of the running desktop server over HTTP: file upload
 * published into a feature service, feature-service download, packages, database types and the
 * database connection helpers.
 */
public class AppServiceServerTest {

    /**
     * Base path of the app-service endpoints under test.
     */
    private static final String INSIGHTS = "/server/desktop/rest/insights";
    /**
     * PostgreSQL connection properties as a JSON array, with %d filled by the port. The same text
     * creates a connection on 5432 and later edits it to 6543.
     */
    private static final String PG = "[{\"name\":\"serverName\",\"value\":\"localhost\"},{\"name\":\"portNumber\",\"value\":%d},"
            + "{\"name\":\"databaseName\",\"value\":\"insights\"},{\"name\":\"username\",\"value\":\"insights\"},{\"name\":\"password\",\"value\":\"insights\"}]";

    /**
     * Static, so one server process serves every test. It stays null when the class is skipped
     * before start.
     */
    private static DesktopServerProcess server;

    /**
     * Item ids created during the current test, deleted by deleteItems. JUnit makes a new instance
     * per test, so the list starts empty each time.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * Random 32-character hex suffix per instance. It keeps service, table and datastore-type
     * names unique across tests and runs.
     */
    private final String suffix = UUID.randomUUID().toString().replace("-", "");

    @BeforeClass
    public static void startServer() throws Exception {
        // assumeNotNull in a BeforeClass method marks the whole class skipped, not failed, when
        // USERDATA is unset, and server then stays null.
        assumeNotNull(EnvVariables.USERDATA.get());
        server = DesktopServerProcess.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Guard for the case where start never ran or did not return a server.
        if (server != null) {
            server.stop();
        }
    }

    @After
    public void deleteItems() throws Exception {
        // Runs after each test even when the test failed, so services are removed. Tables are not
        // covered here; each test drops its own.
        for (String item : items) {
            server.deleteItem(item);
        }
    }

    /**
     * Creates a service of the given type and records its itemId before returning, so the item is
     * deleted after the test even if a later step fails.
     */
    private JsonNode created(String targetType, String createParameters) throws Exception {
        JsonNode created = server.createService(targetType, createParameters);
        items.add(created.get("itemId").asText());
        return created;
    }

    /** Uploads the file into a new feature service; returns the service's item id. */
    private String uploadIntoFeatureService(String fileName, byte[] content) throws Exception {
        // A fresh UUID per call rather than suffix, because one test uploads two files and each
        // needs its own service name.
        String name = "fs" + UUID.randomUUID().toString().replace("-", "");
        JsonNode featureService = created("featureService", "{\"name\":\"" + name + "\",\"title\":\"" + name + "\"}");
        // The file goes to the upload endpoint with the service URL from the create response as
        // the serviceUrl form field.
        JsonNode uploaded = server.upload(INSIGHTS + "/upload", fileName, content, "serviceUrl", featureService.get("serviceurl").asText());
        // The response text is the failure message, so a rejected upload shows the server's
        // reason.
        assertTrue(uploaded.toString(), uploaded.path("success").asBoolean());
        return featureService.get("itemId").asText();
    }

    /**
     * Builds an in-memory workbook with sheet Sales: a header row of amount and day, then two rows
     * with amounts 1.5 and 3.0 on consecutive days at midnight UTC. The day cells carry a date
     * format so the upload sees them as dates, which the test checks through esriFieldTypeDate.
     */
    private static byte[] xlsx() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Sales");
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("amount");
            header.createCell(1).setCellValue("day");
            // A UTC calendar keeps the stored day the same whatever the test machine's time zone.
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (int i = 1; i <= 2; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(i * 1.5);
                day.set(2020, Calendar.JANUARY, i, 0, 0, 0);
                row.createCell(1).setCellValue(day.getTime());
                row.getCell(1).setCellStyle(dateStyle);
            }
            // Writes the workbook while the streams are open, so toByteArray then holds the
            // complete xlsx file.
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    public void csvAndXlsxUploadsArePublishedAndDownloaded() throws Exception {
        String csvService = uploadIntoFeatureService("sales.csv", "name,amount\na,1.5\nb,2.25\n".getBytes(StandardCharsets.UTF_8));
        String xlsxService = uploadIntoFeatureService("sales.xlsx", xlsx());
        // The item's data gives the hosted service name and its datasetIds. The fields of layer 0
        // are then read from the published service.
        JsonNode data = server.get("/sharing/rest/content/items/" + xlsxService + "/data");
        JsonNode fields = server.get("/server/desktop/rest/services/Hosted/" + data.get("name").asText() + "/FeatureServer/0").get("fields");

        List<String> entries = new ArrayList<>();
        // The same CSV-backed service is downloaded once per format. The zip entry names from all
        // three downloads are collected into one list.
        for (String format : new String[]{"CSV", "Shapefile", "GeoJson"}) {
            HttpResponse<byte[]> download = server.postBytes(INSIGHTS + "/download", "itemId", csvService, "layers", "[{\"id\":0,\"name\":\"sales\"}]",
                    "exportFormat", format, "name", "sales");
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.add(entry.getName());
                }
            }
        }

        // One uploaded file produces one dataset on the feature service item.
        assertEquals(1, data.get("datasetIds").size());
        assertTrue(fields.toString(), fields.toString().contains("\"esriFieldTypeDate\""));
        // The Shapefile export is checked through its .shp and .dbf parts. Each archive takes the
        // name parameter sales as its file base name.
        assertTrue(entries.toString(), entries.containsAll(List.of("sales.csv", "sales.shp", "sales.dbf", "sales.geojson")));
    }

    @Test
    public void geoJsonPointsAndPolygonsArePublishedAndQueriedWithTheirGeometries() throws Exception {
        // Two features with different geometry types, which the test expects to land in separate
        // layers 0 and 1.
        String geoJson = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"p\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.5,20.25]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"a\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[2,0],[2,1],[0,1],[0,0]]]}}]}";
        String service = uploadIntoFeatureService("places.geojson", geoJson.getBytes(StandardCharsets.UTF_8));
        String layers = "/server/desktop/rest/services/Hosted/" + server.get("/sharing/rest/content/items/" + service + "/data").get("name").asText()
                + "/FeatureServer/";
        Map<String, String> geometries = new HashMap<>();
        // Results are keyed by geometryType, so the test does not depend on which layer gets the
        // point and which the polygon.
        for (int layer = 0; layer < 2; layer++) {
            // where=1%3D1 is the URL-encoded form of 1=1 and selects all features; only the first
            // feature's geometry is kept.
            JsonNode query = server.get(layers + layer + "/query?where=1%3D1&outFields=*&f=json");
            geometries.put(query.get("geometryType").asText(), query.get("features").get(0).get("geometry").toString());
        }
        HttpResponse<byte[]> download = server.postBytes(INSIGHTS + "/download", "itemId", service,
                "layers", "[{\"id\":0,\"name\":\"l0\"},{\"id\":1,\"name\":\"l1\"}]", "exportFormat", "GeoJson", "name", "places");
        StringBuilder downloaded = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // The text of every entry in the archive is appended, so the checks find each
                // geometry in whichever file it was written to.
                downloaded.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        assertEquals("{\"x\":10.5,\"y\":20.25}", geometries.get("esriGeometryPoint"));
        // The service returns the ring in the opposite order from the input: [0,0], [0,1], [2,1],
        // [2,0]. The GeoJSON download keeps the input order. Both outputs write coordinates as
        // decimals.
        assertEquals("{\"rings\":[[[0.0,0.0],[0.0,1.0],[2.0,1.0],[2.0,0.0],[0.0,0.0]]]}", geometries.get("esriGeometryPolygon"));
        assertTrue(downloaded.toString(), downloaded.toString().contains("{\"type\":\"Point\",\"coordinates\":[10.5,20.25]}"));
        assertTrue(downloaded.toString(), downloaded.toString().contains("{\"type\":\"Polygon\",\"coordinates\":[[[0.0,0.0],[2.0,0.0],[2.0,1.0],[0.0,1.0],[0.0,0.0]]]}"));
    }

    @Test
    public void unsupportedFileIsRejected() throws Exception {
        // The service name uses the instance suffix, and created registers the service for
        // deletion.
        JsonNode featureService = created("featureService", "{\"name\":\"fs" + suffix + "\",\"title\":\"fs\"}");
        JsonNode rejected = server.upload(INSIGHTS + "/upload", "notes.txt", "hello".getBytes(StandardCharsets.UTF_8),
                "serviceUrl", featureService.get("serviceurl").asText());

        // A .txt upload is refused with the INVALID_PARAMETER subcode.
        assertEquals(Errors.INVALID_PARAMETER.getCode(), rejected.get("error").get("subcode").asInt());
        // After the refusal the service item has no datasetIds in its data, so nothing was added.
        assertFalse(server.get("/sharing/rest/content/items/" + featureService.get("itemId").asText() + "/data").has("datasetIds"));
    }

    @Test
    public void workbookPackageIsPreviewedAndImported() throws Exception {
        // Source and target are both workspace services. Only the target's item id is needed
        // later, for importPackage.
        created("workspaceService", "{\"name\":\"src" + suffix + "\"}");
        String target = created("workspaceService", "{\"name\":\"dst" + suffix + "\"}").get("itemId").asText();
        String source = "/server/desktop/rest/services/Hosted/src" + suffix + "/WorkspaceServer";
        // Uploading straight to the source workspace returns the new dataset's id.
        String dataset = server.upload(source + "/upload", "sales.csv", "name,amount\na,1.5\nb,2.25\n".getBytes(StandardCharsets.UTF_8))
                .get("datasets").get(0).get("id").asText();
        server.awaitDataset(source, dataset);
        // The package holds the one dataset, limited to outFields amount, with no connections.
        // body() is the package file's bytes.
        byte[] pack = server.postBytes(source + "/createPackage", "item", "{\"title\":\"pk\",\"type\":\"Insights Workbook\"}",
                "datasets", "{\"" + dataset + "\":[{\"outFields\":\"amount\"}]}", "type", "workbook", "connections", "[]").body();

        // The same bytes are sent twice: to previewPackage, whose item title is checked, and to
        // importPackage, into the target workspace named by itemId.
        JsonNode preview = server.upload(INSIGHTS + "/previewPackage", "pk.insightswbk", pack);
        JsonNode imported = server.upload(INSIGHTS + "/importPackage", "pk.insightswbk", pack, "itemId", target);
        String destination = "/server/desktop/rest/services/Hosted/dst" + suffix + "/WorkspaceServer";
        // The dataset keeps its id in the destination workspace, so the same id is awaited and
        // queried there.
        server.awaitDataset(destination, dataset);
        // amount%3E2 is amount>2, which leaves only the 2.25 row of the rows 1.5 and 2.25.
        JsonNode query = server.get(destination + "/query?dataset=" + dataset + "&where=amount%3E2&outFields=*&f=json");

        assertEquals("pk", preview.get("item").get("title").asText());
        assertTrue(imported.get("success").asBoolean());
        assertEquals(1, query.get("features").size());
        assertEquals(2.25, query.get("features").get(0).get("attributes").get("amount").asDouble(), 0);
    }

    @Test
    public void registeredDatastoreTypeListsSchemasReadsGeometriesAndIsUnregistered() throws Exception {
        // The datastore-type id and the table name both carry the suffix, so repeated runs don't
        // clash.
        String id = "test.pg" + suffix;
        String table = "geo_" + suffix;
        // A point geometry column with SRID 4326. The inserted rows have x values 1 and 3.
        DesktopServerProcess.sql("CREATE TABLE insights." + table + " (id integer PRIMARY KEY, geom geometry(Point, 4326))");
        DesktopServerProcess.sql("INSERT INTO insights." + table + " VALUES (1, 'SRID=4326;POINT(1 2)'), (2, 'SRID=4326;POINT(3 4)')");
        // Builds the type bundle in memory. properties.yml declares the driver class, a JDBC URL
        // with a ${db} placeholder and three required properties; dialect.yml names the base
        // dialect; driver.jar holds the driver.
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("properties.yml"));
            zip.write(("id: " + id + "\nname: Test PostgreSQL\ndriver: org.postgresql.Driver\nurl: 'jdbc:postgresql://localhost:5432/${db}'\n"
                    + "properties:\n  - {type: string, name: db, alias: Database, required: true}\n"
                    + "  - {type: string, name: user, alias: User name, required: true}\n"
                    + "  - {type: string, name: password, alias: Password, required: true}\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dialect.yml"));
            zip.write(("id: " + id + "\nsuper class: esri.base\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("driver.jar"));
            // Copies the jar that the PostgreSQL driver class was loaded from on the test
            // classpath.
            zip.write(Files.readAllBytes(Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        }
        // Uploads the bundle to the register endpoint with id esri.generic as a form field
        // alongside the zip.
        JsonNode registered = server.upload(INSIGHTS + "/relationalDatastoreType/register", "type.zip", bundle.toByteArray(), "id", "esri.generic");
        // The finally block unregisters the type and drops the table even when a request or
        // assertion above fails. The unregister result is itself asserted.
        try {
            // Connection using the new type. Its userDefinedProperties names db, user and password
            // match the properties declared in the bundle.
            created("relationalCatalogService", "{\"name\":\"gen" + suffix + "\",\"connectionProperties\":{\"relationalDatastoreType\":\"" + id
                    + "\",\"userDefinedProperties\":[{\"name\":\"db\",\"value\":\"insights\"},{\"name\":\"user\",\"value\":\"insights\"},"
                    + "{\"name\":\"password\",\"value\":\"insights\"}]}}");

            created("workspaceService", "{\"name\":\"wb" + suffix + "\"}");
            String workbook = "/server/desktop/rest/services/Hosted/wb" + suffix + "/WorkspaceServer";
            // One add-data tool that reads the table through the new connection. The catalog,
            // geometry-field and key-field ids are the base64 of the schema-qualified names.
            String tools = "[{\"name\":\"add-data\",\"outDataset\":\"d\",\"params\":{\"data\":{\"relationalCatalogService\":\"Hosted/gen" + suffix
                    + "\",\"catalogId\":\"" + base64("insights." + table) + "\",\"locationDefinitions\":[{\"geoField\":\""
                    + base64("insights." + table + ".geom") + "\",\"keyFields\":[\"" + base64("insights." + table + ".id") + "\"]}]}}}]";
            // execute returns a map from each outDataset name to the created dataset id.
            String dataset = server.post(workbook + "/execute", "tools", tools, "outDatasets", "[\"d\"]").get("d").asText();
            server.awaitDataset(workbook, dataset);
            JsonNode query = server.get(workbook + "/query?dataset=" + dataset + "&where=1%3D1&outFields=*&f=json");

            assertTrue(registered.get("isCustom").asBoolean());
            assertTrue(server.get(INSIGHTS + "/relationalDatastoreType").toString().contains(id));
            assertTrue(server.get(INSIGHTS + "/listSchemasRCS?connectorId=Hosted/gen" + suffix).toString().contains("\"insights\""));
            assertTrue(server.get(INSIGHTS + "/checkSchemaPermission?connectorId=Hosted/gen" + suffix).get("canWrite").asBoolean());
            assertTrue(server.get("/server/desktop/rest/services/Hosted/gen" + suffix + ".RelationalCatalogServer/entities/"
                    + base64("insights." + table)).get("hasGeometry").asBoolean());
            // The second feature's x is 3.0, from POINT(3 4), so the geometries came back through
            // the registered type.
            assertEquals(query.toString(), 3.0, query.path("features").path(1).path("geometry").path("x").asDouble(), 0);
        } finally {
            assertTrue(server.post(INSIGHTS + "/relationalDatastoreType/unregister", "id", id).get("success").asBoolean());
            DesktopServerProcess.sql("DROP TABLE insights." + table);
        }
        // Checked after the finally block, so the listing is read once unregistration has run.
        assertFalse(server.get(INSIGHTS + "/relationalDatastoreType").toString().contains(id));
    }

    @Test
    public void hanaConnectionGetsPastValidationToTheDriver() throws Exception {
        // Connection using the esri.hana datastore type with no database behind it: localhost and
        // placeholder credentials.
        created("relationalCatalogService", "{\"name\":\"hana" + suffix + "\",\"connectionProperties\":{\"relationalDatastoreType\":\"esri.hana\","
                + "\"userDefinedProperties\":[{\"name\":\"serverName\",\"value\":\"localhost\"},{\"name\":\"username\",\"value\":\"u\"},"
                + "{\"name\":\"password\",\"value\":\"p\"}]}}");
        JsonNode entities = server.get("/server/desktop/rest/services/Hosted/hana" + suffix + ".RelationalCatalogServer/entities");
        // An error message from the JDBC driver itself shows the request passed the server's own
        // validation and reached the driver's connection attempt.
        assertTrue(entities.toString(), entities.path("error").path("message").asText().startsWith("SAP DBTech JDBC: Cannot connect"));
    }

    @Test
    public void connectionsAreFoundEditedAndTheirKeysTested() throws Exception {
        String table = "keys_" + suffix;
        // The table is created before the try, so the finally block only drops a table that
        // exists.
        DesktopServerProcess.sql("CREATE TABLE insights." + table + " (id integer, name text)");
        try {
            // id holds 2 twice while name holds a, b and c, so only name has a distinct value on
            // every row.
            DesktopServerProcess.sql("INSERT INTO insights." + table + " VALUES (1, 'a'), (2, 'b'), (2, 'c')");
            String item = created("relationalCatalogService", "{\"name\":\"pg" + suffix + "\",\"connectionProperties\":{"
                    + "\"relationalDatastoreType\":\"esri.postgresql\",\"userDefinedProperties\":" + String.format(PG, 5432) + "}}").get("itemId").asText();
            String connector = "Hosted/pg" + suffix;
            String tableId = base64("insights." + table);

            // testkeyfieldsRCS checks candidate key columns, given as base64 column ids, for
            // uniqueness over the table's rows.
            JsonNode duplicated = server.post(INSIGHTS + "/testkeyfieldsRCS", "connectorId", connector, "tableId", tableId,
                    "candidates", "[\"" + base64("insights." + table + ".id") + "\"]");
            JsonNode unique = server.post(INSIGHTS + "/testkeyfieldsRCS", "connectorId", connector, "tableId", tableId,
                    "candidates", "[\"" + base64("insights." + table + ".name") + "\"]");
            // Properties that findRCS matches against, with %d as the port.
            String port = "{\"portNumber\":%d,\"databaseName\":\"insights\"}";
            // Taken before editing, because editRCS changes the port the search has to match.
            boolean foundBefore = find(String.format(port, 5432)).contains(item);
            // Rewrites the connection's properties with port 6543, so afterwards it is found by
            // the new port and no longer by the old one.
            server.post(INSIGHTS + "/editRCS", "id", "pg" + suffix, "properties", String.format(PG, 6543));

            assertFalse(duplicated.get("valid").asBoolean());
            assertTrue(unique.get("valid").asBoolean());
            assertTrue(foundBefore);
            assertFalse(find(String.format(port, 5432)).contains(item));
            assertTrue(find(String.format(port, 6543)).contains(item));
        } finally {
            DesktopServerProcess.sql("DROP TABLE insights." + table);
        }
    }

    private static String find(String props) throws Exception {
        // props is JSON, so it is URL-encoded into the query string.
        return server.get(INSIGHTS + "/findRCS?type=esri.postgresql&props=" + URLEncoder.encode(props, StandardCharsets.UTF_8)).toString();
    }

    /**
     * Table and column ids in these requests are the base64 of UTF-8 dotted names, such as
     * insights.<table>.id.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
