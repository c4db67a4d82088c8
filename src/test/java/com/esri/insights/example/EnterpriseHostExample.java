/*
 * Runs a host process on this machine that loads the plug-in and feeds it requests. Host.start
 * copies the site folder to a temporary directory, writes a launcher script and sets a class
 * loader for the plug-in. The Host constructor then starts a Jetty server and the portal, and
 * rewrites the site's config files to point at their ports. main then runs a fixed series of steps
 * and prints each result. Some steps call Service directly. Others go over HTTP to HostServlet,
 * which passes them to RequestHandler or InsightsRequestHandler. Steps that finish in the
 * background are polled until they are done. The token-to-user map filled by signIn is shared by
 * the servlet and the portal calls. close stops both servers and deletes the temporary site.
 */
package com.esri.insights.example;

import com.esri.ads.router.restHandlers.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.UserRoles;
import com.esri.insights.InsightsRequestHandler;
import com.esri.insights.RequestHandler;
import com.esri.insights.catalog.CatalogId;
import com.esri.rf.HttpException;
import com.esri.rf.RRequest;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import org.postgresql.util.PGobject;

import standins.AnalysisServerStandIn;
import standins.ChromiumRunnerStandIn;

/**
 * Does the application server's part for the enterprise plug-in (002_esri) on this machine, and no
 * more: its site is a copy of the folder src/test/resources/enterprise-host (settings, config
 * store, the relational data store on the local PostgreSQL), it starts the site's portal (a stand-in)
 * and signs users in with it, serves the data
 * store's getUserInfo, builds {@link Service}, {@link RequestHandler} and {@link InsightsRequestHandler}
 * as the host does and hands each a request.
 */
public final class EnterpriseHostExample {

    /**
     * A relative path, so it resolves against the working directory: the example has to run from
     * the project root.
     */
    public static final String HOME = "src/test/resources/enterprise-host";
    /**
     * The user whose token main uses for every signed-in call; HostServlet gives this user the
     * owner role.
     */
    public static final String USER = "example_owner";

    /**
     * The example table has to exist before the legacy FeatureServer query, which reads it.
     */
    public static void main(String[] args) throws Exception {
        // The try block closes the host even if a step throws: the servers stop and the temporary
        // site is deleted.
        try (Host host = Host.start()) {
            host.createExampleTable();
            String token = host.signIn(USER);
            // Calls the Service object directly, with no HTTP in between. The third argument names
            // the relational catalog service whose config is read alongside this one.
            print("legacy FeatureServer query", host.service("ExampleCities", "FeatureServer", "ExampleCatalog")
                    .handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                            params("where", "POP > 1000000", "outFields", "NAME,POP", "returnGeometry", "false"), null, null)));
            // The catalog service itself is built with no catalog config of its own (rcs is null).
            print("relational catalog entities", host.service("ExampleCatalog", "RelationalCatalogServer", null)
                    .handleRequest(new AGSRequest("RelationalCatalogServer", "entities", "", null, null, null)));
            // The upload answers before the import is done; only the dataset id in datasets[0] is
            // taken from its body.
            HttpResponse<String> upload = host.upload("Hosted/ExampleWorkbook", token, "cities.csv", "NAME,POP\nTokyo,37400068\nDelhi,28514000\n");
            print("workspace upload", upload);
            String dataset = new JSONObject(upload.body()).getJSONArray("datasets").getJSONObject(0).getString("id");
            // dataset polls until the import has finished before it prints the info.
            print("workspace dataset", host.dataset("Hosted/ExampleWorkbook", token, dataset));
            print("workspace info", host.get("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer", token));
            multipartInsert(host, token);
            print("app self", host.get("/insights/self", token));
            // With a null token, uri adds no token parameter, so the servlet sees no user and sets
            // no user roles.
            print("anonymous workspace execute", host.post("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/execute", null));
            portalJobs(host, token);
            // The helper steps above delete their own datasets; this removes the one uploaded
            // here.
            print("workspace deleteDatasets", host.deleteDatasets("Hosted/ExampleWorkbook", token, List.of(dataset)));
        }
        // the plug-in's task and cleanup threads run for as long as the host does
        System.exit(0);
    }

    /**
     * A table made by the create-table tool takes two rows in a multipart insert, and a workspace
     * query reads them back.
     */
    private static void multipartInsert(Host host, String token) throws Exception {
        // The id of the new table's dataset, read from the execute response under the out-dataset
        // name "t".
        String table = host.createTable("Hosted/ExampleWorkbook", token, "example_rows");
        // Four values fill two rows of the (name, n) table: ("x", 2.5) and ("y", 4.0). insert
        // retries until the table exists.
        print("workspace multipart insert", host.insert("Hosted/ExampleWorkbook", token, table, "x", 2.5, "y", 4.0));
        // 1%3D1 is the URL-encoded form of 1=1, a filter that matches every row.
        print("workspace query of the inserted rows", host.get("/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/query?dataset="
                + table + "&where=1%3D1&outFields=name,n&returnGeometry=false&f=json", token));
        host.deleteDatasets("Hosted/ExampleWorkbook", token, List.of(table));
    }

    /**
     * The jobs that go through the site's portal and hosting server, each on its own input; the
     * workbooks and portal items they make are deleted at the end.
     */
    private static void portalJobs(Host host, String token) throws Exception {
        // Six characters of a random UUID are added to each name, so names from different runs
        // differ.
        String run = UUID.randomUUID().toString().substring(0, 6);
        // By index: 0 is the source workbook, 1 its copy, 2 the page, 3 the workbook that imports
        // a package.
        List<String> workbooks = List.of("ExampleAnalysis" + run, "ExampleCopy" + run, "ExamplePage" + run, "ExampleImported" + run);
        // Portal item ids, added as soon as each is created, so the finally block can delete them.
        List<String> items = new ArrayList<>();
        String ws = "/rest/services/Hosted/" + workbooks.get(0) + "/WorkspaceServer";
        // The finally block clears each workbook's datasets and deletes the collected items, even
        // when a step fails.
        try {
            // Uploads PLACES into workbook 0 and waits until it is imported; the id is used by the
            // page, publish and density steps.
            String places = host.uploadedDataset("Hosted/" + workbooks.get(0), token, "places.geojson", PLACES);
            print("workbook createCopy", host.post(ws + "/createCopy", token, "name", workbooks.get(1)));
            print("copy's datasets", host.get("/rest/services/Hosted/" + workbooks.get(1) + "/WorkspaceServer", token));
            // The datasets value is a JSON array string of ids. The page's itemId is later passed
            // to runTask and updatePage.
            JSONObject page = new JSONObject(host.post(ws + "/createPage", token, "name", workbooks.get(2), "datasets", "[\"" + places + "\"]",
                    "useLiveData", "true").body());
            print("workbook createPage", page);
            print("page's datasets", host.get("/rest/services/Hosted/" + workbooks.get(2) + "/WorkspaceServer", token));
            // The task and run ids are built from the run prefix; taskRun looks the run up on the
            // portal under the same ids.
            print("app runTask refreshPage", host.runTask(token, "refreshPage", page.getString("itemId"), "task" + run, "run" + run));
            print("page refresh run's final status", host.taskRun(token, "task" + run, "run" + run));
            // Same task id with a new run id, and the type refreshMap instead of refreshPage.
            print("app runTask of another type", host.runTask(token, "refreshMap", page.getString("itemId"), "task" + run, "other" + run));
            String towns = host.uploadedDataset("Hosted/" + workbooks.get(0), token, "towns.csv", "NAME,POP\nEvora,56000\n");
            // Replaces the page's dataset list with both places and towns; the response is not
            // printed, only the list read afterwards.
            host.post(ws + "/updatePage", token, "itemId", page.getString("itemId"), "datasets", "[\"" + places + "\",\"" + towns + "\"]", "useLiveData", "true");
            print("page's datasets after updatePage", host.get("/rest/services/Hosted/" + workbooks.get(2) + "/WorkspaceServer", token));

            // The published layer's itemId goes into items right away, and its url is used by the
            // next calls.
            JSONObject published = new JSONObject(host.post(ws + "/dataset/" + places + "/publish", token, "name", "ExamplePlaces").body());
            items.add(published.getString("itemId"));
            print("dataset publish", published);
            // Reads the published rows straight from the data store table, not through the
            // service.
            print("published layer's rows", host.hostedRows(published.getString("url")));
            // Appending /0 addresses layer 0 of the published service.
            print("app canQuery", host.post("/insights/canQuery", token, "url", published.getString("url") + "/0"));
            // One tool that loads layer 0 into the dataset "l". The same string feeds the query,
            // dataset and executeSync calls.
            String layer = "[{\"name\":\"add-feature-layer\",\"outDataset\":\"l\",\"params\":{\"url\":\"" + published.getString("url") + "/0\"}}]";
            print("app query of the layer", host.post("/insights/query", token, "tools", layer, "where", "pop > 100000", "outFields", "name,pop",
                    "returnGeometry", "false", "f", "json"));
            print("app dataset of the layer", host.post("/insights/dataset", token, "tools", layer));
            print("app executeSync of the layer", host.post("/insights/executeSync", token, "tools", layer));
            // download returns the raw body; unzip turns it into a map from entry name to text for
            // printing.
            print("app download", unzip(host.download("/insights/download", token, "itemId", published.getString("itemId"), "layers", "[{\"id\":0}]",
                    "exportFormat", "CSV", "name", "places")));

            // Creates the service on the portal; its serviceItemId is kept for deletion.
            JSONObject service = host.createService(token, "featureService", "ExampleRivers" + run);
            items.add(service.getString("serviceItemId"));
            // The service URL is URL-encoded because it travels as a query parameter value; uri
            // then adds the token after "&".
            print("app upload", host.multipart("/insights/upload?serviceUrl=" + URLEncoder.encode(service.getString("encodedServiceURL"), StandardCharsets.UTF_8),
                    token, "file", "rivers.csv", "NAME,KM\nDouro,897\nTejo,1007\n".getBytes(StandardCharsets.UTF_8)));
            print("uploaded layer's rows", host.hostedRows(service.getString("encodedServiceURL")));

            // The package bytes, with the towns dataset limited to name and pop, are uploaded
            // below as pk.insightswbk.
            byte[] pack = host.download(ws + "/createPackage", token, "item", "{\"title\":\"pk\",\"type\":\"Insights Workbook\"}",
                    "datasets", "{\"" + towns + "\":[{\"outFields\":\"name,pop\"}]}", "type", "workbook", "connections", "[]");
            // A new workspace service to receive the package; the import is addressed to it by
            // item id.
            String workbook = host.createService(token, "workspaceService", workbooks.get(3)).getString("serviceItemId");
            print("app importPackage", host.multipart("/insights/importPackage?itemId=" + workbook, token, "file", "pk.insightswbk", pack));
            // Waits for the towns dataset in the imported workbook, looked up under the id it has
            // in workbook 0; the response is discarded.
            host.dataset("Hosted/" + workbooks.get(3), token, towns);
            print("imported workbook's datasets", host.get("/rest/services/Hosted/" + workbooks.get(3) + "/WorkspaceServer", token));
            print("imported dataset's rows", host.get("/rest/services/Hosted/" + workbooks.get(3) + "/WorkspaceServer/query?dataset=" + towns
                    + "&outFields=name,pop&f=json", token));

            // Runs calc-density on places, using the GeoJSON geometry field GEOMETRY, and waits
            // until its result dataset is imported.
            String density = host.executed("Hosted/" + workbooks.get(0), token, "{\"name\":\"calc-density\",\"outDataset\":\"d\",\"params\":{\"dataset\":\""
                    + places + "\",\"geometryField\":\"" + GEOMETRY + "\",\"field\":\"pop\",\"radius\":50,\"radiusUnits\":\"esriKilometers\","
                    + "\"areaUnits\":\"SquareKilometers\",\"classificationType\":\"EqualInterval\",\"numClasses\":3,\"outField\":\"area\"}}");
            // The density result has the class, value_min and value_max columns queried here.
            print("density's classes", host.get(ws + "/query?dataset=" + density + "&outFields=class,value_min,value_max&returnGeometry=false&f=json", token));

            // add-data refers to the catalog table and its geom and gid columns by the ids
            // CatalogId builds for schema insights.
            String cities = host.executed("Hosted/" + workbooks.get(0), token, "{\"name\":\"add-data\",\"outDataset\":\"d\",\"params\":{\"data\":"
                    + "{\"relationalCatalogService\":\"ExampleCatalog\",\"catalogId\":\"" + CatalogId.createTable("insights", "example_cities").getId()
                    + "\",\"locationDefinitions\":[{\"geoField\":\"" + CatalogId.createColumn("insights", "example_cities", "geom").getId()
                    + "\",\"keyFields\":[\"" + CatalogId.createColumn("insights", "example_cities", "gid").getId() + "\"]}]}}}");
            JSONObject catalogLayer = new JSONObject(host.post(ws + "/dataset/" + cities + "/publish", token, "name", "ExampleCities").body());
            items.add(catalogLayer.getString("itemId"));
            print("catalog dataset publish", catalogLayer);
            // The regex keeps what lies between /Hosted/ and the trailing /FeatureServer. For
            // example, ".../Hosted/ExampleCities/FeatureServer" gives "ExampleCities", and the
            // service is then built as "Hosted/ExampleCities" with no catalog config.
            print("catalog layer's rows", host.service("Hosted/" + catalogLayer.getString("url").replaceAll(".*/Hosted/(.*)/FeatureServer$", "$1"),
                    "FeatureServer", null).handleRequest(new AGSRequest("FeatureServer", "layers/0", "query",
                    params("where", "pop > 1000000", "outFields", "name,pop", "returnGeometry", "false"), null, null)));
        } finally {
            for (String workbook : workbooks) {
                // Lists the workbook's current dataset ids and deletes them all in one call.
                host.deleteDatasets("Hosted/" + workbook, token, host.datasets("Hosted/" + workbook, token));
            }
            for (String item : items) {
                // Deletes each collected portal item through the portal's content endpoint.
                host.deleteItem(token, item);
            }
        }
    }

    /** The text of each file of the zip. */
    private static Map<String, String> unzip(byte[] zip) throws IOException {
        // A TreeMap keeps the entries sorted by name, so the printed order does not depend on the
        // order in the zip.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null after the last entry; readAllBytes reads only up to the
            // end of the current entry.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /** The geometry field of an uploaded GeoJSON file. */
    public static final String GEOMETRY = "point";

    /** Three points of a GeoJSON file, with a name and a population. */
    public static final String PLACES = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Porto\",\"pop\":232000},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-8.61,41.15]}},"
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Braga\",\"pop\":193000},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-8.42,41.55]}},"
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Faro\",\"pop\":64000},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-7.93,37.02]}}]}";

    /**
     * The fallback used for maps, lists, JSONObjects and anything else, printed with toString.
     * Java picks the more specific overloads below for HttpResponse<String> and AGSResponse.
     */
    private static void print(String title, Object result) {
        System.out.println("== " + title + "\n" + result);
    }

    /**
     * Prints the status code before the body, so an error status shows even when the body is
     * empty.
     */
    private static void print(String title, HttpResponse<String> response) {
        System.out.println("== " + title + "\n" + response.statusCode() + " " + response.body());
    }

    /**
     * The response body is bytes, decoded as UTF-8.
     */
    private static void print(String title, AGSResponse response) {
        System.out.println("== " + title + "\n" + new String(response.getBody(), StandardCharsets.UTF_8));
    }

    /**
     * Takes keys and values in turn: params("where", "POP > 1000000") sets where. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    public static JSONObject params(String... keysAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * The host: its site folder, its web server on a free port (context /arcgis), which also serves
     * as the data store's admin URL, its signed-in users, and the site's portal with its hosting
     * server, a stand-in on a free port of its own.
     */
    public static final class Host implements AutoCloseable {

        /**
         * The temporary copy of the site; read() resolves every config path against it, and close
         * deletes it.
         */
        private final Path home;
        private final Server server;
        /**
         * The port the server actually bound, known only after server.start().
         */
        private final int port;
        /**
         * Token to user name. Written by signIn on the main thread and read by servlet threads,
         * hence the concurrent map.
         */
        private final Map<String, String> users = new ConcurrentHashMap<>();
        private final HttpClient client = HttpClient.newHttpClient();
        /**
         * The site's portal and hosting server, with their own port; it answers sign-ins, task
         * runs, createService and item deletes.
         */
        private final AnalysisServerStandIn portal;

        private Host(Path home) throws Exception {
            this.home = home;
            // Port 0 lets the system pick a free port; the real one is read from the connector
            // after start.
            server = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/arcgis");
            // start() has already set the plug-in loader as the context loader, so the servlet
            // context, and the plug-in code run from it, uses that loader.
            context.setClassLoader(Thread.currentThread().getContextClassLoader());
            // Every path under /arcgis goes to one servlet, which does the routing itself.
            context.addServlet(new ServletHolder(new HostServlet()), "/*");
            server.setHandler(context);
            server.start();
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // Needs the port, so it runs after server.start(). The data item's admin URL is
            // pointed at this server's /datastoreadmin/, which serveUserInfo answers.
            Path item = home.resolve("config-store/data/items/relational-datastore.json");
            JSONObject json = new JSONObject(Files.readString(item));
            json.getJSONObject("info").getJSONArray("machines").getJSONObject(0)
                    .put("adminURL", "http://localhost:" + port + "/arcgis/datastoreadmin/");
            Files.writeString(item, json.toString());
            // Started last; the security config it rewrites is read only by later requests.
            portal = startPortal(home);
        }

        /**
         * The site's portal and hosting server, on a free local port: the site's security config is
         * pointed at it.
         */
        private static AnalysisServerStandIn startPortal(Path home) throws Exception {
            AnalysisServerStandIn portal = new AnalysisServerStandIn(home.resolve("config-store"));
            Path config = home.resolve("config-store/security/security-config.json");
            JSONObject json = new JSONObject(Files.readString(config));
            // The portal and server URLs both come from the same process, under the paths /portal
            // and /server.
            json.getJSONObject("portalProperties").put("portalUrl", portal.url("/portal")).put("serverUrl", portal.url("/server"));
            Files.writeString(config, json.toString());
            return portal;
        }

        /**
         * The host of a new site, copied from {@link #HOME}; a process holds one site.
         */
        public static Host start() throws Exception {
            // A fresh directory each run, so the copy never overwrites an earlier site.
            Path home = Files.createTempDirectory("enterprise-host");
            // Files.walk lists each directory before its contents, so copying a directory, which
            // makes it empty, creates it before its files are copied in.
            try (Stream<Path> files = Files.walk(Paths.get(HOME))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The first path walked is HOME itself: it relativizes to an empty path,
                    // resolves to home, which already exists, and so is skipped.
                    Path copy = home.resolve(Paths.get(HOME).relativize(file).toString());
                    if (!Files.exists(copy)) {
                        Files.copy(file, copy);
                    }
                }
            }
            // Set before the launcher is installed and the Host is built, so the code that runs
            // after sees the new site.
            System.setProperty("server.home", home.toString());
            installTaskRunner();
            // Must come before new Host, whose constructor copies the current context loader into
            // the servlet context.
            Thread.currentThread().setContextClassLoader(pluginLoader());
            return new Host(home);
        }

        /**
         * The stand-in for the headless Chromium task runner ({@link ChromiumRunnerStandIn}), where the
         * plug-in starts the runner under the site's runtime folder: a launcher that runs it on this
         * process's Java and class path.
         */
        private static void installTaskRunner() throws IOException {
            Path runner = Paths.get(PathFinder.getRuntimeDir(true), "insights", "linux", "run_chromium_task");
            Files.createDirectories(runner.getParent());
            // Class path entries are made absolute so the launcher does not depend on the
            // directory it is started from.
            String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                    .map(entry -> Paths.get(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
            // A shell script that runs this JVM's java on ChromiumRunnerStandIn and passes its
            // arguments through with "$@".
            Files.writeString(runner, "#!/bin/sh\nexec '" + Paths.get(System.getProperty("java.home"), "bin", "java") + "' -cp '"
                    + classPath + "' " + ChromiumRunnerStandIn.class.getName() + " \"$@\"\n");
            // Without the execute bit the script could not be started as a program.
            runner.toFile().setExecutable(true);
        }

        /**
         * The plug-in's class loader, as an application server gives each plug-in one: the plug-in's
         * own resources (002_esri's, built into target/plugin-classes), such as its tool registry in
         * META-INF/services, come before the desktop server's on the shared class path.
         */
        private static ClassLoader pluginLoader() throws Exception {
            // The directory RequestHandler was loaded from; its sibling plugin-classes holds the
            // plug-in build (for example target/classes gives target/plugin-classes).
            Path classes = Paths.get(RequestHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Class loading still asks the parent first as usual; only getResources is changed.
            return new URLClassLoader(new URL[] {classes.resolveSibling("plugin-classes").toUri().toURL()}, Host.class.getClassLoader()) {
                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    // findResources looks only in plugin-classes. If it finds any copy of the
                    // resource, the parent's copies are not returned at all, so a services file
                    // there replaces the shared one rather than coming first.
                    Enumeration<URL> own = findResources(name);
                    return own.hasMoreElements() ? own : super.getResources(name);
                }
            };
        }

        /**
         * The token of a new sign-in of the user.
         */
        public String signIn(String user) {
            // The token comes from the portal; storing it here lets HostServlet and the portal
            // calls map it back to the user.
            String token = portal.signIn(user);
            users.put(token, user);
            return token;
        }

        /**
         * The service as the host builds it from its config store; rcs names the relational
         * catalog service the service reads from, or is null.
         */
        public Service service(String name, String type, String rcs) throws IOException {
            // All three configs are read from the copied config store; a missing file throws
            // NoSuchFileException.
            String typeJson = read("config-store/relationalDatastoreTypes/esri.postgresql.json");
            String config = read("config-store/services/" + name + "." + type + ".json");
            String rcsConfig = rcs == null ? null : read("config-store/services/" + rcs + ".RelationalCatalogServer.json");
            return new Service(name, type, typeJson, config, rcsConfig);
        }

        public HttpResponse<String> get(String path, String token) throws Exception {
            return send(HttpRequest.newBuilder(uri(path, token)).GET());
        }

        public HttpResponse<String> post(String path, String token) throws Exception {
            // A POST with an empty body; parameters can only come in the path.
            return send(HttpRequest.newBuilder(uri(path, token)).POST(HttpRequest.BodyPublishers.noBody()));
        }

        public HttpResponse<String> upload(String service, String token, String fileName, String content) throws Exception {
            // The content goes as the multipart part "file", encoded as UTF-8.
            return multipart("/rest/services/" + service + "/WorkspaceServer/upload", token, "file", fileName, content.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The dataset's info once imported: the upload answers before it imports the file.
         */
        public HttpResponse<String> dataset(String service, String token, String id) throws Exception {
            HttpResponse<String> response = get("/rest/services/" + service + "/WorkspaceServer/dataset/" + id, token);
            // Polls up to 100 times, 200 ms apart (about 20 s), until the body mentions
            // entityTypes. It returns the last response even if that never happens.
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
            // One key field, name, and two fields, which fixes the order insert packs values in:
            // text, then double.
            String tools = "[{\"name\":\"create-table\",\"outDataset\":\"t\",\"connectorId\":\"arcgis-relational-datastore\","
                    + "\"params\":{\"name\":\"" + name + "\",\"entityTypes\":[{\"_id\":1,\"keyFields\":[\"name\"],\"fields\":["
                    + "{\"name\":\"name\",\"alias\":\"name\",\"type\":\"esriFieldTypeString\"},"
                    + "{\"name\":\"n\",\"alias\":\"n\",\"type\":\"esriFieldTypeDouble\"}]}]}}]";
            // Asking for out-dataset "t" makes the response carry the new dataset id under the key
            // "t".
            return new JSONObject(post("/rest/services/" + service + "/WorkspaceServer/execute", token, "tools", tools, "outDatasets", "[\"t\"]")
                    .body()).getString("t");
        }

        /**
         * A workspace insert of rows whose values (text or double, field after field) come packed as
         * MessagePack in the multipart part "data". The table reads as an empty result until
         * create-table has made it, so the insert is tried until then.
         */
        public HttpResponse<String> insert(String service, String token, String dataset, Object... values) throws Exception {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            MessagePacker packer = MessagePack.newDefaultPacker(rows);
            for (Object value : values) {
                if (value instanceof String) {
                    packer.packString((String) value);
                } else {
                    // Any value that is not a String is cast to Double. An int such as 4 would box
                    // to Integer and throw ClassCastException, hence the double literals in the
                    // callers.
                    packer.packDouble((Double) value);
                }
            }
            // flush pushes the packer's buffer into rows before toByteArray reads it.
            packer.flush();
            HttpResponse<String> response = null;
            // The first pass always runs because response is null. It sleeps before every try,
            // then retries while the body is a JSON object with "error", up to 60 tries (about 12
            // s). The last response is returned even if it is still an error.
            for (int i = 0; i < 60 && (response == null || new JSONObject(response.body()).has("error")); i++) {
                Thread.sleep(200);
                response = multipart("/rest/services/" + service + "/WorkspaceServer/insert?dataset=" + dataset, token, "data", "rows", rows.toByteArray());
            }
            return response;
        }

        /**
         * The table the site's example feature service reads, insights.example_cities.
         */
        public void createExampleTable() throws Exception {
            // The statements are closed before the connection, the reverse of the order they are
            // opened in.
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO insights.example_cities"
                         + " VALUES (?, ?, ?, ST_SetSRID(ST_MakePoint(?, ?), 4326)) ON CONFLICT DO NOTHING")) {
                statement.execute("CREATE TABLE IF NOT EXISTS insights.example_cities (gid integer PRIMARY KEY, name text, pop integer,"
                        + " geom geometry(Point, 4326))");
                // Each row fills the parameters in order: gid, name, pop, then longitude and
                // latitude for ST_MakePoint(x, y). For Tokyo that is (139.69, 35.69).
                Object[][] cities = {{1, "Tokyo", 37400068, 139.69, 35.69}, {2, "Lisbon", 545000, -9.14, 38.72}, {3, "Lagos", 14368000, 3.38, 6.52}};
                for (Object[] city : cities) {
                    for (int i = 0; i < city.length; i++) {
                        // JDBC parameters are 1-based, hence i + 1.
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
            // The JDBC settings come from the copied data item, the same file the constructor
            // rewrote.
            JSONObject jdbc = new JSONObject(read("config-store/data/items/relational-datastore.json"))
                    .getJSONObject("info").getJSONObject("JDBCConnection");
            return DriverManager.getConnection(jdbc.getString("url"), jdbc.getString("username"), jdbc.getString("password"));
        }

        public String read(String file) throws IOException {
            return Files.readString(home.resolve(file));
        }

        /**
         * A form POST, its values in the body.
         */
        public HttpResponse<String> post(String path, String token, String... form) throws Exception {
            // Each call passes its own Content-Type; form() encodes the key-value pairs.
            return send(HttpRequest.newBuilder(uri(path, token)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(form))));
        }

        /**
         * The id of a dataset uploaded into the workbook, once imported.
         */
        public String uploadedDataset(String service, String token, String fileName, String content) throws Exception {
            // The id in the upload response is used right away, and the call returns only after
            // the import is done.
            String id = new JSONObject(upload(service, token, fileName, content).body()).getJSONArray("datasets").getJSONObject(0).getString("id");
            dataset(service, token, id);
            return id;
        }

        /**
         * The rows of layer or table 0 of the hosted feature service at the URL, read from its table in the data store
         * (geometries as text), ordered by their first column.
         */
        public List<List<Object>> hostedRows(String serviceUrl) throws Exception {
            String name = serviceUrl.replaceAll(".*/Hosted/(.*)/FeatureServer$", "$1");
            JSONObject definition = new JSONObject(read("config-store/services/Hosted/" + name + ".FeatureServer.json")).getJSONObject("jsonProperties");
            // optJSONObject yields null when there is no layer "0", and the table "0" is used
            // instead.
            JSONObject layer = definition.getJSONObject("layers").optJSONObject("0");
            String table = (layer != null ? layer : definition.getJSONObject("tables").getJSONObject("0")).getJSONObject("adminLayerInfo").getString("tableName");
            List<List<Object>> rows = new ArrayList<>();
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // ResultSet columns are 1-based, up to the column count.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        // Every PGobject value is replaced by the text "geometry"; other values
                        // are kept as the driver returns them.
                        row.add(value instanceof PGobject ? "geometry" : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }

        /**
         * The app's runTask of the page item, to run as the portal's task and run ids.
         */
        public HttpResponse<String> runTask(String token, String type, String itemId, String taskId, String runId) throws Exception {
            return post("/insights/runTask", token, "type", type, "itemId", itemId, "taskId", taskId, "runId", runId);
        }

        /**
         * The status and result of the token's user's task run on the site's portal, once final.
         */
        public Map<String, Object> taskRun(String token, String taskId, String runId) throws Exception {
            // The user comes from the token map; a token that signIn did not issue gives null.
            Map<String, Object> run = portal.taskRun(users.get(token), taskId, runId);
            // Polls up to 300 times, 200 ms apart (about 60 s), while the run is missing or still
            // "executing". The last value is returned, possibly null.
            for (int i = 0; i < 300 && (run == null || "executing".equals(run.get("status"))); i++) {
                Thread.sleep(200);
                run = portal.taskRun(users.get(token), taskId, runId);
            }
            return run;
        }

        /**
         * The app's createService call on the site's portal: a new service of the token's user.
         */
        public JSONObject createService(String token, String targetType, String name) throws Exception {
            // createParameters is itself a JSON string, carrying only the name.
            return new JSONObject(portalPost("/createService", token, "targetType", targetType,
                    "createParameters", new JSONObject().put("name", name).toString()).body());
        }

        /**
         * The app's delete of the token's user's item on the site's portal.
         */
        public void deleteItem(String token, String itemId) throws Exception {
            // The response is not checked.
            portalPost("/items/" + itemId + "/delete", token);
        }

        /**
         * A form POST to the token's user's content on the site's portal.
         */
        private HttpResponse<String> portalPost(String path, String token, String... form) throws Exception {
            // The user's content path on the portal, with the token as a query parameter and the
            // form in the body.
            return send(HttpRequest.newBuilder(URI.create(portal.url("/portal/sharing/rest/content/users/" + users.get(token) + path + "?token=" + token)))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form(form))));
        }

        /**
         * The ids of the workbook's datasets.
         */
        public List<String> datasets(String service, String token) throws Exception {
            List<String> ids = new ArrayList<>();
            // Each entry of the datasets array is cast to String, so the array must hold plain
            // ids.
            new JSONObject(get("/rest/services/" + service + "/WorkspaceServer", token).body()).getJSONArray("datasets").forEach(id -> ids.add((String) id));
            return ids;
        }

        public HttpResponse<String> deleteDatasets(String service, String token, List<String> ids) throws Exception {
            // The ids are sent as a JSON array string in the form field "datasets".
            return post("/rest/services/" + service + "/WorkspaceServer/deleteDatasets", token, "datasets", new org.json.JSONArray(ids).toString());
        }

        /**
         * The result id of the tool, executed in the workbook, once it has run.
         */
        public String executed(String service, String token, String tool) throws Exception {
            // The tool is parsed to find its outDataset. For example, "d" is asked for as ["d"],
            // and the new id is read from the response key "d".
            String id = new JSONObject(post("/rest/services/" + service + "/WorkspaceServer/execute", token, "tools", "[" + tool + "]",
                    "outDatasets", "[\"" + new JSONObject(tool).getString("outDataset") + "\"]").body()).getString(new JSONObject(tool).getString("outDataset"));
            // Waits until the result dataset is imported before its id is returned.
            dataset(service, token, id);
            return id;
        }

        /**
         * A file posted as the named multipart part.
         */
        public HttpResponse<String> multipart(String path, String token, String part, String fileName, byte[] content) throws Exception {
            // A new random boundary for each request.
            String boundary = "example" + UUID.randomUUID();
            // The part header ends in a blank line (CRLF CRLF); the content follows with no
            // encoding.
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // ofByteArrays sends head, content and tail one after another as the body.
            return send(HttpRequest.newBuilder(uri(path, token)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail))));
        }

        /**
         * The body of a form POST as bytes.
         */
        public byte[] download(String path, String token, String... form) throws Exception {
            // Like the form post, but the body comes back as bytes. The status is not checked, so
            // an error body is returned as if it were the file.
            return client.send(HttpRequest.newBuilder(uri(path, token)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(form))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        }

        /**
         * Keys and values in turn, each URL-encoded. Only the first pair has no "&" before it. An
         * odd count throws on the last key.
         */
        private static String form(String... keysAndValues) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
            }
            return form.toString();
        }

        private URI uri(String path, String token) {
            // The token is added as a query parameter, after "&" if the path already has a query.
            // For example, "/insights/upload?serviceUrl=x" becomes
            // ".../insights/upload?serviceUrl=x&token=t". A null token adds nothing.
            return URI.create("http://localhost:" + port + "/arcgis" + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "token=" + token));
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            // Every call through here reads the body as a String.
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        @Override
        public void close() throws Exception {
            // Stops the Jetty server, then the portal, then deletes the site copy; deleteQuietly
            // ignores failures.
            server.stop();
            portal.close();
            FileUtils.deleteQuietly(home.toFile());
        }

        /**
         * An inner class, so it reads the host's users map and config files.
         */
        private final class HostServlet extends HttpServlet {

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The path below /arcgis, split on "/". For example,
                // "/rest/services/Hosted/ExampleWorkbook/WorkspaceServer/query" gives [rest,
                // services, Hosted, ExampleWorkbook, WorkspaceServer, query].
                List<String> path = Arrays.asList(request.getPathInfo().substring(1).split("/"));
                // Handled before any token lookup: the data store asks for it with its own token,
                // which is not in users.
                if (path.equals(List.of("datastoreadmin", "getUserInfo"))) {
                    serveUserInfo(request, response);
                    return;
                }
                // A missing token and a token that is not in users both leave user null.
                String user = request.getParameter("token") == null ? null : users.get(request.getParameter("token"));
                int workspaceServer = path.indexOf("WorkspaceServer");
                // WorkspaceServer at index 4 under rest means the shape rest/services/folder/name.
                // The service name joins folder and name, for example "Hosted/ExampleWorkbook".
                // Any other shape gets no tokens.
                Map<String, String> tokens = workspaceServer == 4 && path.get(0).equals("rest")
                        ? Map.of("serviceName", path.get(2) + "/" + path.get(3)) : Map.of();
                RRequest rrequest = new RRequest(request, response, user, tokens);
                if (user != null) {
                    // the signed-in user owns the site's services
                    rrequest.put("userRoles", new UserRoles(user, new String[]{"owner"}));
                }
                try {
                    if (!tokens.isEmpty()) {
                        // RequestHandler gets only the segments after WorkspaceServer: [query] for
                        // a query, [dataset, id, publish] for a publish, and an empty list for the
                        // service root.
                        new RequestHandler(path.subList(workspaceServer + 1, path.size())).service(rrequest);
                    } else if (path.get(0).equals("insights")) {
                        // Paths starting with insights go to the app handler; everything else that
                        // did not match above gets 404.
                        new InsightsRequestHandler().service(rrequest);
                    } else {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                } catch (HttpException e) {
                    // HttpException keeps its own status and message; details are the error
                    // messages the request gathered.
                    sendError(response, e.getStatus(), e.getMessage(), rrequest.getErrorMessages());
                } catch (RuntimeException e) {
                    // String.valueOf turns a null message into "null" instead of failing.
                    sendError(response, 500, String.valueOf(e.getMessage()), rrequest.getErrorMessages());
                }
            }

            private void sendError(HttpServletResponse response, int status, String message, List<String> details) throws IOException {
                // Writes {"error":{"code","message","details"}}; insert retries while a body has
                // this error key.
                response.setStatus(status);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(new JSONObject().put("error", new JSONObject().put("code", status)
                        .put("message", message).put("details", details)).toString());
            }

            /**
             * The data store's users: here the one of the data item's JDBC connection.
             */
            private void serveUserInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Checks only that a token parameter is present, not that it is known; without one
                // the answer is 403.
                if (request.getParameter("token") == null) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                JSONObject jdbc = new JSONObject(read("config-store/data/items/relational-datastore.json"))
                        .getJSONObject("info").getJSONObject("JDBCConnection");
                response.setContentType("application/json;charset=utf-8");
                // Answers with the login and password of the data item's JDBC connection, as a
                // JSON object.
                response.getWriter().write(new JSONObject().put("login", jdbc.getString("username"))
                        .put("password", jdbc.getString("password")).toString());
            }
        }
    }
}
