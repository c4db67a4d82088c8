// Stand-in for a geocode server (an outside web service), written for this project.
package standins;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for a geocode server (a locator service on the web). It answers the two requests that
 * the project's geocode client makes: POST {url} for the locator's properties (spatial reference and
 * batch size) and POST {url}/geocodeAddresses for a batch of address records. Addresses are looked
 * up in the small table the stand-in is given; a record matches a row when each of its address
 * fields equals the row's value, ignoring case and surrounding blanks.
 */
public class GeocodeServerStandIn extends FormJsonService {

    private static final String PATH = "/arcgis/rest/services/Locator/GeocodeServer";

    private final int wkid;
    private final int batchSize;
    private final Map<Map<String, String>, double[]> table = new LinkedHashMap<>();

    public GeocodeServerStandIn(int wkid, int batchSize) throws IOException {
        this.wkid = wkid;
        this.batchSize = batchSize;
    }

    /** Adds a row to the table: the address fields (geocoder field name to value) and its point. */
    public GeocodeServerStandIn add(Map<String, String> address, double x, double y) {
        table.put(normalized(address), new double[] {x, y});
        return this;
    }

    public String url() {
        return url(PATH);
    }

    private static Map<String, String> normalized(Map<String, String> address) {
        Map<String, String> key = new TreeMap<>();
        address.forEach((field, value) -> key.put(field, value == null ? "" : value.trim().toLowerCase(Locale.ROOT)));
        return key;
    }

    @Override
    protected Object answer(String path, Map<String, String> params) throws IOException {
        if (path.equals(PATH)) {
            return Map.of("spatialReference", Map.of("wkid", wkid), "locatorProperties", Map.of("MaxBatchSize", batchSize));
        }
        if (!path.equals(PATH + "/geocodeAddresses")) {
            throw new IOException("no such operation: " + path);
        }
        JsonNode records = json(params.get("addresses")).path("records");
        if (records.size() > batchSize) {
            throw new IOException("more than " + batchSize + " records in one request");
        }
        List<Object> locations = new ArrayList<>();
        for (JsonNode record : records) {
            JsonNode attributes = record.path("attributes");
            Map<String, String> address = new LinkedHashMap<>();
            for (Iterator<String> it = attributes.fieldNames(); it.hasNext(); ) {
                String field = it.next();
                if (!field.equals("OBJECTID")) {
                    address.put(field, attributes.get(field).isNull() ? null : attributes.get(field).asText());
                }
            }
            double[] point = table.get(normalized(address));
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("address", String.join(", ", address.values()));
            location.put("location", point == null ? null : Map.of("x", point[0], "y", point[1]));
            location.put("score", point == null ? 0 : 100);
            location.put("attributes", Map.of("ResultID", attributes.path("OBJECTID").asInt(), "Status", point == null ? "U" : "M"));
            locations.add(location);
        }
        return Map.of("spatialReference", Map.of("wkid", wkid), "locations", locations);
    }
}
