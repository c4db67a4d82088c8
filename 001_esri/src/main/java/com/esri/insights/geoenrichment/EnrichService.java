/*
 * Sends features to the GeoEnrichment service's Enrich endpoint in batches and passes the returned
 * variable values on under caller-chosen output field names. The public enrich pulls pages of
 * features from a supplier, generalizes very large line and polygon geometries, and groups
 * features into batches keyed by a running integer id. Each full batch goes to the per-batch
 * enrich, which posts it through the protected enrich and maps response fields back to output
 * names. It matches results to their source keys through the "oid" attribute, then hands fields,
 * features and percent progress to the callbacks.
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

public class EnrichService {

    /**
     * Maximum number of study areas in one request; a batch holding this many is sent before
     * another feature is added.
     */
    private static final int DEFAULT_OPTIMAL_STUDY_AREAS_NUMBER = 50;

    /**
     * Geometries with more points than this are generalized before batching.
     */
    private static final int GEOMETRY_VERTICES_LIMIT = 100000;
    /**
     * Running vertex count that, once exceeded, sends the current batch.
     */
    private static final int BATCH_VERTICES_LIMIT = 10000;
    /**
     * Fraction of a geometry's 2D length used as the generalization tolerance.
     */
    private static final double SIMPLIFY_VERTICE_LIMIT = 0.00001;

    private static final double HUNDRED_PERCENT = 100.0;
    /**
     * One shared reader for the feature set inside every service response.
     */
    private static final ObjectReader ENRICHED_FEATURESET_READER =
            new ObjectMapper().readerFor(EnrichedFeatureSet.class);

    /**
     * Keys are the requested variable names, sent as analysisVariables and matched against the
     * response fullName ignoring case; values are the output field names; iteration order sets
     * output field order.
     */
    protected final Map<String, String> variablesToOutFieldNames;
    private final String geoEnrichmentServiceUrl;
    private final RequestService.HttpClient httpClient;
    private final String country;
    private final Double bufferDistance;
    private final EsriUnit bufferDistanceUnits;
    private final SpatialReference spatialReference;

    EnrichService(RequestService.HttpClient httpClient,
                  String geoEnrichmentServiceUrl,
                  String country,
                  Map<String, String> variablesToOutFieldNames,
                  @Nullable Double bufferDistance,
                  @Nullable EsriUnit bufferDistanceUnits,
                  SpatialReference spatialReference) {
        this.httpClient = httpClient;
        this.geoEnrichmentServiceUrl = geoEnrichmentServiceUrl;
        this.country = country;
        this.variablesToOutFieldNames = variablesToOutFieldNames;
        this.bufferDistance = bufferDistance;
        this.bufferDistanceUnits = bufferDistanceUnits;
        // Rebuilt from wkid, latest wkid and WKT; this one reference is sent as both inSR and
        // outSR.
        this.spatialReference =
                new SpatialReference(spatialReference.getWkid(), spatialReference.getLatestWkid(),
                        spatialReference.getWkt());
    }


    /**
     * Returns the geometry unchanged at or below the vertex limit; above it, generalizes with a
     * tolerance of 2D length times 0.00001, e.g. a path 200,000 units long gets an offset of 2.
     */
    private static MultiPath optGeneralize(MultiPath multiPath) {
        if (multiPath.getPointCount() > GEOMETRY_VERTICES_LIMIT) {
            double maxAllowableOffset = multiPath.calculateLength2D() * SIMPLIFY_VERTICE_LIMIT;
            multiPath = (MultiPath) GeometryUtils.generalize(multiPath, maxAllowableOffset);
        }
        return multiPath;
    }

    /**
     * Reads pages from featureSupplier until it returns null or an empty list; total is the
     * expected feature count and is used only for the progress percentage.
     */
    public void enrich(int total, Supplier<List<FeatureToEnrich>> featureSupplier,
                       BiConsumer<List<Field>, List<EnrichedFeature>> enrichedFeatureConsumer,
                       Consumer<Integer> progressTracker) {
        // featureId keeps counting across pages and batches, so each kept feature gets a distinct
        // id that becomes its "oid" in the request.
        int enriched = 0, totalVertices = 0,featureId = 0;

        List<FeatureToEnrich> features = featureSupplier.get();
        Map<Integer, FeatureToEnrich> batch = new LinkedHashMap<>();

        while (features != null && !features.isEmpty()) {
            for (FeatureToEnrich feature : features) {
                Geometry geometry = feature.getGeometry();
                // Features with null or empty geometry are dropped: they take no id, are never
                // sent and do not count towards progress.
                if (geometry != null && !geometry.isEmpty()) {
                    int vertexCount;

                    if (geometry instanceof MultiPath) {
                        MultiPath multiPath = optGeneralize((MultiPath) geometry);
                        vertexCount = multiPath.getPointCount();
                        geometry = multiPath;
                    } else {
                        // Geometries that are not MultiPath count as one vertex.
                        vertexCount = 1;
                    }

                    totalVertices += vertexCount;

                    //send the current batch once the vertex limit is exceeded or the study area limit is reached
                    if (!batch.isEmpty() && (totalVertices > BATCH_VERTICES_LIMIT || batch.size() == DEFAULT_OPTIMAL_STUDY_AREAS_NUMBER)) {
                        // The check runs before the current feature joins, so that feature opens
                        // the next batch; e.g. 49 features at 9,000 vertices plus one of 2,000
                        // makes 11,000, sending the 49 and starting anew.
                        enriched = enrich(total, enrichedFeatureConsumer, progressTracker, enriched, batch);
                        batch.clear();
                        // Restart the count from the feature that triggered the send, since it
                        // becomes the first member of the new batch.
                        totalVertices = vertexCount;
                    }

                    // The possibly generalized geometry is stored, paired with the caller's key.
                    batch.put(featureId, new FeatureToEnrich(geometry, feature.getKey()));
                    featureId++;
                }
            }

            // A batch is not tied to a page, so it can hold features from several pages.
            features = featureSupplier.get();
        }
        if (!batch.isEmpty()) {
            // Sends the remainder that never reached a limit.
            enrich(total, enrichedFeatureConsumer, progressTracker, enriched, batch);
        }
    }

    /**
     * Enriches one batch, delivers its results and returns the updated enriched count, which the
     * caller carries into the next batch.
     */
    private int enrich(int total, BiConsumer<List<Field>, List<EnrichedFeature>> enrichedFeatureConsumer,
                       Consumer<Integer> progressTracker, int enriched,
                       Map<Integer, FeatureToEnrich> batch) {
        EnrichedFeatureSet enrichFeatureSet = enrich(batch);

        Map<String, String> mapFieldNameFromResultToOutFields = new LinkedHashMap<>();

        // Builds a map from response field name to output field name; a variable with no matching
        // response field is left out, so its values never appear.
        for (Map.Entry<String, String> variableToOutFieldName : variablesToOutFieldNames.entrySet()) {

            enrichFeatureSet.getFields().stream()
                    .filter(fld -> variableToOutFieldName.getKey().equalsIgnoreCase(fld.getFullName()))
                    .reduce(StreamUtils.onlyOne())
                    .ifPresent(enrichField -> mapFieldNameFromResultToOutFields
                            .put(enrichField.getName(), variableToOutFieldName.getValue()));
        }

        List<EnrichedFeature> enrichedFeatures = enrichFeatureSet.getFeatures().stream()
                .map(f -> {
                    Map<String, Object> attributes = f.getAttributes();
                    // The service returns the "oid" set on each study area, which is the batch
                    // key, so each result is joined back to its source feature's key.
                    int id = (Integer) attributes.get("oid");

                    // Values follow the order of the variable map.
                    Map<String, Object> variables = mapFieldNameFromResultToOutFields.entrySet().stream()
                            .collect(StreamUtils.toLinkedMap(Map.Entry::getValue, e -> attributes.get(e.getKey())));

                    FeatureToEnrich featureToEnrich = batch.get(id);

                    return new EnrichedFeature(featureToEnrich.getKey(), variables);
                }).collect(Collectors.toList());

        List<Field> fields = getFields(enrichFeatureSet);
        enrichedFeatureConsumer.accept(fields, enrichedFeatures);

        enriched += batch.size();
        // Rounded percent of total done; e.g. total 200 after 50 enriched gives 100 / 200 * 50 =
        // 25.
        progressTracker.accept((int) Math.round(HUNDRED_PERCENT / total * enriched));

        return enriched;
    }

    /**
     * Posts one batch as a single Enrich request and returns the first feature set of the first
     * result.
     */
    protected EnrichedFeatureSet enrich(Map<Integer, FeatureToEnrich> features) {
        final Map<String, Object> parameterMap = new HashMap<>();

        parameterMap.put("analysisVariables", this.variablesToOutFieldNames.keySet());

        // The data country is sent only when one was given.
        if (country != null) {
            parameterMap.put("useData", new Country(country));
        }

        // A ring buffer with a single radius is requested only when both distance and units are
        // set; otherwise no studyAreasOptions is sent.
        if(bufferDistance != null && bufferDistanceUnits != null) {
            parameterMap.put("studyAreasOptions", new StudyAreasOptions("RingBuffer",
                    bufferDistanceUnits.toString(), Collections.singletonList(bufferDistance)));
        }

        // Each study area carries only its batch id as "oid" plus its geometry; the caller's key
        // stays local.
        parameterMap.put("studyAreas", features.entrySet().stream()
                .map(f -> new EnrichFeature(ImmutableMap.of("oid", f.getKey()), f.getValue().getGeometry()))
                .collect(Collectors.toList()));

        parameterMap.put("inSR", this.spatialReference);
        parameterMap.put("outSR", this.spatialReference);

        try {
            JsonNode response = this.httpClient
                    .post(this.geoEnrichmentServiceUrl + "/GeoEnrichment/Enrich")
                    .params(parameterMap)
                    .send();

            // Reads results[0].value.FeatureSet[0] from the JSON response.
            return ENRICHED_FEATURESET_READER.readValue(
                    response.at("/results/0/value/FeatureSet").get(0));
        } catch (RequestException e) {
            throw InsightsException.unknown("request to GeoEnrichment service failed", e);
        } catch (IOException e) {
            // Jackson read errors are rethrown unchecked through Guava's Throwables.propagate.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Output field definitions in variable-map order, each using the output name with the
     * service's alias and type; unmatched variables are skipped.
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
                        return new Field(e.getValue(), enrichField.getAlias(), enrichField.getType());
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
