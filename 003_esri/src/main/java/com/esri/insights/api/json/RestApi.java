/*
 * Holds a second ObjectMapper for REST output, started from JsonUtils.newObjectMapper so it shares
 * annotation-only property detection, with static helpers that write objects as text, to a stream
 * or as trees. Unlike the workspace mapper, it writes only members in the Visible view and ignores
 * @JsonTypeInfo, so polymorphic type ids are neither written nor expected. It registers neither
 * ExtensionManager subtypes nor the IgnoreInWorkspace rule.
 */
package com.esri.insights.api.json;

import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;

import java.io.IOException;
import java.io.OutputStream;

public enum RestApi {

  INSTANCE;

  private final ObjectMapper restMapper = JsonUtils.newObjectMapper();

  RestApi() {
    restMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    restMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // With default view inclusion off, members that have no @JsonView are dropped whenever a view
    // is active.
    restMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    // Makes Visible the active serialization view, so only members whose @JsonView includes
    // Visible are written. Reading is not affected.
    restMapper.setConfig(restMapper.getSerializationConfig().withView(Visible.class));
    restMapper.registerModule(new InsightsModule());

    restMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
      @Override
      protected TypeResolverBuilder<?> _findTypeResolver(MapperConfig<?> config, Annotated ann, JavaType baseType) {
        // Returning null for any annotated element carrying @JsonTypeInfo gives it no type
        // resolver, so no type property is added or required.
        if (ann.hasAnnotation(JsonTypeInfo.class)) return null;
        return super._findTypeResolver(config, ann, baseType);
      }
    });
  }

  public static String toJson(Object object) {
    return writeAsJson(object, false);
  }

  public static String toJson(Object object, boolean pretty) {
    return writeAsJson(object, pretty);
  }

  public static void toJson(Object object, OutputStream outputStream) throws IOException {
    RestApi.INSTANCE.restMapper.writeValue(outputStream, object);
  }

  /**
   * Write failures are caught and ignored, so the caller gets no signal, and the stream may
   * already hold part of the output.
   */
  public static void toJsonSilent(Object object, OutputStream outputStream) {
    try {
      RestApi.INSTANCE.restMapper.writeValue(outputStream, object);
    } catch (IOException e) {
      // no-op
    }
  }

  public static JsonNode toJsonNode(String json) {
    try {
      return INSTANCE.restMapper.readTree(json);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static JsonNode toJsonNode(Object o) {
    if (o instanceof JsonNode) {
      return (JsonNode) o;
    } else {
      return INSTANCE.restMapper.valueToTree(o);
    }
  }

  private static String writeAsJson(Object object, boolean pretty) {
    try {
      if (pretty) {
        return INSTANCE.restMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
      }

      return INSTANCE.restMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Returns the shared mapper itself, so changes to it affect every static helper in this enum.
   */
  public ObjectMapper getMapper() {
    return restMapper;
  }


  /**
   * Marker view for fields included in serialization.
   */
  public interface Visible {

  }

}
