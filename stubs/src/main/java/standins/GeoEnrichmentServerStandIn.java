// Stand-in for the GeoEnrichment web service (an outside web service), written for this project.
package standins;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the GeoEnrichment web service. It answers POST {url}/GeoEnrichment/Enrich: for each
 * study area it computes each requested variable as the variable's density (value per square unit,
 * given to the stand-in) times the area of the study area. A polygon's area is taken from its rings
 * in the coordinate units; a point's study area is the ring buffer of the request's first radius
 * (a radius of 1 when the request names none), so its area is pi * r * r in the buffer's units.
 * Variables the stand-in does not know are left out of the answer, as the service does.
 */
public class GeoEnrichmentServerStandIn extends FormJsonService {

    private static final String PATH = "/arcgis/rest/services/World/GeoenrichmentServer";

    private final Map<String, Double> densities;

    /** @param densities variable full name (e.g. "KeyFacts.TOTPOP") to its value per square unit */
    public GeoEnrichmentServerStandIn(Map<String, Double> densities) throws IOException {
        this.densities = densities;
    }

    public String url() {
        return url(PATH);
    }

    @Override
    protected Object answer(String path, Map<String, String> params) throws IOException {
        if (!path.equals(PATH + "/GeoEnrichment/Enrich")) {
            throw new IOException("no such operation: " + path);
        }
        List<Object> fields = new ArrayList<>();
        Map<String, Double> known = new LinkedHashMap<>();
        for (JsonNode variable : json(params.get("analysisVariables"))) {
            Double density = densities.get(variable.asText());
            if (density != null) {
                String name = variable.asText().substring(variable.asText().indexOf('.') + 1);
                known.put(name, density);
                fields.add(Map.of("name", name, "alias", name, "fullName", variable.asText(), "type", "esriFieldTypeDouble"));
            }
        }
        JsonNode radii = json(params.get("studyAreasOptions")).path("bufferRadii");
        double radius = radii.size() > 0 ? radii.get(0).asDouble() : 1;

        List<Object> features = new ArrayList<>();
        for (JsonNode studyArea : json(params.get("studyAreas"))) {
            JsonNode geometry = studyArea.path("geometry");
            double area = geometry.has("rings") ? ringsArea(geometry.get("rings")) : Math.PI * radius * radius;
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("oid", studyArea.path("attributes").path("oid").asInt());
            known.forEach((name, density) -> attributes.put(name, density * area));
            features.add(Map.of("attributes", attributes));
        }
        Map<String, Object> featureSet = Map.of("fields", fields, "features", features);
        return Map.of("results", List.of(Map.of("paramName", "GeoEnrichmentResult",
                "value", Map.of("FeatureSet", List.of(featureSet)))), "messages", List.of());
    }

    /** Outer rings run clockwise and holes counter-clockwise, so the signed sum is the area. */
    private static double ringsArea(JsonNode rings) {
        double sum = 0;
        for (JsonNode ring : rings) {
            for (int i = 0; i + 1 < ring.size(); i++) {
                sum += ring.get(i).get(0).asDouble() * ring.get(i + 1).get(1).asDouble()
                        - ring.get(i + 1).get(0).asDouble() * ring.get(i).get(1).asDouble();
            }
        }
        return Math.abs(sum) / 2;
    }
}
