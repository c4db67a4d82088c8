package com.esri.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.ads.router.restHandlers.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.insights.example.EnterpriseHostExample;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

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
        execute("DROP TABLE IF EXISTS insights." + TABLE);
        execute("DELETE FROM insights.datasets WHERE workspace = ?", WORKSPACE);
        host.close();
    }

    @Test
    public void legacyFeatureServiceQueryFiltersTheTableByTheWhereClause() throws Exception {
        String layer = "{\"0\":{\"name\":\"cities\",\"maxRecordCount\":1000,\"entity\":{\"name\":\"e0\",\"catalogId\":\"insights.TABLE\"},"
                + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.gid\"},"
                + "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.name\"},"
                + "{\"name\":\"POP\",\"type\":\"esriFieldTypeInteger\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.pop\"}],"
                + "\"geometryField\":{\"name\":\"SHAPE\",\"entityName\":\"e0\",\"catalogId\":\"insights.TABLE.geom\"}}}";
        String config = new JSONObject().put("serviceName", TABLE).put("type", "FeatureServer")
                .put("jsonProperties", new JSONObject().put("layers", new JSONObject(layer.replace("TABLE", TABLE)))).toString();
        Service service = new Service(TABLE, "FeatureServer", host.read("config-store/relationalDatastoreTypes/esri.postgresql.json"),
                config, host.read("config-store/services/ExampleCatalog.RelationalCatalogServer.json"));

        JSONArray features = body(service.handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                EnterpriseHostExample.params("where", "POP > 1000000", "outFields", "NAME", "returnGeometry", "false"), null, null)).getBody())
                .getJSONArray("features");

        assertEquals(1, features.length());
        assertEquals("Lima", features.getJSONObject(0).getJSONObject("attributes").getString("NAME"));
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
            host.post("/rest/services/Hosted/" + workspace + "/WorkspaceServer/deleteDatasets?datasets="
                    + URLEncoder.encode("[\"" + id + "\"]", StandardCharsets.UTF_8), token);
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
            host.post("/rest/services/" + service + "/WorkspaceServer/deleteDatasets?datasets="
                    + URLEncoder.encode("[\"" + table + "\"]", StandardCharsets.UTF_8), token);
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
