// Stand-in for a portal with its hosting server and spatial analysis service (outside web services), written for this project.
package standins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceCfg;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.union.UnaryUnionOp;

/**
 * Stands in for a portal with its hosting server and spatial analysis service, as the project's
 * tools and the enterprise plug-in reach them: the portal's self description (the user a token
 * was issued to, the analysis service URL), computePrivateServiceUrl (this hosting server's own
 * services), createService (feature and workspace services), items (description, title update,
 * delete); hosted feature services (admin description of a service and of a layer,
 * addToDefinition, paged query of a layer held in memory); and the CalculateDensity analysis task
 * (submitJob, job status, result). A request's user is the one its token was issued to by
 * {@link #signIn}; without such a token it is "analyst".
 *
 * Built without a site, it holds its hosted layers in memory; input layers are handed to it with
 * {@link #publish}, as a publisher of the project would publish them. Built on a site's config
 * store, it is that site's hosting server: it writes its services into the store's folder Hosted
 * (feature services with their layer definitions, workspace services with their portal item), and
 * a hosted layer is a table in the site's managed data store (schema insights, named after the
 * item), or the table named by the definition's adminLayerInfo.
 *
 * CalculateDensity here is a quartic kernel density of the input points (weighted by the
 * population field when one is named) on a grid of cells an eighth of the radius wide, whose
 * values are put into equal-interval classes; each class becomes one polygon (class, value_min,
 * value_max; lower-case, as a hosting server's database names them) of its cells, cells without
 * density are left out. Coordinates in wkid 4326 are
 * measured on a local equirectangular plane, other coordinates as meters.
 *
 * For a page's refresh task it serves the web app's page-refresh script (a page with nothing to
 * run), lists its hosting server as the portal's servers, answers an item's data to its owner, and
 * keeps each task run's status and result that the run's update sends.
 */
public class AnalysisServerStandIn extends FormJsonService {

    private static final String PORTAL = "/portal/sharing/rest";
    private static final String USER = "analyst";
    private static final String SERVER = "/server/";
    private static final String SERVICES = "/server/rest/services/Hosted/";
    private static final String ADMIN = "/server/rest/admin/services/Hosted/";
    private static final String TASKS = "/server/rest/services/System/SpatialAnalysisTools/GPServer";
    private static final String REFRESH_PAGE_SCRIPT = "/portal/apps/insights/tasks/refreshPage.html";
    private static final String HOSTED = "Hosted";
    private static final String SCHEMA = "insights";
    private static final int PAGE = 2;
    private static final double METERS_PER_DEGREE = 111_319.49;
    private static final Map<String, Double> METERS = Map.of("METERS", 1.0, "KILOMETERS", 1000.0, "FEET", 0.3048,
            "YARDS", 0.9144, "MILES", 1609.344, "NAUTICALMILES", 1852.0);
    private static final Map<String, Double> SQUARE_METERS = Map.of("SQUAREMETERS", 1.0, "SQUAREKILOMETERS", 1e6,
            "SQUAREMILES", 2_589_988.110336, "SQUAREFEET", 0.09290304, "SQUAREYARDS", 0.83612736, "HECTARES", 1e4,
            "ACRES", 4046.8564224);
    private static final Map<String, String> SQL_TYPES = Map.of("esriFieldTypeOID", "integer PRIMARY KEY",
            "esriFieldTypeSmallInteger", "smallint", "esriFieldTypeInteger", "integer", "esriFieldTypeBigInteger", "bigint",
            "esriFieldTypeSingle", "real", "esriFieldTypeDouble", "double precision", "esriFieldTypeDate", "timestamp");

    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, String> jobs = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> items = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> taskRuns = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final GeometryFactory factory = new GeometryFactory();
    private final ConfigStore site;
    private final DataItem dataStore;

    public AnalysisServerStandIn() throws IOException {
        site = null;
        dataStore = null;
    }

    /**
     * The hosting server of the site whose config store is given; its data store is the site's
     * managed data item. The portal holds an item for each service of the site's root folder that
     * names one.
     */
    public AnalysisServerStandIn(Path configStore) throws IOException, AdminException {
        site = new ConfigStore(configStore);
        dataStore = new DataspaceManager(configStore.resolve("data").resolve("items"))
                .findItems(DataItemFilter.newManagedFilter(true)).get(0);
        for (ServiceCfg cfg : site.getAllServiceCfgs("")) {
            String itemId = site.getService("", cfg.getName(), cfg.getType()).getPortalItemId();
            if (itemId != null) {
                newItem(itemId, null, cfg.getName(), cfg.getType(), url(SERVER + "rest/services/" + cfg.getName() + "/" + cfg.getType()));
            }
        }
    }

    /** The portal's sharing URL, as the project's request service is given it. */
    public String portalUrl() {
        return url(PORTAL);
    }

    /** A new token of the user. */
    public String signIn(String user) {
        String token = UUID.randomUUID().toString();
        users.put(token, user);
        return token;
    }

    /**
     * Hosts a feature service of the given features (Esri JSON, point geometries) in the given
     * spatial reference; gives its item id and URL.
     */
    public String[] publish(String name, JsonNode features, int wkid) {
        Service service = newService(name);
        service.wkid = wkid;
        service.geometryType = "esriGeometryPoint";
        features.forEach(service.features::add);
        newItem(service.itemId, USER, name, "Feature Service", url(SERVICES + name + "/FeatureServer"));
        return new String[] {service.itemId, url(SERVICES + name + "/FeatureServer")};
    }

    private Service newService(String name) {
        Service service = new Service();
        service.itemId = "item" + ids.incrementAndGet();
        services.put(name, service);
        return service;
    }

    /** The last status and result that the user's task run was updated with, or null. */
    public Map<String, Object> taskRun(String user, String taskId, String runId) {
        return taskRuns.get(user + "/" + taskId + "/" + runId);
    }

    @Override
    protected Object answer(String path, Map<String, String> params) throws IOException {
        // A token that signIn did not issue, or no token at all, is taken as the user "analyst" in
        // this stub, while a portal rejects a request that carries an invalid token.
        String user = users.getOrDefault(params.getOrDefault("token", ""), USER);
        if (path.equals(PORTAL + "/portals/self")) {
            return Map.of("user", Map.of("username", user), "helperServices", Map.of("analysis", Map.of("url", url(TASKS))));
        }
        if (path.equals(PORTAL + "/portals/self/servers")) {
            return Map.of("servers", List.of(Map.of("url", url("/server"), "adminUrl", url("/server"), "serverRole", "HOSTING_SERVER")));
        }
        if (path.equals(REFRESH_PAGE_SCRIPT)) {
            return "<!DOCTYPE html><title>Refresh page</title>";
        }
        if (path.startsWith(PORTAL + "/community/users/" + user + "/tasks/") && path.endsWith("/update")) {
            String[] parts = path.substring((PORTAL + "/community/users/" + user + "/tasks/").length()).split("/");
            taskRuns.put(user + "/" + parts[0] + "/" + parts[2], Map.of("status", params.get("status"), "result", json(params.get("result"))));
            return Map.of("success", true);
        }
        if (path.startsWith(PORTAL + "/content/items/") && path.endsWith("/data")) {
            String itemId = path.substring((PORTAL + "/content/items/").length(), path.length() - "/data".length());
            // Only the item's owner gets its data here, while a portal also serves an item's data
            // to users it is shared with and to anyone when the item is public.
            if (!user.equals(item(itemId).path("owner").asText())) {
                throw new IOException("access to item " + itemId + " denied");
            }
            // the data of a service's item: this portal keeps none
            return Map.of();
        }
        if (path.equals(PORTAL + "/portals/self/servers/computePrivateServiceUrl")) {
            String serviceUrl = params.getOrDefault("serviceUrl", "");
            return serviceUrl.startsWith(url(SERVER)) ? Map.of("privateServiceUrl", serviceUrl) : Map.of();
        }
        if (path.equals(PORTAL + "/content/users/" + user + "/createService")) {
            return createService(user, params.get("targetType"), (ObjectNode) json(params.get("createParameters")));
        }
        if (path.startsWith(PORTAL + "/content/users/" + user + "/items/")) {
            String[] parts = path.substring((PORTAL + "/content/users/" + user + "/items/").length()).split("/");
            ObjectNode item = item(parts[0]);
            if (parts.length == 2 && parts[1].equals("update")) {
                // Only the title is changed here, and every other update parameter is ignored,
                // while a portal's item update also sets the other item properties it is given.
                item.put("title", params.getOrDefault("title", item.get("title").asText()));
                return Map.of("success", true, "id", parts[0]);
            }
            // This stub does not check that the item belongs to the user named in the path, while
            // a portal lets only the item's owner or an administrator delete it.
            if (parts.length == 2 && parts[1].equals("delete")) {
                delete(item);
                return Map.of("success", true, "itemId", parts[0]);
            }
        }
        if (path.startsWith(PORTAL + "/content/items/") && path.indexOf('/', (PORTAL + "/content/items/").length()) < 0) {
            return item(path.substring((PORTAL + "/content/items/").length()));
        }
        if (path.equals(TASKS + "/CalculateDensity/submitJob")) {
            String jobId = "job" + ids.incrementAndGet();
            // The density is computed before submitJob answers, so the job is finished by the time
            // its id is returned.
            jobs.put(jobId, calculateDensity(params));
            return Map.of("jobId", jobId, "jobStatus", "esriJobSubmitted");
        }
        if (path.startsWith(TASKS + "/CalculateDensity/jobs/")) {
            String[] parts = path.substring((TASKS + "/CalculateDensity/jobs/").length()).split("/");
            String outputUrl = jobs.get(parts[0]);
            if (outputUrl == null) {
                throw new IOException("no such job: " + parts[0]);
            }
            if (parts.length == 1) {
                // Every status request for a known job reports esriJobSucceeded at once, while a
                // geoprocessing service runs a job asynchronously and may report it as submitted
                // or executing before it succeeds.
                return Map.of("jobId", parts[0], "jobStatus", "esriJobSucceeded",
                        "results", Map.of("resultLayer", Map.of("paramUrl", "results/resultLayer")));
            }
            return Map.of("paramName", "resultLayer", "value", Map.of("url", outputUrl + "/0"));
        }
        if (site != null && path.startsWith(ADMIN) && path.contains("/FeatureServer")) {
            String[] parts = path.substring(ADMIN.length()).split("/");
            ObjectNode definition = definition(parts[0]);
            if (parts.length == 2) {
                return describe(definition);
            }
            if (parts.length == 3 && parts[2].equals("addToDefinition")) {
                return addToDefinition(definition, (ObjectNode) json(params.get("addToDefinition")));
            }
            if (parts.length == 3 && parts[2].matches("\\d+")) {
                return layer(definition, Integer.parseInt(parts[2]));
            }
        }
        if (path.startsWith(ADMIN) && path.endsWith("/FeatureServer")) {
            String name = path.substring(ADMIN.length(), path.length() - "/FeatureServer".length());
            return describe(name, service(name));
        }
        // This query only pages through layer 0's features held in memory and ignores where,
        // outFields, geometry and the other query parameters that a feature service applies.
        if (path.startsWith(SERVICES) && path.endsWith("/FeatureServer/0/query")) {
            Service service = service(path.substring(SERVICES.length(), path.length() - "/FeatureServer/0/query".length()));
            int offset = Integer.parseInt(params.getOrDefault("resultOffset", "0"));
            int count = Math.min(PAGE, Integer.parseInt(params.getOrDefault("resultRecordCount", String.valueOf(PAGE))));
            int end = Math.min(service.features.size(), offset + count);
            return Map.of("features", service.features.subList(Math.min(offset, end), end), "exceededTransferLimit", end < service.features.size());
        }
        throw new IOException("no such resource: " + path);
    }

    /**
     * A new item of the user and its service: a workspace service, or a feature service whose
     * definition starts from the create parameters.
     */
    private Map<String, Object> createService(String user, String targetType, ObjectNode createParameters) throws IOException {
        String name = createParameters.path("name").asText();
        String itemId = UUID.randomUUID().toString().replace("-", "");
        boolean workspace = "workspaceService".equals(targetType);
        String serviceUrl = url(SERVICES + name + (workspace ? "/WorkspaceServer" : "/FeatureServer"));
        if (site == null) {
            newService(name).itemId = itemId;
        } else {
            ObjectNode config = MAPPER.createObjectNode().put("serviceName", name).put("type", workspace ? "WorkspaceServer" : "FeatureServer");
            config.putObject("portalProperties").putArray("portalItems").addObject().put("itemID", itemId);
            if (!workspace) {
                ObjectNode definition = createParameters.deepCopy().put("serviceItemId", itemId);
                config.set("jsonProperties", definition);
                definition.putObject("adminServiceInfo").putObject("database").putObject("datasource").put("name", dataStore.getPath());
                if (!definition.has("layers")) {
                    definition.putObject("layers");
                }
                definition.putObject("tables");
            }
            store(config);
        }
        newItem(itemId, user, name, workspace ? createParameters.path("itemType").asText("Insights Workbook") : "Feature Service", serviceUrl);
        return Map.of("success", true, "serviceItemId", itemId, "encodedServiceURL", serviceUrl, "name", name);
    }

    private void newItem(String itemId, String owner, String name, String type, String serviceUrl) {
        items.put(itemId, MAPPER.createObjectNode().put("id", itemId).put("owner", owner).put("name", name).put("title", name)
                .put("type", type).put("url", serviceUrl));
    }

    private ObjectNode item(String itemId) throws IOException {
        ObjectNode item = items.get(itemId);
        if (item == null) {
            throw new IOException("no such item: " + itemId);
        }
        return item;
    }

    /** Deletes the item with its service and the tables made for that service. */
    private void delete(ObjectNode item) throws IOException {
        String itemId = item.get("id").asText();
        items.remove(itemId);
        services.values().removeIf(s -> s.itemId.equals(itemId));
        if (site != null && item.get("type").asText().equals("Feature Service")) {
            ObjectNode definition = definition(item.get("name").asText());
            for (JsonNode layer : layers(definition)) {
                String table = layer.at("/adminLayerInfo/tableName").asText();
                if (table.startsWith(SCHEMA + ".hosted_" + itemId)) {
                    execute("DROP TABLE IF EXISTS " + quote(table));
                }
            }
            try {
                site.removeService(HOSTED, item.get("name").asText(), "FeatureServer");
            } catch (AdminException e) {
                throw new IOException(e);
            }
        }
    }

    private void store(ObjectNode config) throws IOException {
        try {
            site.putService(HOSTED, new com.esri.arcgis.discovery.admin.services.Service(new JSONObject(MAPPER.writeValueAsString(config))));
        } catch (AdminException e) {
            throw new IOException(e);
        }
    }

    /** The feature service's configuration in the site's config store. */
    private ObjectNode definition(String name) throws IOException {
        try {
            com.esri.arcgis.discovery.admin.services.Service service = site.getService(HOSTED, name, "FeatureServer");
            if (service == null) {
                throw new IOException("no such service: " + name);
            }
            return (ObjectNode) json(service.toJSON(true).toString());
        } catch (AdminException e) {
            throw new IOException(e);
        }
    }

    private static List<JsonNode> layers(ObjectNode config) {
        List<JsonNode> layers = new ArrayList<>();
        config.path("jsonProperties").path("layers").forEach(layers::add);
        config.path("jsonProperties").path("tables").forEach(layers::add);
        return layers;
    }

    private static Object describe(ObjectNode config) {
        ObjectNode description = config.get("jsonProperties").deepCopy();
        for (String kind : new String[] {"layers", "tables"}) {
            ArrayNode list = MAPPER.createArrayNode();
            description.path(kind).forEach(list::add);
            description.set(kind, list);
        }
        return description;
    }

    private static JsonNode layer(ObjectNode config, int id) throws IOException {
        for (JsonNode layer : layers(config)) {
            if (layer.path("id").asInt(-1) == id) {
                return layer;
            }
        }
        throw new IOException("no such layer: " + id);
    }

    /**
     * Adds each layer and table to the service with the next free id; one without a table of its
     * own in adminLayerInfo gets a new table of its fields (and a geometry column "shape").
     */
    private Map<String, Object> addToDefinition(ObjectNode config, ObjectNode added) throws IOException {
        ObjectNode definition = (ObjectNode) config.get("jsonProperties");
        int next = 0;
        for (JsonNode layer : layers(config)) {
            next = Math.max(next, layer.path("id").asInt() + 1);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        for (String kind : new String[] {"layers", "tables"}) {
            List<Object> ids = new ArrayList<>();
            for (JsonNode node : added.path(kind)) {
                ObjectNode layer = (ObjectNode) node;
                int id = layer.path("id").asInt(next);
                if (definition.path("layers").has(String.valueOf(id)) || definition.path("tables").has(String.valueOf(id))) {
                    id = next;
                }
                next = Math.max(next, id + 1);
                layer.put("id", id);
                if (!layer.has("capabilities")) {
                    layer.put("capabilities", definition.path("capabilities").asText("Query"));
                }
                if (!layer.at("/adminLayerInfo/tableName").isTextual()) {
                    createTable(definition.get("serviceItemId").asText(), layer);
                }
                ((ObjectNode) definition.get(kind)).set(String.valueOf(id), layer);
                ids.add(Map.of("id", id, "name", layer.path("name").asText()));
            }
            answer.put(kind, ids);
        }
        store(config);
        return answer;
    }

    /** A new table in the data store for the layer, named in its adminLayerInfo. */
    private void createTable(String itemId, ObjectNode layer) throws IOException {
        String table = SCHEMA + ".hosted_" + itemId + "_" + layer.get("id").asInt();
        List<String> columns = new ArrayList<>();
        for (JsonNode field : layer.path("fields")) {
            String type = field.path("type").asText();
            String sql = SQL_TYPES.get(type);
            if (sql == null) {
                sql = type.equals("esriFieldTypeString") && field.has("length") ? "varchar(" + field.get("length").asInt() + ")" : "text";
            }
            columns.add(quote(field.get("name").asText()) + " " + sql);
        }
        ObjectNode adminLayerInfo = layer.putObject("adminLayerInfo").put("tableName", table);
        if (layer.hasNonNull("geometryType")) {
            columns.add("shape sde.st_geometry");
            adminLayerInfo.putObject("geometryField").put("name", "shape");
            ObjectNode extent = layer.path("extent").deepCopy();
            ((ObjectNode) extent.get("spatialReference")).put("sdesrid", extent.at("/spatialReference/wkid").asInt());
            adminLayerInfo.set("tableExtent", extent);
        }
        execute("CREATE TABLE " + quote(table) + " (" + String.join(", ", columns) + ")");
    }

    private Connection connect() throws SQLException {
        JSONObject jdbc = dataStore.getInfo().getJSONObject("JDBCConnection");
        return DriverManager.getConnection(jdbc.getString("url"), jdbc.getString("username"), jdbc.getString("password"));
    }

    private void execute(String sql) throws IOException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** A (schema-qualified) name quoted part by part. */
    private static String quote(String name) {
        List<String> parts = new ArrayList<>();
        for (String part : name.split("\\.")) {
            parts.add("\"" + part.replace("\"", "\"\"") + "\"");
        }
        return String.join(".", parts);
    }

    private Service service(String name) throws IOException {
        Service service = services.get(name);
        if (service == null) {
            throw new IOException("no such service: " + name);
        }
        return service;
    }

    private Object describe(String name, Service service) {
        Envelope envelope = new Envelope();
        for (JsonNode feature : service.features) {
            JsonNode g = feature.path("geometry");
            if (g.has("x")) {
                envelope.expandToInclude(g.get("x").asDouble(), g.get("y").asDouble());
            }
            for (JsonNode ring : g.path("rings")) {
                ring.forEach(p -> envelope.expandToInclude(p.get(0).asDouble(), p.get(1).asDouble()));
            }
        }
        Map<String, Object> layer = new LinkedHashMap<>();
        layer.put("id", 0);
        layer.put("name", name);
        layer.put("objectIdField", "OBJECTID");
        layer.put("displayField", "class");
        layer.put("geometryType", service.geometryType);
        layer.put("maxRecordCount", PAGE);
        layer.put("fields", densityFields());
        layer.put("adminLayerInfo", Map.of("geometryField", Map.of("name", "Shape"), "tableName", name));
        layer.put("extent", extent(envelope, service.wkid));
        return Map.of("serviceItemId", service.itemId, "layers", List.of(layer), "tables", List.of());
    }

    private static List<Object> densityFields() {
        return List.of(field("OBJECTID", "esriFieldTypeOID"), field("class", "esriFieldTypeInteger"),
                field("value_min", "esriFieldTypeDouble"), field("value_max", "esriFieldTypeDouble"));
    }

    private static Map<String, Object> extent(Envelope envelope, int wkid) {
        return Map.of("xmin", envelope.getMinX(), "ymin", envelope.getMinY(), "xmax", envelope.getMaxX(),
                "ymax", envelope.getMaxY(), "spatialReference", Map.of("wkid", wkid));
    }

    private static Map<String, Object> field(String name, String type) {
        return Map.of("name", name, "alias", name, "type", type);
    }

    private static String unit(String text) {
        return text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
    }

    /** The service name and layer id of a layer URL of this hosting server. */
    private String[] layerOf(String layerUrl) {
        String[] parts = layerUrl.substring(url(SERVICES).length()).split("/");
        return new String[] {parts[0], parts.length > 2 ? parts[2] : "0"};
    }

    /** The points of the input layer: x, y, weight; and their wkid. */
    private int readPoints(String inputUrl, String field, List<double[]> points) throws IOException {
        String[] layerOf = layerOf(inputUrl);
        if (site == null) {
            Service input = service(layerOf[0]);
            for (JsonNode feature : input.features) {
                JsonNode g = feature.path("geometry");
                if (g.has("x") && !g.get("x").isNull()) {
                    double weight = field == null || field.isEmpty() ? 1 : feature.path("attributes").path(field).asDouble(0);
                    points.add(new double[] {g.get("x").asDouble(), g.get("y").asDouble(), weight});
                }
            }
            return input.wkid;
        }
        JsonNode layer = layer(definition(layerOf[0]), Integer.parseInt(layerOf[1]));
        String shape = quote(layer.at("/adminLayerInfo/geometryField/name").asText());
        String weight = field == null || field.isEmpty() ? "1" : quote(field);
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT public.st_x(" + shape + "), public.st_y(" + shape + "), " + weight
                     + " FROM " + quote(layer.at("/adminLayerInfo/tableName").asText()) + " WHERE " + shape + " IS NOT NULL")) {
            while (rs.next()) {
                points.add(new double[] {rs.getDouble(1), rs.getDouble(2), rs.getDouble(3)});
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return layer.at("/extent/spatialReference/wkid").asInt(layer.at("/adminLayerInfo/tableExtent/spatialReference/wkid").asInt());
    }

    /** Runs the density into the output service named in outputName; gives that service's URL. */
    private String calculateDensity(Map<String, String> params) throws IOException {
        String inputUrl = json(params.get("inputLayer")).path("url").asText();
        String outputUrl = json(params.get("outputName")).path("serviceProperties").path("serviceUrl").asText();
        String outputName = layerOf(outputUrl)[0];
        String field = params.get("field");
        Double radiusUnit = METERS.get(unit(params.getOrDefault("radiusUnits", "Meters")));
        Double areaUnit = SQUARE_METERS.get(unit(params.getOrDefault("areaUnits", "SquareKilometers")));
        if (radiusUnit == null || areaUnit == null) {
            throw new IOException("unknown units: " + params.get("radiusUnits") + ", " + params.get("areaUnits"));
        }
        double radius = Double.parseDouble(params.get("radius")) * radiusUnit;
        int classes = Integer.parseInt(params.getOrDefault("numClasses", "10"));

        // the points on a plane in meters: x, y, weight
        List<double[]> points = new ArrayList<>();
        int wkid = readPoints(inputUrl, field, points);
        boolean geographic = wkid == 4326;
        double latitude = 0;
        for (double[] p : points) {
            latitude += p[1];
        }
        double scaleY = geographic ? METERS_PER_DEGREE : 1;
        double scaleX = geographic ? METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude / Math.max(1, points.size()))) : 1;
        Envelope extent = new Envelope();
        points.forEach(p -> extent.expandToInclude(p[0] * scaleX, p[1] * scaleY));
        extent.expandBy(radius);
        double cell = Math.max(radius / 8, Math.sqrt(extent.getArea() / 1e6));

        int columns = (int) Math.ceil(extent.getWidth() / cell);
        int rows = (int) Math.ceil(extent.getHeight() / cell);
        double[][] density = new double[columns][rows];
        double max = 0;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                double cx = extent.getMinX() + (i + 0.5) * cell;
                double cy = extent.getMinY() + (j + 0.5) * cell;
                double sum = 0;
                for (double[] p : points) {
                    double d2 = (Math.pow(p[0] * scaleX - cx, 2) + Math.pow(p[1] * scaleY - cy, 2)) / (radius * radius);
                    if (d2 < 1) {
                        sum += p[2] * 3 / (Math.PI * radius * radius) * (1 - d2) * (1 - d2);
                    }
                }
                density[i][j] = sum * areaUnit;
                max = Math.max(max, density[i][j]);
            }
        }

        List<List<Geometry>> cells = new ArrayList<>();
        for (int k = 0; k < classes; k++) {
            cells.add(new ArrayList<>());
        }
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                if (density[i][j] > 0) {
                    int k = Math.min(classes, Math.max(1, (int) Math.ceil(density[i][j] / max * classes)));
                    double x = extent.getMinX() + i * cell;
                    double y = extent.getMinY() + j * cell;
                    cells.get(k - 1).add(factory.toGeometry(new Envelope(x / scaleX, (x + cell) / scaleX, y / scaleY, (y + cell) / scaleY)));
                }
            }
        }
        List<Object[]> areas = new ArrayList<>();
        for (int k = 1; k <= classes; k++) {
            if (!cells.get(k - 1).isEmpty()) {
                areas.add(new Object[] {k, max * (k - 1) / classes, max * k / classes, UnaryUnionOp.union(cells.get(k - 1))});
            }
        }
        if (site == null) {
            Service output = service(outputName);
            output.wkid = wkid;
            output.geometryType = "esriGeometryPolygon";
            output.features.clear();
            for (Object[] area : areas) {
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("OBJECTID", output.features.size() + 1);
                attributes.put("class", area[0]);
                attributes.put("value_min", area[1]);
                attributes.put("value_max", area[2]);
                Map<String, Object> geometry = Map.of("rings", rings((Geometry) area[3]), "spatialReference", Map.of("wkid", wkid));
                output.features.add(MAPPER.valueToTree(Map.of("attributes", attributes, "geometry", geometry)));
            }
        } else {
            writeAreas(outputName, areas, wkid);
        }
        return outputUrl;
    }

    /** The density's areas as layer 0 of the output service, a table of the data store. */
    private void writeAreas(String outputName, List<Object[]> areas, int wkid) throws IOException {
        Envelope envelope = new Envelope();
        areas.forEach(a -> envelope.expandToInclude(((Geometry) a[3]).getEnvelopeInternal()));
        Map<String, Object> layer = new LinkedHashMap<>();
        layer.put("id", 0);
        layer.put("name", outputName);
        layer.put("type", "Feature Layer");
        layer.put("objectIdField", "OBJECTID");
        layer.put("displayField", "class");
        layer.put("geometryType", "esriGeometryPolygon");
        layer.put("fields", densityFields());
        layer.put("extent", extent(envelope, wkid));
        ObjectNode config = definition(outputName);
        addToDefinition(config, MAPPER.createObjectNode().set("layers", MAPPER.createArrayNode().add(MAPPER.valueToTree(layer))));
        String table = layer(config, 0).at("/adminLayerInfo/tableName").asText();
        try (Connection connection = connect();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO " + quote(table)
                     + " (\"OBJECTID\", \"class\", \"value_min\", \"value_max\", shape) VALUES (?, ?, ?, ?, public.st_geomfromtext(?, ?))")) {
            int objectId = 1;
            for (Object[] area : areas) {
                insert.setInt(1, objectId++);
                insert.setInt(2, (Integer) area[0]);
                insert.setDouble(3, (Double) area[1]);
                insert.setDouble(4, (Double) area[2]);
                insert.setString(5, ((Geometry) area[3]).toText());
                insert.setInt(6, wkid);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Esri rings: outer rings clockwise, holes counter-clockwise. */
    private static List<Object> rings(Geometry geometry) {
        List<Object> rings = new ArrayList<>();
        for (int n = 0; n < geometry.getNumGeometries(); n++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(n);
            rings.add(ring(polygon.getExteriorRing(), false));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                rings.add(ring(polygon.getInteriorRingN(h), true));
            }
        }
        return rings;
    }

    private static List<double[]> ring(LinearRing ring, boolean counterClockwise) {
        Coordinate[] coordinates = ring.getCoordinates();
        boolean reverse = Orientation.isCCW(coordinates) != counterClockwise;
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate c = coordinates[reverse ? coordinates.length - 1 - i : i];
            points.add(new double[] {c.x, c.y});
        }
        return points;
    }

    private static final class Service {
        private final List<JsonNode> features = new ArrayList<>();
        private String itemId;
        private String geometryType;
        private int wkid;
    }
}
