/*
 * Holds the filter tool's request: an input dataset id, a tree of filters and a where string, plus
 * the filter node types and their JSON mapping. Attribute filters compare a field to a list of
 * values, compound filters combine children with AND or OR, and spatial filters test a geometry
 * field against a literal geometry or against another dataset. Reporting and renaming input ids
 * walk the tree breadth first, so dataset ids inside spatial dataset filters count as inputs.
 * fixFilter rewrites equality filters so that null values are matched by their own conditions.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ToolParameters;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

public class FilterParameters extends ToolParameters {
  public static final String name = "filter";
  public String dataset;
  public Filter filter;
  public String where;

  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the main dataset first, then one id per SpatialFilterDataset in visit order, keeping
   * duplicates. A null filter is queued and dequeued harmlessly, because LinkedList accepts null
   * and instanceof is false for it, so only the main id is returned.
   */
  @Override
  public List<String> getInputDatasetIds() {
    List<String> ids = Lists.newArrayList(dataset);

    Queue<Filter> queue = new LinkedList<>();
    queue.add(filter);
    while (!queue.isEmpty()) {
      Filter child = queue.remove();
      if (child instanceof CompoundFilter) {
        CompoundFilter compoundFilter = (CompoundFilter) child;
        queue.addAll(compoundFilter.filters);
      } else if (child instanceof SpatialFilter) {
        SpatialFilter spatialFilter = (SpatialFilter) child;
        if (spatialFilter instanceof SpatialFilterDataset) {
          SpatialFilterDataset spatialFilterDataset = (SpatialFilterDataset) spatialFilter;
          ids.add(spatialFilterDataset.getTargetDataset().dataset);
        }
      }
    }
    return ids;
  }

  /**
   * Walks the tree the same way as getInputDatasetIds and rewrites the main id and every matching
   * target dataset id in place.
   */
  @Override
  public void replaceInputDatasetIds(String oldId, String newId) {
    if (dataset.equals(oldId)) {
      dataset = newId;
    }

    Queue<Filter> queue = new LinkedList<>();
    queue.add(filter);
    while (!queue.isEmpty()) {
      Filter child = queue.remove();
      if (child instanceof CompoundFilter) {
        CompoundFilter compoundFilter = (CompoundFilter) child;
        queue.addAll(compoundFilter.filters);
      } else if (child instanceof SpatialFilter) {
        SpatialFilter spatialFilter = (SpatialFilter) child;
        if (spatialFilter instanceof SpatialFilterDataset) {
          SpatialFilterDataset spatialFilterDataset = (SpatialFilterDataset) spatialFilter;
          if (spatialFilterDataset.getTargetDataset().dataset.equals(oldId)) {
            spatialFilterDataset.getTargetDataset().dataset = newId;
          }
        }
      }
    }
  }

  /**
   * Replaces filter with its rewritten form. A second call wraps each <> filter without nulls in
   * another OR, since the wrapped original still lacks nulls.
   */
  public void fixFilter() {
    filter = fixNulls(filter);
  }

  //if conditions are = or <> and it contains Null value for the field with values + others fix them as follows:
  //= => (field IS NULL OR field IN (...values))
  //<> => (field IS NOT NULL AND field NOT IN (...values))
  private static Filter fixNulls(Filter filter) {
    if (filter instanceof FilterParameters.AttributeFilter) {
      AttributeFilter attributeFilter = (AttributeFilter) filter;
      boolean eq = attributeFilter.op.equals(AttributeFilter.Op.EQUALS);
      boolean neq = attributeFilter.op.equals(AttributeFilter.Op.NOT_EQUAL);
      if (eq || neq) {
        boolean containsNull = attributeFilter.value.stream().anyMatch(Objects::isNull);
        // Example: field <> [a, b] becomes (field <> [a, b]) OR (field = [null]), so rows whose
        // field is null also pass.
        if (neq && !containsNull) {
          //OR with null value for the field
          AttributeFilter f1 = new AttributeFilter(attributeFilter.field, AttributeFilter.Op.EQUALS, Collections.singletonList(null));
          return new CompoundFilter(CompoundFilter.Op.OR, Arrays.asList(attributeFilter, f1));
        } else {
          // Examples: = [null, 1, 2] becomes (= [null]) OR (= [1, 2]), and <> [null, 1] becomes
          // (<> [null]) AND (<> [1]). An = list without nulls, or any list holding only nulls, is
          // returned unchanged.
          List<Object> nonNullValues = attributeFilter.value.stream().filter(Objects::nonNull).collect(Collectors.toList());
          if (containsNull && !nonNullValues.isEmpty()) {
            AttributeFilter f1 = new AttributeFilter(attributeFilter.field, attributeFilter.op, Collections.singletonList(null));
            AttributeFilter f2 = new AttributeFilter(attributeFilter.field, attributeFilter.op, nonNullValues);
            return new CompoundFilter(eq ? CompoundFilter.Op.OR : CompoundFilter.Op.AND, Arrays.asList(f1, f2));
          }
        }
      }
    } else if (filter instanceof CompoundFilter) {
      CompoundFilter compoundFilter = (CompoundFilter) filter;
      compoundFilter.filters = compoundFilter.filters.stream().map(FilterParameters::fixNulls).collect(Collectors.toList());
      return compoundFilter;
    }
    return filter;
  }

  /**
   * Compares field with a list of values; op falls back to EQUALS when it is not given.
   */
  public static class AttributeFilter extends Filter {
    public enum Op {
      EQUALS("="),
      NOT_EQUAL("<>"),
      GREATER_THAN(">"),
      LESS_THAN("<"),
      GREATER_THAN_OR_EQUAL(">="),
      LESS_THAN_OR_EQUAL("<=");

      private final String symbol;

      Op(String name) {
        symbol = name;
      }

      /**
       * Maps a JSON symbol such as ">=" to its constant. An unknown symbol gives null, which the
       * AttributeFilter constructor turns into EQUALS.
       */
      @JsonCreator
      public static Op forSymbol(String symbol) {
        for (Op op : Op.values()) {
          if (op.symbol.equals(symbol)) {
            return op;
          }
        }
        return null;
      }

      @JsonValue
      public String toValue() {
        return symbol;
      }


    }

    public String field;
    public Op op = Op.EQUALS;
    public List<Object> value;

    public AttributeFilter(@JsonProperty("field") String field,
                           @JsonProperty("op") Op op,
                           @JsonProperty("value") List<Object> values) {
      this.field = field;
      this.op = op != null ? op : Op.EQUALS;
      this.value = values;
    }
  }

  /**
   * Combines child filters with AND or OR; the no-argument constructor leaves both fields null.
   */
  public static class CompoundFilter extends Filter {
    public enum Op {
      AND,
      OR
    }

    public Op op;
    public List<Filter> filters;

    public CompoundFilter() {
    }

    public CompoundFilter(@JsonProperty("op") Op op,
                          @JsonProperty("filters") List<Filter> filters) {
      this.op = op;
      this.filters = filters;
    }
  }

  /**
   * JSON for any spatial filter goes through SpatialFilterDeserializer, which picks the subclass;
   * a missing op becomes INTERSECTS.
   */
  @JsonDeserialize(using = SpatialFilterDeserializer.class)
  public static abstract class SpatialFilter extends Filter {
    public String field;
    public SpatialOp op;

    public SpatialFilter(@JsonProperty("field") String field,
                         @JsonProperty("op") SpatialOp op) {
      this.field = field;
      this.op = op != null ? op : SpatialOp.INTERSECTS;
    }
  }

  /**
   * Tests against another dataset named in value, which JSON reads and writes under "value";
   * targetDataset is excluded from JSON and is not set by this constructor.
   */
  public static class SpatialFilterDataset extends SpatialFilter {
    private TargetDataset value;
    public @JsonIgnore
    Dataset targetDataset;

    public SpatialFilterDataset(@JsonProperty("field") String field,
                                @JsonProperty("op") SpatialOp op,
                                @JsonProperty("value") TargetDataset value) {
      super(field, op);
      this.value = value;
    }

    @JsonProperty("value")
    public TargetDataset getTargetDataset() {
      return value;
    }

    public static class TargetDataset {
      public String dataset;
      public String geometryField;
    }
  }

  /**
   * Tests against a literal geometry kept as raw JSON.
   */
  public static class SpatialFilterGeometry extends SpatialFilter {
    public JsonNode geometry;

    public SpatialFilterGeometry(@JsonProperty("field") String field,
                                 @JsonProperty("op") SpatialOp op,
                                 @JsonProperty("geometry") JsonNode geometry) {
      super(field, op);
      this.geometry = geometry;
    }
  }


  public enum SpatialOp {
    INTERSECTS,
    NOT_INTERSECTS,
    WITHIN,
    NOT_WITHIN;

    /**
     * True for the NOT_ variants; the default branch is reached only by a constant that has no
     * case here.
     */
    public boolean isNegated() {
      switch (this) {
        case INTERSECTS:
        case WITHIN:
          return false;
        case NOT_WITHIN:
        case NOT_INTERSECTS:
          return true;
        default:
          throw new RuntimeException("Unknown if SpatialOp is Negated");
      }
    }
  }

  public static class SpatialFilterDeserializer extends StdDeserializer<SpatialFilter> {
    private final static ObjectReader opReader = new ObjectMapper().readerFor(SpatialOp.class);
    private static final ObjectReader targetReader = new ObjectMapper().readerFor(SpatialFilterDataset.TargetDataset.class);

    private static final long serialVersionUID = -2153256823661407568L;

    public SpatialFilterDeserializer() {
      super(SpatialFilter.class);
    }

    @Override
    public SpatialFilter deserialize(JsonParser jp, DeserializationContext deserializationContext) throws IOException {
      // Reads the whole object as a tree, then chooses by key: a geometry key gives
      // SpatialFilterGeometry, and otherwise value is read as a TargetDataset for
      // SpatialFilterDataset. The field key is required; without it node.get returns null and
      // asText throws NullPointerException.
      JsonNode node = jp.getCodec().readTree(jp);
      JsonNode opNode = node.get("op");
      SpatialOp op;
      if (opNode != null) {
        op = opReader.readValue(opNode);
      } else {
        op = null;
      }

      if (node.get("geometry") != null) {
        return new SpatialFilterGeometry(node.get("field").asText(), op, node.get("geometry"));
      } else {
        return new SpatialFilterDataset(node.get("field").asText(), op,
            targetReader.readValue(node.get("value")));
      }
    }
  }


}
