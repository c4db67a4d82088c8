/*
 * Batches study-area features into geoenrichment requests and turns each response back into a
 * FeatureSet. The public enrich transforms a queue. It buffers features while the estimated
 * request size stays under the 8 MB limit and the batch stays below its count, and it sends the
 * batch through the private enrich when either limit would be passed. Features too large to send
 * alone are counted in invalid, and total counts the features sent. The buffer settings are fixed
 * in the constructor.
 */
package com.esri.insights.tools.enrichlayer;

import com.esri.insights.client.Portal;
import com.esri.insights.client.geoenrich.EnrichLayer;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.enums.travelMode;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.utils.IdGenerator;
import com.esri.insights.utils.Request;
import com.esri.insights.utils.TransferingQueue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrichLayerTool {
  private static final int ENRICH_LIMIT_BYTES = 8_388_608; //8MB
  private static final ObjectReader FEATURESET_READER = new ObjectMapper().readerFor(FeatureSet.class);
  private static final int BOUNDARIES_SR = 4326;

  protected static final int SPLIT_PER_THREAD = 50;
  protected static final int SPLIT_PER_THREAD_DRIVETIME = 10;
  public static final String GEO_SIZE_FIELD = "geosize";
  private final int variableLenthBytes;
  private static final int ADDITIONAL_PARAMETER_PADDING = 2000;
  private static final int ADDITIONAL_PADDING_PER_FEATURE = 2000;

  private final List<String> variables;
  private final EnrichLayer.Country country;
  private final travelMode bufferType;
  private final Double distance;
  private final esriUnit units;
  private final EnrichLayer enrichService;
  private final String keyField;
  private final EnrichLayer.BufferSpecs bufferSpecs;
  private final int batchSize;
  private final Boolean returnBoundaries;

  private final AtomicInteger invalid = new AtomicInteger();
  private final AtomicInteger total = new AtomicInteger();

  public EnrichLayerTool(EnrichLayer enrichLayerGPService,
                         Portal portal,
                         EnrichLayerParameters params,
                         esriGeometryType geometryType,
                         String keyField) {

    this.enrichService = enrichLayerGPService;
    this.country = params.country != null ? new EnrichLayer.Country(params.country) : null;

    this.variables = params.variables.stream().map(v -> v.analysisVariable).collect(Collectors.toList());
    // Character length of the variable names as a JSON array, added to every size estimate.
    this.variableLenthBytes = new JSONArray(variables).toString().length();
    this.bufferType = params.bufferType;
    this.distance = params.distance;
    this.units = params.units;
    this.keyField = keyField;
    this.returnBoundaries = params.returnBoundaries;

    // Buffers apply only to point input that has a type, a distance and units all set. Straight
    // line gives a ring buffer; other travel modes give a service area in DistanceUnit terms and
    // first run the portal's network analysis check.
    if (geometryType == esriGeometryType.esriGeometryPoint && bufferType != null && distance != null && units != null) {
      if (bufferType == travelMode.StraightLine) {
        bufferSpecs = new EnrichLayer.BufferSpecs("RingBuffer", units.toString(), Collections.singletonList(distance));
      } else {
        bufferSpecs = new EnrichLayer.BufferSpecs("NetworkServiceArea", DistanceUnit.from(units).toString(), Collections.singletonList(distance), bufferType);
        portal.checkCanPerformNetworkAnalysis();
      }
    } else {
      this.bufferSpecs = null;
    }

    this.batchSize = bufferType != null && bufferType != travelMode.StraightLine ? SPLIT_PER_THREAD_DRIVETIME : SPLIT_PER_THREAD;
  }

  public TransferingQueue<FeatureSet> enrich(TransferingQueue<EnrichLayer.EnrichStudyArea> input) {

    // Batch state kept across calls of the transform lambda; bytes is the summed size of the
    // buffered features.
    AtomicInteger bytes = new AtomicInteger(0);
    List<EnrichLayer.EnrichStudyArea> features = new ArrayList<>();

    return input.transform("enrich features",
        feature -> {

          int attributeSize = new JSONObject(feature.attributes).toString().length();
          // Each feature must carry an integer geosize attribute. It is removed before sending,
          // but attributeSize was measured while it was still present.
          int geometrySize = (int) feature.attributes.get(GEO_SIZE_FIELD);
          feature.attributes.remove(GEO_SIZE_FIELD);
          int featureTotalSize = geometrySize + attributeSize;

          bytes.addAndGet(featureTotalSize);
          // Example: sizes summing to 5000 including this feature, 3 buffered features and 40
          // bytes of names give 5000 + 3 × 2000 + 2000 + 40 = 13040, well under 8388608.
          int totalBytes = bytes.get() + ADDITIONAL_PADDING_PER_FEATURE * features.size() + ADDITIONAL_PARAMETER_PADDING + variableLenthBytes;
          // Because the test is size + 1 < batchSize, a batch holds at most 49 features (9 for
          // travel-mode buffers): with 48 buffered the new one is added, and with 49 the batch is
          // sent first.
          if (totalBytes < ENRICH_LIMIT_BYTES && features.size() + 1 < batchSize) {
            features.add(feature);
            return null;
          }

          // The buffered batch, which excludes the current feature, is sent and cleared.
          FeatureSet enriched = null;
          if (!features.isEmpty()) {
            enriched = enrich(features);
            features.clear();
            bytes.set(0);
          }

          // The current feature is now judged alone; if even a one-feature request reaches the
          // limit, it is counted invalid and never sent.
          totalBytes = featureTotalSize + ADDITIONAL_PADDING_PER_FEATURE + ADDITIONAL_PARAMETER_PADDING + variableLenthBytes;
          if (totalBytes >= ENRICH_LIMIT_BYTES) {
            invalid.getAndIncrement();
            bytes.set(0);
          } else {
            //add it for the next one
            features.add(feature);
            bytes.set(featureTotalSize);
          }

          return enriched;
        },
        () -> {
          if (!features.isEmpty()) {
            return enrich(features);
          }
          return null;
        });
  }

  public int getInvalid() {
    return invalid.get();
  }

  public int getTotal() {
    return total.get();
  }

  /**
   * Replaces each feature's attributes with a new map holding only the keyField value under a
   * generated temporary name, so no other attributes are sent. Afterwards that field and its
   * values are renamed back to keyField.
   */
  private FeatureSet enrich(List<EnrichLayer.EnrichStudyArea> features) {
    total.addAndGet(features.size());

    String tempKeyField = IdGenerator.generate("f");
      features.forEach(feature -> {
        Object obj = feature.attributes.get(this.keyField);
        feature.attributes = new LinkedHashMap<>();
        feature.attributes.put(tempKeyField, obj);
      });

    Request.JsonResponse response = enrichService.enrich(variables, features, country, returnBoundaries, BOUNDARIES_SR, bufferSpecs);


    try {
      // Reads the FeatureSet of the first result; a parse failure is rethrown unchecked.
      FeatureSet fs = FEATURESET_READER.readValue(response.at("/results/0/value/FeatureSet").get(0));
      fs.fields.stream().filter(f -> f.name.equals(tempKeyField)).findFirst()
          .ifPresent(f -> {
            f.name = keyField;
            f.alias = keyField;
          });

      fs.features.forEach(feature -> {
        Object obj = feature.attributes.get(tempKeyField);
        feature.attributes.put(this.keyField, obj);
        feature.attributes.remove(tempKeyField);
      });

      return fs;

    } catch (IOException e) {
      throw new RuntimeException(e);
    }

  }


}
