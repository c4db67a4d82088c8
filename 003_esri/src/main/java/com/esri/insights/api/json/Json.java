/*
 * Wraps a Jackson ObjectNode with chainable put methods that build a JSON object one key at a
 * time. The class annotation makes Jackson write it as that node through the nested Serializer.
 * Most overloads skip null values, leaving the key absent, while putWithNull passes null straight
 * to ObjectNode.put. Arbitrary objects are converted through JsonUtils.toJsonNode, so they follow
 * the workspace mapper's rules.
 */
package com.esri.insights.api.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@JsonSerialize(using = Json.Serializer.class)
public class Json {

  private final ObjectNode node;

  public Json() {
    node = new ObjectNode(JsonNodeFactory.instance);
  }

  /**
   * The collection must be non-null, since it is streamed. Each string becomes a text node, e.g.
   * ["a","b"] becomes a two-element JSON array.
   */
  public Json putStrings(String name, Collection<String> nodes) {
    node.set(name, new ArrayNode(JsonNodeFactory.instance, nodes.stream().map(TextNode::new).collect(Collectors.toList())));
    return this;
  }

  public Json putObject(String name, Object value) {
    if (value != null) {
      node.set(name, JsonUtils.toJsonNode(value));
    }

    return this;
  }

  /**
   * Each element is converted by JsonUtils.toJsonNode. A null list leaves the key absent, but the
   * list itself is not checked for null elements.
   */
  public Json putObjects(String name, List<?> values) {
    if (values != null) {
      node.set(name, new ArrayNode(JsonNodeFactory.instance, values.stream().map(JsonUtils::toJsonNode).collect(Collectors.toList())));
    }

    return this;
  }

  public Json put(String name, String value) {
    if (value != null) {
      node.put(name, value);
    }

    return this;
  }

  /**
   * Unlike most overloads, this one has no null check and hands the given node, null or not,
   * straight to ObjectNode.set.
   */
  public Json put(String name, JsonNode jsonNode) {
    node.set(name, jsonNode);
    return this;
  }

  /**
   * The list must be non-null, and each Json adds its own wrapped node, not a copy.
   */
  public Json put(String name, List<Json> nodes) {
    node.set(name, new ArrayNode(JsonNodeFactory.instance, nodes.stream().map(Json::toJsonNode).collect(Collectors.toList())));
    return this;
  }

  public Json put(String name, Integer value) {
    if (value != null) {
      node.put(name, value);
    }

    return this;
  }

  public Json put(String name, Double value) {
    if (value != null) {
      node.put(name, value);
    }

    return this;
  }

  /**
   * The parameter shadows the field, so this.node is the target and node.toJsonNode() is the
   * value.
   */
  public Json put(String name, Json node) {
    if (node != null) {
      this.node.set(name, node.toJsonNode());
    }

    return this;
  }

  public Json put(String name, Boolean value) {
    if (value != null) {
      node.put(name, value);
    }

    return this;
  }

  public Json putWithNull(String name, String value) {
    node.put(name, value);
    return this;
  }

  public Json putWithNull(String name, Boolean value) {
    node.put(name, value);
    return this;
  }

  public Json putWithNull(String name, Integer value) {
    node.put(name, value);
    return this;
  }

  public Json putWithNull(String name, Double value) {
    node.put(name, value);
    return this;
  }

  /**
   * Returns the wrapped node itself, so any change made to it is visible through this Json.
   */
  public JsonNode toJsonNode() {
    return node;
  }

  @Override
  public String toString() {
    return node.toString();
  }

  public static class Serializer extends StdSerializer<Json> {

    static final long serialVersionUID = 1L;

    public Serializer() {
      this(null);
    }

    public Serializer(Class<Json> t) {
      super(t);
    }

    @Override
    public void serialize(Json value, JsonGenerator gen, SerializerProvider provider) throws IOException {
      // Writes the wrapped tree as is, so the output matches toString().
      gen.writeTree(value.toJsonNode());
    }

  }

}
