// Stand-in for a portal with its hosting server and spatial analysis service (outside web services), written for this project.
package standins;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * Stands in for a portal with its hosting server and spatial analysis service, as the density tool
 * reaches them: the portal's self description (user, analysis service URL), createService and item
 * delete; hosted feature services (admin description, paged query); and the CalculateDensity
 * analysis task (submitJob, job status, result). Input layers are handed to it with
 * {@link #publish}, as a publisher of the project would publish them.
 *
 * CalculateDensity here is a quartic kernel density of the input points (weighted by the
 * population field when one is named) on a grid of cells an eighth of the radius wide, whose
 * values are put into equal-interval classes; each class becomes one polygon (class, value_min,
 * value_max; lower-case, as a hosting server's database names them) of its cells, cells without
 * density are left out. Coordinates in wkid 4326 are
 * measured on a local equirectangular plane, other coordinates as meters.
 */
public class AnalysisServerStandIn extends FormJsonService {

    private static final String PORTAL = "/portal/sharing/rest";
    private static final String USER = "analyst";
    private static final String SERVICES = "/server/rest/services/Hosted/";
    private static final String ADMIN = "/server/rest/admin/services/Hosted/";
    private static final String TASKS = "/server/rest/services/System/SpatialAnalysisTools/GPServer";
    private static final int PAGE = 2;
    private static final double METERS_PER_DEGREE = 111_319.49;
    private static final Map<String, Double> METERS = Map.of("METERS", 1.0, "KILOMETERS", 1000.0, "FEET", 0.3048,
            "YARDS", 0.9144, "MILES", 1609.344, "NAUTICALMILES", 1852.0);
    private static final Map<String, Double> SQUARE_METERS = Map.of("SQUAREMETERS", 1.0, "SQUAREKILOMETERS", 1e6,
            "SQUAREMILES", 2_589_988.110336, "SQUAREFEET", 0.09290304, "SQUAREYARDS", 0.83612736, "HECTARES", 1e4,
            "ACRES", 4046.8564224);

    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, String> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final GeometryFactory factory = new GeometryFactory();

    public AnalysisServerStandIn() throws IOException {
    }

    /** The portal's sharing URL, as the project's request service is given it. */
    public String portalUrl() {
        return url(PORTAL);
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
        return new String[] {service.itemId, url(SERVICES + name + "/FeatureServer")};
    }

    private Service newService(String name) {
        Service service = new Service();
        service.itemId = "item" + ids.incrementAndGet();
        services.put(name, service);
        return service;
    }

    @Override
    protected Object answer(String path, Map<String, String> params) throws IOException {
        if (path.equals(PORTAL + "/portals/self")) {
            return Map.of("user", Map.of("username", USER), "helperServices", Map.of("analysis", Map.of("url", url(TASKS))));
        }
        if (path.equals(PORTAL + "/content/users/" + USER + "/createService")) {
            String name = json(params.get("createParameters")).path("name").asText();
            Service service = newService(name);
            return Map.of("success", true, "serviceItemId", service.itemId, "encodedServiceURL", url(SERVICES + name + "/FeatureServer"));
        }
        if (path.startsWith(PORTAL + "/content/users/" + USER + "/items/") && path.endsWith("/delete")) {
            String itemId = path.split("/")[path.split("/").length - 2];
            services.values().removeIf(s -> s.itemId.equals(itemId));
            return Map.of("success", true);
        }
        if (path.equals(TASKS + "/CalculateDensity/submitJob")) {
            String jobId = "job" + ids.incrementAndGet();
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
                return Map.of("jobId", parts[0], "jobStatus", "esriJobSucceeded",
                        "results", Map.of("resultLayer", Map.of("paramUrl", "results/resultLayer")));
            }
            return Map.of("paramName", "resultLayer", "value", Map.of("url", outputUrl + "/0"));
        }
        if (path.startsWith(ADMIN) && path.endsWith("/FeatureServer")) {
            String name = path.substring(ADMIN.length(), path.length() - "/FeatureServer".length());
            return describe(name, service(name));
        }
        if (path.startsWith(SERVICES) && path.endsWith("/FeatureServer/0/query")) {
            Service service = service(path.substring(SERVICES.length(), path.length() - "/FeatureServer/0/query".length()));
            int offset = Integer.parseInt(params.getOrDefault("resultOffset", "0"));
            int count = Math.min(PAGE, Integer.parseInt(params.getOrDefault("resultRecordCount", String.valueOf(PAGE))));
            int end = Math.min(service.features.size(), offset + count);
            return Map.of("features", service.features.subList(Math.min(offset, end), end), "exceededTransferLimit", end < service.features.size());
        }
        throw new IOException("no such resource: " + path);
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
        layer.put("fields", List.of(field("OBJECTID", "esriFieldTypeOID"), field("class", "esriFieldTypeInteger"),
                field("value_min", "esriFieldTypeDouble"), field("value_max", "esriFieldTypeDouble")));
        layer.put("adminLayerInfo", Map.of("geometryField", Map.of("name", "Shape"), "tableName", name));
        layer.put("extent", Map.of("xmin", envelope.getMinX(), "ymin", envelope.getMinY(), "xmax", envelope.getMaxX(),
                "ymax", envelope.getMaxY(), "spatialReference", Map.of("wkid", service.wkid)));
        return Map.of("serviceItemId", service.itemId, "layers", List.of(layer), "tables", List.of());
    }

    private static Map<String, Object> field(String name, String type) {
        return Map.of("name", name, "alias", name, "type", type);
    }

    private static String unit(String text) {
        return text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
    }

    /** Runs the density into the output service named in outputName; gives that service's URL. */
    private String calculateDensity(Map<String, String> params) throws IOException {
        String inputUrl = json(params.get("inputLayer")).path("url").asText();
        Service input = service(inputUrl.substring(url(SERVICES).length(), inputUrl.length() - "/FeatureServer/0".length()));
        String outputUrl = json(params.get("outputName")).path("serviceProperties").path("serviceUrl").asText();
        Service output = service(outputUrl.substring(url(SERVICES).length(), outputUrl.length() - "/FeatureServer".length()));
        String field = params.get("field");
        Double radiusUnit = METERS.get(unit(params.getOrDefault("radiusUnits", "Meters")));
        Double areaUnit = SQUARE_METERS.get(unit(params.getOrDefault("areaUnits", "SquareKilometers")));
        if (radiusUnit == null || areaUnit == null) {
            throw new IOException("unknown units: " + params.get("radiusUnits") + ", " + params.get("areaUnits"));
        }
        double radius = Double.parseDouble(params.get("radius")) * radiusUnit;
        int classes = Integer.parseInt(params.getOrDefault("numClasses", "10"));
        boolean geographic = input.wkid == 4326;

        // the points on a plane in meters: x, y, weight
        List<double[]> points = new ArrayList<>();
        double latitude = 0;
        for (JsonNode feature : input.features) {
            JsonNode g = feature.path("geometry");
            if (g.has("x") && !g.get("x").isNull()) {
                double weight = field == null || field.isEmpty() ? 1 : feature.path("attributes").path(field).asDouble(0);
                points.add(new double[] {g.get("x").asDouble(), g.get("y").asDouble(), weight});
                latitude += g.get("y").asDouble();
            }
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
        output.wkid = input.wkid;
        output.geometryType = "esriGeometryPolygon";
        output.features.clear();
        for (int k = 1; k <= classes; k++) {
            if (!cells.get(k - 1).isEmpty()) {
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("OBJECTID", output.features.size() + 1);
                attributes.put("class", k);
                attributes.put("value_min", max * (k - 1) / classes);
                attributes.put("value_max", max * k / classes);
                Map<String, Object> geometry = Map.of("rings", rings(UnaryUnionOp.union(cells.get(k - 1))),
                        "spatialReference", Map.of("wkid", input.wkid));
                output.features.add(MAPPER.valueToTree(Map.of("attributes", attributes, "geometry", geometry)));
            }
        }
        return outputUrl;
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
