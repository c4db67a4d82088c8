package com.esri.insights.example;

import com.esri.ads.router.restHandlers.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.UserRoles;
import com.esri.insights.InsightsRequestHandler;
import com.esri.insights.RequestHandler;
import com.esri.rf.HttpException;
import com.esri.rf.RRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

/**
 * Does the application server's part for the enterprise plug-in (002_esri) on this machine, and no
 * more: its site is a copy of the folder src/test/resources/enterprise-host (settings, config
 * store, the relational data store on the local PostgreSQL), it signs users in, serves the data
 * store's getUserInfo, builds {@link Service}, {@link RequestHandler} and {@link InsightsRequestHandler}
 * as the host does and hands each a request.
 */
public final class EnterpriseHostExample {

    public static final String HOME = "src/test/resources/enterprise-host";
    public static final String USER = "example_owner";

    public static void main(String[] args) throws Exception {
        try (Host host = Host.start()) {
            host.createExampleTable();
            String token = host.signIn(USER);
            print("legacy FeatureServer query", host.service("ExampleCities", "FeatureServer", "ExampleCatalog")
                    .handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                            params("where", "POP > 1000000", "outFields", "NAME,POP", "returnGeometry", "false"), null, null)));
            print("relational catalog entities", host.service("ExampleCatalog", "RelationalCatalogServer", null)
                    .handleRequest(new AGSRequest("RelationalCatalogServer", "entities", "", null, null, null)));
            HttpResponse<String> upload = host.upload("Hosted/ExampleWorkbook", token, "cities.csv", "NAME,POP\nTokyo,37400068\nDelhi,28514000\n");
            print("workspace upload", upload);
            String dataset = new JSONObject(upload.body()).getJSONArray("datasets").getJSONObject(0).getString("id");
            print("workspace dataset", host.dataset("Hosted/ExampleWorkbook", token, dataset));
            print("workspace info", host.get("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer", token));
            multipartInsert(host, token);
            print("app self", host.get("/insights/self", token));
            print("anonymous workspace execute", host.post("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/execute", null));
            print("workspace deleteDatasets", host.post("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/deleteDatasets?datasets="
                    + URLEncoder.encode("[\"" + dataset + "\"]", StandardCharsets.UTF_8), token));
        }
        // the plug-in's task and cleanup threads run for as long as the host does
        System.exit(0);
    }

    /**
     * A table made by the create-table tool takes two rows in a multipart insert, and a workspace
     * query reads them back.
     */
    private static void multipartInsert(Host host, String token) throws Exception {
        String table = host.createTable("Hosted/ExampleWorkbook", token, "example_rows");
        print("workspace multipart insert", host.insert("Hosted/ExampleWorkbook", token, table, "x", 2.5, "y", 4.0));
        print("workspace query of the inserted rows", host.get("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/query?dataset="
                + table + "&where=1%3D1&outFields=name,n&returnGeometry=false&f=json", token));
        host.post("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/deleteDatasets?datasets="
                + URLEncoder.encode("[\"" + table + "\"]", StandardCharsets.UTF_8), token);
    }

    private static void print(String title, HttpResponse<String> response) {
        System.out.println("== " + title + "\n" + response.statusCode() + " " + response.body());
    }

    private static void print(String title, AGSResponse response) {
        System.out.println("== " + title + "\n" + new String(response.getBody(), StandardCharsets.UTF_8));
    }

    public static JSONObject params(String... keysAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * The host: its site folder, its web server on a free port (context /arcgis), which also serves
     * as the data store's admin URL, and its signed-in users.
     */
    public static final class Host implements AutoCloseable {

        private final Path home;
        private final Server server;
        private final int port;
        private final Map<String, String> users = new ConcurrentHashMap<>();
        private final HttpClient client = HttpClient.newHttpClient();

        private Host(Path home) throws Exception {
            this.home = home;
            server = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/arcgis");
            context.addServlet(new ServletHolder(new HostServlet()), "/*");
            server.setHandler(context);
            server.start();
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            Path item = home.resolve("config-store/data/items/relational-datastore.json");
            JSONObject json = new JSONObject(Files.readString(item));
            json.getJSONObject("info").getJSONArray("machines").getJSONObject(0)
                    .put("adminURL", "http://localhost:" + port + "/arcgis/datastoreadmin/");
            Files.writeString(item, json.toString());
        }

        /**
         * The host of a new site, copied from {@link #HOME}; a process holds one site.
         */
        public static Host start() throws Exception {
            Path home = Files.createTempDirectory("enterprise-host");
            try (Stream<Path> files = Files.walk(Paths.get(HOME))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = home.resolve(Paths.get(HOME).relativize(file).toString());
                    if (!Files.exists(copy)) {
                        Files.copy(file, copy);
                    }
                }
            }
            System.setProperty("server.home", home.toString());
            return new Host(home);
        }

        /**
         * The token of a new sign-in of the user.
         */
        public String signIn(String user) {
            String token = UUID.randomUUID().toString();
            users.put(token, user);
            return token;
        }

        /**
         * The service as the host builds it from its config store; rcs names the relational
         * catalog service the service reads from, or is null.
         */
        public Service service(String name, String type, String rcs) throws IOException {
            String typeJson = read("config-store/relationalDatastoreTypes/esri.postgresql.json");
            String config = read("config-store/services/" + name + "." + type + ".json");
            String rcsConfig = rcs == null ? null : read("config-store/services/" + rcs + ".RelationalCatalogServer.json");
            return new Service(name, type, typeJson, config, rcsConfig);
        }

        public HttpResponse<String> get(String path, String token) throws Exception {
            return send(HttpRequest.newBuilder(uri(path, token)).GET());
        }

        public HttpResponse<String> post(String path, String token) throws Exception {
            return send(HttpRequest.newBuilder(uri(path, token)).POST(HttpRequest.BodyPublishers.noBody()));
        }

        public HttpResponse<String> upload(String service, String token, String fileName, String content) throws Exception {
            String boundary = "example" + UUID.randomUUID();
            String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
            return send(HttpRequest.newBuilder(uri("/rest/services/" + service + "/WorkspaceServer/upload", token))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        /**
         * The dataset's info once imported: the upload answers before it imports the file.
         */
        public HttpResponse<String> dataset(String service, String token, String id) throws Exception {
            HttpResponse<String> response = get("/rest/services/" + service + "/WorkspaceServer/dataset/" + id, token);
            for (int i = 0; i < 100 && !response.body().contains("\"entityTypes\""); i++) {
                Thread.sleep(200);
                response = get("/rest/services/" + service + "/WorkspaceServer/dataset/" + id, token);
            }
            return response;
        }

        /**
         * The dataset id of a table (name text, n double) that the create-table tool makes in the workspace.
         */
        public String createTable(String service, String token, String name) throws Exception {
            String tools = "[{\"name\":\"create-table\",\"outDataset\":\"t\",\"connectorId\":\"arcgis-relational-datastore\","
                    + "\"params\":{\"name\":\"" + name + "\",\"entityTypes\":[{\"_id\":1,\"keyFields\":[\"name\"],\"fields\":["
                    + "{\"name\":\"name\",\"alias\":\"name\",\"type\":\"esriFieldTypeString\"},"
                    + "{\"name\":\"n\",\"alias\":\"n\",\"type\":\"esriFieldTypeDouble\"}]}]}}]";
            return new JSONObject(post("/rest/services/" + service + "/WorkspaceServer/execute?tools=" + URLEncoder.encode(tools, StandardCharsets.UTF_8)
                    + "&outDatasets=" + URLEncoder.encode("[\"t\"]", StandardCharsets.UTF_8), token).body()).getString("t");
        }

        /**
         * A workspace insert of rows whose values (text or double, field after field) come packed as
         * MessagePack in the multipart part "data". The table reads as an empty result until
         * create-table has made it, so the insert is tried until then.
         */
        public HttpResponse<String> insert(String service, String token, String dataset, Object... values) throws Exception {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String boundary = "example" + UUID.randomUUID();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"rows\""
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            MessagePacker packer = MessagePack.newDefaultPacker(body);
            for (Object value : values) {
                if (value instanceof String) {
                    packer.packString((String) value);
                } else {
                    packer.packDouble((Double) value);
                }
            }
            packer.flush();
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> response = null;
            for (int i = 0; i < 60 && (response == null || new JSONObject(response.body()).has("error")); i++) {
                Thread.sleep(200);
                response = send(HttpRequest.newBuilder(uri("/rest/services/" + service + "/WorkspaceServer/insert?dataset=" + dataset, token))
                        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
            }
            return response;
        }

        /**
         * The table the site's example feature service reads, insights.example_cities.
         */
        public void createExampleTable() throws Exception {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO insights.example_cities"
                         + " VALUES (?, ?, ?, ST_SetSRID(ST_MakePoint(?, ?), 4326)) ON CONFLICT DO NOTHING")) {
                statement.execute("CREATE TABLE IF NOT EXISTS insights.example_cities (gid integer PRIMARY KEY, name text, pop integer,"
                        + " geom geometry(Point, 4326))");
                Object[][] cities = {{1, "Tokyo", 37400068, 139.69, 35.69}, {2, "Lisbon", 545000, -9.14, 38.72}, {3, "Lagos", 14368000, 3.38, 6.52}};
                for (Object[] city : cities) {
                    for (int i = 0; i < city.length; i++) {
                        insert.setObject(i + 1, city[i]);
                    }
                    insert.executeUpdate();
                }
            }
        }

        /**
         * A connection to the site's data store (its own database, insights_enterprise), as its data item names it.
         */
        public Connection connection() throws Exception {
            JSONObject jdbc = new JSONObject(read("config-store/data/items/relational-datastore.json"))
                    .getJSONObject("info").getJSONObject("JDBCConnection");
            return DriverManager.getConnection(jdbc.getString("url"), jdbc.getString("username"), jdbc.getString("password"));
        }

        public String read(String file) throws IOException {
            return Files.readString(home.resolve(file));
        }

        private URI uri(String path, String token) {
            return URI.create("http://localhost:" + port + "/arcgis" + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "token=" + token));
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        @Override
        public void close() throws Exception {
            server.stop();
            FileUtils.deleteQuietly(home.toFile());
        }

        private final class HostServlet extends HttpServlet {

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                List<String> path = Arrays.asList(request.getPathInfo().substring(1).split("/"));
                if (path.equals(List.of("datastoreadmin", "getUserInfo"))) {
                    serveUserInfo(request, response);
                    return;
                }
                String user = request.getParameter("token") == null ? null : users.get(request.getParameter("token"));
                int workspaceServer = path.indexOf("WorkspaceServer");
                Map<String, String> tokens = workspaceServer == 4 && path.get(0).equals("rest")
                        ? Map.of("serviceName", path.get(2) + "/" + path.get(3)) : Map.of();
                RRequest rrequest = new RRequest(request, response, user, tokens);
                if (user != null) {
                    // the signed-in user owns the site's services
                    rrequest.put("userRoles", new UserRoles(user, new String[]{"owner"}));
                }
                try {
                    if (!tokens.isEmpty()) {
                        new RequestHandler(path.subList(workspaceServer + 1, path.size())).service(rrequest);
                    } else if (path.get(0).equals("insights")) {
                        new InsightsRequestHandler().service(rrequest);
                    } else {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                } catch (HttpException e) {
                    sendError(response, e.getStatus(), e.getMessage(), rrequest.getErrorMessages());
                } catch (RuntimeException e) {
                    sendError(response, 500, String.valueOf(e.getMessage()), rrequest.getErrorMessages());
                }
            }

            private void sendError(HttpServletResponse response, int status, String message, List<String> details) throws IOException {
                response.setStatus(status);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(new JSONObject().put("error", new JSONObject().put("code", status)
                        .put("message", message).put("details", details)).toString());
            }

            /**
             * The data store's users: here the one of the data item's JDBC connection.
             */
            private void serveUserInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (request.getParameter("token") == null) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                JSONObject jdbc = new JSONObject(read("config-store/data/items/relational-datastore.json"))
                        .getJSONObject("info").getJSONObject("JDBCConnection");
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(new JSONObject().put("login", jdbc.getString("username"))
                        .put("password", jdbc.getString("password")).toString());
            }
        }
    }
}
