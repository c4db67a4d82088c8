/*
 * Pulls pages of features from a supplier until it returns null or an empty list, skips null or
 * empty geometries, generalizes very dense multipaths, and groups the rest into batches keyed by a
 * running integer id. A batch is sent when adding the next feature would push it over the vertex
 * budget or when it already holds 50 features. Each batch is posted to the GeoEnrichment Enrich
 * endpoint, with that id as each study area's "oid". The response's fields are matched
 * case-insensitively to the requested variables and renamed to the configured output names.
 * Results then go to the consumer, and progress is reported as a percentage of the given total.
 */
package com.esri.insights.geoenrichment;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Enriches features in batches using the GeoEnrichment service.
 */
@SuppressWarnings("WeakerAccess")
public class EnrichService {

    /**
     * A batch is sent as soon as it reaches this many study areas.
     */
    private static final int DEFAULT_OPTIMAL_STUDY_AREAS_NUMBER = 50;
    /**
     * Multipaths with more points than this are generalized before batching.
     */
    private static final int GEOMETRY_VERTICES_LIMIT = 100_000;
    /**
     * Vertex budget per batch: a multipath counts its points, and any other geometry counts as
     * one.
     */
    private static final int BATCH_VERTICES_LIMIT = 10_000;

    /**
     * Fraction of a multipath's 2D length used as the generalization offset; a length of 2000
     * gives an offset of 0.02.
     */
    private static final double SIMPLIFY_VERTICE_LIMIT = 0.00001;

    private static final double HUNDRED_PERCENT = 100d;

    private static final ObjectReader ENRICHED_FEATURESET_READER = new ObjectMapper()
        .readerFor(EnrichedFeatureSet.class);

    /**
     * Keys are sent as analysisVariables and values name the output fields; the map's iteration
     * order sets the order of the output fields.
     */
    protected final Map<String, String> variablesToOutFieldNames;

    private final String geoEnrichmentServiceUrl;
    private final RequestService.ServiceClient httpClient;
    private final String country;
    private final Double bufferDistance;
    private final EsriUnit bufferDistanceUnits;
    private final SpatialReference spatialReference;

    /**
     * The buffer is applied only when both bufferDistance and bufferDistanceUnits are non-null;
     * the spatial reference is stored as a new instance built from the given one's values.
     */
    EnrichService(RequestService.ServiceClient httpClient, String geoEnrichmentServiceUrl, String country, Map<String, String> variablesToOutFieldNames, @Nullable Double bufferDistance, @Nullable EsriUnit bufferDistanceUnits, SpatialReference spatialReference) {
        this.httpClient = httpClient;
        this.geoEnrichmentServiceUrl = geoEnrichmentServiceUrl;
        this.country = country;
        this.variablesToOutFieldNames = variablesToOutFieldNames;
        this.bufferDistance = bufferDistance;
        this.bufferDistanceUnits = bufferDistanceUnits;
        this.spatialReference = new SpatialReference(
            spatialReference.getWkid(),
            spatialReference.getLatestWkid(),
            spatialReference.getWkt()
        );
    }

    /**
     * Geometries at or below the limit come back unchanged; 150,000 points over a length of 500
     * are generalized with an offset of 0.005.
     */
    private static MultiPath optGeneralize(MultiPath multiPath) {
        if (multiPath.getPointCount() > GEOMETRY_VERTICES_LIMIT) {
            double maxAllowableOffset = multiPath.calculateLength2D() * SIMPLIFY_VERTICE_LIMIT;
            // Generalizes geometries with too many vertices, with an offset relative to their length.
            multiPath = (MultiPath) GeometryUtils.generalize(multiPath, maxAllowableOffset);
        }
        return multiPath;
    }

    /**
     * Enriches features and sends them to consumer.
     *
     * @param total                  total estimated amount of feature to enrich. Used to calculate enriching progress.
     * @param featureSupplier        provider of features to enrich.
     * @param enrichedFeatureConsumer consumer of enriched features.
     * @param progressTracker        tracker used to report progress to user.
     */
    public void enrich(int total, Supplier<List<FeatureToEnrich>> featureSupplier, BiConsumer<List<Field>, List<EnrichedFeature>> enrichedFeatureConsumer, Consumer<Integer> progressTracker) {
        // featureId keeps rising across supplier pages, so each batch key is unique and the
        // service's "oid" can be mapped back to the feature's key.
        int enriched = 0;
        int totalVertices = 0;
        int featureId = 0;

        List<FeatureToEnrich> features = featureSupplier.get();

        Map<Integer, FeatureToEnrich> batch = new LinkedHashMap<>();

        while (features != null && !features.isEmpty()) {
            for (FeatureToEnrich feature : features) {
                Geometry geometry = feature.getGeometry();
                // Skipped features get no id and are never counted toward progress.
                if (geometry != null && !geometry.isEmpty()) {
                    int vertexCount;
                    if (geometry instanceof MultiPath) {
                        MultiPath multiPath = optGeneralize((MultiPath) geometry);
                        vertexCount = multiPath.getPointCount();
                        geometry = multiPath;
                    } else {
                        vertexCount = 1;
                    }

                    totalVertices += vertexCount;

                    // totalVertices already includes the current feature, so the batch is sent
                    // without it and the counter restarts at its count. For example, 9,000
                    // vertices plus a new 2,000 gives 11,000 > 10,000, so the batch is sent and
                    // the counter resets to 2,000. The non-empty check lets a single feature that
                    // is over budget form its own batch.
                    if (!batch.isEmpty() && (totalVertices > BATCH_VERTICES_LIMIT || batch.size() == DEFAULT_OPTIMAL_STUDY_AREAS_NUMBER)) {
                        enriched = enrich(total, enrichedFeatureConsumer, progressTracker, enriched, batch);
                        batch.clear();
                        totalVertices = vertexCount;
                    }

                    // Stores the possibly generalized geometry together with the feature's
                    // original key.
                    batch.put(featureId, new FeatureToEnrich(geometry, feature.getKey()));
                    featureId++;
                }
            }
            features = featureSupplier.get();
        }

        // Sends whatever remains; this runs even when the batch is empty.
        enrich(total, enrichedFeatureConsumer, progressTracker, enriched, batch);
    }

    /**
     * Enriches one batch, renames the result attributes to the output names, hands them to the
     * consumer, and returns the running count of enriched features.
     */
    private int enrich(int total, BiConsumer<List<Field>, List<EnrichedFeature>> enrichedFeatureConsumer, Consumer<Integer> progressTracker, int enriched, Map<Integer, FeatureToEnrich> batch) {
        EnrichedFeatureSet enrichFeatureSet = enrich(batch);

        // Maps the service's field name (getName) to the output name; each variable is matched
        // against getFullName case-insensitively, and variables with no matching field are left
        // out.
        Map<String, String> mapFieldNameFromResultToOutFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> variableToOutFieldName : variablesToOutFieldNames.entrySet()) {
            enrichFeatureSet.getFields().stream()
                .filter(fld -> variableToOutFieldName.getKey().equalsIgnoreCase(fld.getFullName()))
                .reduce(StreamUtils.onlyOne())
                .ifPresent(enrichField -> mapFieldNameFromResultToOutFields.put(enrichField.getName(), variableToOutFieldName.getValue()));
        }

        List<EnrichedFeature> enrichedFeatures = enrichFeatureSet.getFeatures().stream()
            .map(f -> {
                Map<String, Object> attributes = f.getAttributes();

                // The "oid" echoed by the service is the batch key set in the request, which leads
                // back to the original feature key.
                int id = (Integer) attributes.get("oid");
                // Attribute order follows the field mapping, which follows
                // variablesToOutFieldNames.
                Map<String, Object> variables = mapFieldNameFromResultToOutFields.entrySet().stream()
                    .collect(StreamUtils.toLinkedMap(Map.Entry::getValue, e -> attributes.get(e.getKey())));

                FeatureToEnrich featureToEnrich = batch.get(id);
                return new EnrichedFeature(featureToEnrich.getKey(), variables);
            })
            .collect(Collectors.toList());

        List<Field> fields = getFields(enrichFeatureSet);

        enrichedFeatureConsumer.accept(fields, enrichedFeatures);
        enriched += batch.size();
        // With a total of 200 and 50 enriched, the result is 100 / 200 × 50 = 25.
        progressTracker.accept((int) Math.round((HUNDRED_PERCENT / total) * enriched));
        return enriched;
    }

    /**
     * Enriches features.
     *
     * @param features features to enrich.
     * @return enriched feature set.
     */
    protected EnrichedFeatureSet enrich(Map<Integer, FeatureToEnrich> features) {
        // Builds the Enrich request; country and buffer options are added only when they are
        // configured.
        Map<String, Object> parameterMap = new HashMap<>();

        parameterMap.put("analysisVariables", variablesToOutFieldNames.keySet());
        if (country != null) {
            parameterMap.put("useData", new Country(country));
        }
        if (bufferDistance != null && bufferDistanceUnits != null) {
            parameterMap.put("studyAreasOptions", new StudyAreasOptions("RingBuffer", bufferDistanceUnits.toString(), Collections.singletonList(bufferDistance)));
        }
        // Each study area carries only its batch key as the "oid" attribute, plus its geometry.
        parameterMap.put("studyAreas", features.entrySet()
            .stream()
            .map(f -> new EnrichFeature(ImmutableMap.of("oid", f.getKey()), f.getValue().getGeometry()))
            .collect(Collectors.toList())
        );
        // The same spatial reference is used for input and output, so returned features need no
        // reprojection.
        parameterMap.put("inSR", spatialReference);
        parameterMap.put("outSR", spatialReference);

        try {
            JsonNode response = httpClient.post(geoEnrichmentServiceUrl + "/GeoEnrichment/Enrich")
                .params(parameterMap)
                .send();

            // Reads the first element of the FeatureSet array under results[0].value.
            return ENRICHED_FEATURESET_READER.readValue(response.at("/results/0/value/FeatureSet").get(0));
        } catch (RequestException e) {
            // A failed request becomes an InsightsException, and a failure to parse the response
            // is rethrown unchecked.
            throw InsightsException.unknown("request to GeoEnrichment service failed", e);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Builds output fields in the order of variablesToOutFieldNames, using the output name, the
     * service alias and the converted type; variables with no matching field are omitted.
     */
    private List<Field> getFields(EnrichedFeatureSet enrichFeatureSet) {
        return variablesToOutFieldNames.entrySet().stream()
            .map(e -> {
                String variable = e.getKey();
                List<EnrichField> fields = enrichFeatureSet.getFields();
                EnrichField enrichField = fields.stream()
                    .filter(f -> variable.equalsIgnoreCase(f.getFullName()))
                    .reduce(StreamUtils.onlyOne())
                    .orElse(null);
                if (enrichField != null) {
                    return new Field(e.getValue(), enrichField.getAlias(), enrichField.getType().toEsriFieldType());
                }
                return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
}
