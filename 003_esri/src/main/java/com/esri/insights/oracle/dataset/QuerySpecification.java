/*
 * Holds the parts of an Oracle SQL query as an immutable value: a table source text, the WITH
 * clause entries, positional '?' parameter values and an ad hoc flag. Specifications are built
 * directly, derived from a base with a new table source, or merged through concat, which joins
 * child table sources with a separator and appends their withs and params in child order. Jackson
 * reads and writes instances through the annotated constructor and getters. The params list goes
 * through the nested serializer and deserializer, which carry each Oracle geometry as WKT text
 * plus an SRID.
 */
package com.esri.insights.oracle.dataset;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.spatial.util.WKB;
import oracle.spatial.util.WKT;

public class QuerySpecification implements QuerySpec {

  /**
   * Used only by the nested serializer and deserializer to record geometry conversion failures
   * before they rethrow.
   */
  private static final Logger LOG = LoggerFactory.getLogger(QuerySpecification.class);

  private final String tableSource;
  private final List<String> withs;
  /**
   * concat and both combine methods set the result's flag when any input spec is ad hoc.
   */
  private final boolean adHoc;

  /**
   * Both codecs treat the elements as Oracle JGeometry values, so in JSON each parameter appears
   * as an object with wkt and srid fields.
   */
  @JsonSerialize(using = JGeometrySerializer.class)
  @JsonDeserialize(using = JGeometryDeserializer.class)
  @JsonProperty("params")
  private final List<Object> params;

  /**
   * Constructs an immutable query specification without params that is not ad hoc
   *
   * @param tableSource which is usually what ends up in the FROM clause
   * @param withs       which start a WITH clause
   */
  public QuerySpecification(String tableSource, List<String> withs) {
    this(tableSource, withs, Collections.emptyList(), false);
  }

  /**
   * Constructs an immutable query specification
   *
   * @param tableSource which is usually what ends up in the FROM clause
   * @param withs       which start a WITH clause
   * @param params      which caters for placeholder parameters '?'
   * @param adHoc       which designates this dataset as ad hoc
   */
  @JsonCreator
  public QuerySpecification(
      @JsonProperty("tableSource") String tableSource,
      @JsonProperty("withs") List<String> withs,
      @JsonProperty("params") List<Object> params,
      @JsonProperty("adHoc") boolean adHoc) {
    this.tableSource = tableSource;
    this.withs = ListUtils.newList(withs);
    this.params = ListUtils.newList(params);
    this.adHoc = adHoc;
  }

  /**
   * Starts from a table source alone: no withs, no params, not ad hoc.
   */
  public static QuerySpecification newInstance(String from) {
    return new QuerySpecification(from, Collections.emptyList());
  }

  public static QuerySpecification newInstance(
      String from, QuerySpecification base) {
    // Keeps all of base's withs, params and ad hoc flag and replaces only the table source, so a
    // query that wraps base's table source text still carries base's WITH entries and placeholder
    // values.
    return new QuerySpecification(from, base.withs, base.params, base.adHoc);
  }

  /**
   * Concatenates other queries so that they appear like:
   * ( q1 JOIN q2 JOIN qn )
   * <p>
   * Where start=( separator=JOIN and end=)
   *
   * @param specs     to concatenate together
   * @param separator of the JOIN text - e.g. JOIN, UNION, INNER JOIN
   * @param start     string
   * @param end       string
   * @return new query that represents the concatenated children queries
   */
  public static QuerySpecification concat(Iterable<QuerySpecification> specs, String separator, String start, String end) {
    // For children with table sources A and B, separator " JOIN ", start "(" and end ")", the
    // result is "(A JOIN B)", with A's withs and params ahead of B's; with no children it is just
    // start plus end, with empty lists, and it is not ad hoc.
    StringJoiner joiner = new StringJoiner(separator);
    List<String> withs = new ArrayList<>();
    List<Object> params = new ArrayList<>();

    boolean isAdHoc = false;
    for (QuerySpecification child : specs) {
      withs.addAll(child.withs);
      joiner.add(child.tableSource);
      params.addAll(child.params);
      isAdHoc = isAdHoc || child.adHoc;
    }

    String tableSource = start + joiner.toString() + end;
    return new QuerySpecification(tableSource, withs, params, isAdHoc);
  }

  /**
   * Combines the with statements of the dataset's query specification with the given specification.
   *
   * @param dataset       whose with statements are taken
   * @param specification with with statements
   * @return combined dataset with specification
   */
  public static QuerySpecification combine(OracleDataset dataset, QuerySpecification specification) {
    // The helper spec has an empty table source, no params and is not ad hoc, so with empty
    // separator, start and end the result keeps specification's table source, params and flag and
    // only puts the dataset's withs ahead of specification's own.
    QuerySpecification input = new QuerySpecification("", dataset.getQuerySpec().getWiths());
    return QuerySpecification.concat(Lists.newArrayList(input, specification), "", "", "");
  }

  public static QuerySpecification combine(QuerySpecification... specifications) {
    // Only the withs, params and ad hoc flags are combined; the table sources are dropped
    List<QuerySpecification> querySpecifications = Arrays.asList(specifications).stream()
        .map(s -> new QuerySpecification("", s.withs, s.params, s.adHoc))
        .collect(Collectors.toList());
    return QuerySpecification.concat(querySpecifications, "", "", "");
  }

  @JsonProperty("withs")
  public List<String> getWiths() {
    // Returns a new list on every call, so a caller that changes it leaves this instance
    // untouched; getParams works the same way.
    return new ArrayList<>(withs);
  }

  @Override
  public String getTableSource() {
    return tableSource;
  }

  @JsonProperty("params")
  public List<Object> getParams() {
    return new ArrayList<>(params);
  }

  @JsonProperty("adHoc")
  public boolean isAdHoc() {
    return adHoc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QuerySpecification)) return false;
    QuerySpecification that = (QuerySpecification) o;
    // Compares the same four parts that hashCode hashes, so equal specs hash alike; the lists
    // compare element by element in order.
    return isAdHoc() == that.isAdHoc()
        && getTableSource().equals(that.getTableSource())
        && Objects.equals(getWiths(), that.getWiths())
        && Objects.equals(getParams(), that.getParams());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getTableSource(), getWiths(), isAdHoc(), getParams());
  }

  public static class JGeometrySerializer extends StdSerializer<List<JGeometry>> {

    public JGeometrySerializer() {
      this(null);
    }

    protected JGeometrySerializer(Class<List<JGeometry>> t) {
      super(t);
    }

    @Override
    public void serialize(List<JGeometry> jgeometries, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
      // Writes one JSON array in list order, each geometry becoming a SpatialLiteralParameter
      // object with its WKT text and SRID.
      jsonGenerator.writeStartArray();
      jgeometries.stream()
          .map(jgeometry -> {
            WKT wkt = new WKT();
            byte[] wkbGeom = new byte[0];
            try {
              // The WKT comes back as bytes, and the String built from them below uses the
              // platform default charset.
              wkbGeom = wkt.fromJGeometry(jgeometry);
            } catch (GeometryExceptionWithContext e) {
              LOG.error("serializer - corrupted geometry error", e);
              // Checked exceptions cannot leave the stream lambdas, so conversion and write
              // failures are logged and rethrown as IllegalStateException, which stops
              // serialization partway through the array.
              throw new IllegalStateException("serializer - corrupted geometry error");
            }
            return new SpatialLiteralParameter(new String(wkbGeom), jgeometry.getSRID());
          })
          .forEach(param -> {
            try {
              jsonGenerator.writeObject(param);
            } catch (IOException e) {
              LOG.error("serializer - spatial literal parameter", e);
              throw new IllegalStateException("serializer - spatial literal parameter");
            }
          });
      jsonGenerator.writeEndArray();
    }
  }

  /**
   * JSON shape of one geometry parameter; the constructor and getters use the same wkt and srid
   * names, so the serializer's output can be read back by the deserializer.
   */
  public static class SpatialLiteralParameter {

    private final String wkt;
    private final int srid;

    @JsonCreator
    public SpatialLiteralParameter(@JsonProperty("wkt") String wkt, @JsonProperty("srid") Integer srid) {
      this.wkt = wkt;
      this.srid = srid;
    }

    @JsonProperty("wkt")
    public String getWKT() {
      return wkt;
    }

    @JsonProperty("srid")
    public int getSrid() {
      return srid;
    }
  }

  public static class JGeometryDeserializer extends StdDeserializer<List<JGeometry>> {

    public JGeometryDeserializer() {
      this(null);
    }

    public JGeometryDeserializer(Class<?> vc) {
      super(vc);
    }

    @Override
    public List<JGeometry> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
      List<JGeometry> geometries = new ArrayList<JGeometry>();

      // Input that is not an array yields an empty list, and inside the array only object elements
      // are read while other tokens are skipped.
      if(jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
          if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            // Steps onto the first field name before binding; readValueAs leaves the parser on the
            // object's closing token, so the loop's nextToken moves to the next element.
            jsonParser.nextToken();
            SpatialLiteralParameter param = jsonParser.readValueAs(SpatialLiteralParameter.class);

            // Runs WKT text to a geometry, then to WKB bytes, then to an Oracle JGeometry, the
            // reverse of the serializer's WKT output.
            Geometry geometry = GeometryWktUtils.fromWkt(param.wkt);
            byte[] wkbGeom = GeometryWkbUtils.toWkbGeometry(geometry);

            WKB wkb = new WKB();
            JGeometry jgeometry= null;
            try {
              jgeometry = wkb.toJGeometry(wkbGeom);
            } catch (GeometryExceptionWithContext e) {
              LOG.error("deserializer - corrupted geometry", e);
              throw new IllegalStateException("deserializer - corrupted geometry error");
            }
            // The SRID is set from the parsed parameter after conversion, so a geometry written
            // with SRID 4326 reads back with SRID 4326.
            jgeometry.setSRID(param.srid);

            geometries.add(jgeometry);
          }
        }
      }
      return geometries;
    }
  }
}
