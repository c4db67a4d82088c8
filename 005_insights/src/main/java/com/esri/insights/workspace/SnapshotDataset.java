/*
 * Parses a JSON array of query objects into a list of Query and keeps it with an id. The parsing
 * goes through one static ObjectReader that is set up once. fromJson rethrows any IOException
 * unchecked, so callers see malformed JSON as a RuntimeException.
 */
package com.esri.insights.workspace;

import com.esri.insights.datasets.Dataset;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SnapshotDataset {
  /**
   * An ObjectReader is immutable, so this single instance can be shared by every fromJson call.
   */
  private static final ObjectReader reader;

  static {
    final ObjectMapper mapper = new ObjectMapper();
    reader = mapper.readerFor(new TypeReference<List<Query>>() {
    });
  }

  @SuppressWarnings("unused")
  public String id;
  public Dataset dataset;
  public List<Query> queries;

  public SnapshotDataset(String id, List<Query> queries) {
    this.id = id;
    this.queries = queries;
  }

  /**
   * For example, fromJson("a", "[{\"outFields\":\"x,y\"}]") gives id "a" and one query with
   * outFields [x, y].
   */
  public static SnapshotDataset fromJson(String id, String json) {
    try {
      final List<Query> queries = reader.readValue(json);
      return new SnapshotDataset(id, queries);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static class Query {
    @JsonProperty
    public boolean returnDistinctValues;
    @JsonProperty
    public List<String> outFields = new ArrayList<>();
    @JsonProperty
    public JsonNode geometry;

    /**
     * outFields arrives as one comma-separated string and is split without trimming, so "a, b"
     * yields ["a", " b"].
     */
    public Query(@JsonProperty("returnDistinctValues") boolean returnDistinctValues, @JsonProperty("outFields") String outFields, @JsonProperty("geometry") JsonNode geometry) {
      this.returnDistinctValues = returnDistinctValues;
      this.outFields = Lists.newArrayList(outFields.split(","));
      this.geometry = geometry;
    }
  }
}
