/*
 * Holds one workspace ObjectMapper, created and configured once by the enum singleton, behind
 * static helpers. The helpers turn objects into JSON text, Base64 text or trees and read them
 * back, wrapping IOException through InsightsException.propagate. The mapper only sees properties
 * that are declared by annotation, leaves empty values out of its output, ignores unknown input
 * properties and resolves subtype names registered from ExtensionManager. JsonReader pairs with
 * readValue so a typed reader can be prepared once and reused on trees.
 */
package com.esri.insights.api.json;

import com.esri.insights.api.ExtensionManager;
import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public enum JsonUtils {

  INSTANCE;

  /**
   * Field initialisers run before the constructor body, so the constructor configures a mapper
   * that already exists.
   */
  private final ObjectMapper workspaceMapper = newObjectMapper();

  JsonUtils() {
    // NON_EMPTY leaves out nulls and empty strings, collections and arrays when writing.
    workspaceMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    workspaceMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Lets input contain non-numeric tokens such as NaN and Infinity.
    workspaceMapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
    workspaceMapper.registerModule(new InsightsModule());
    workspaceMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
      @Override
      public boolean hasIgnoreMarker(AnnotatedMember a) {
        // Members marked IgnoreInWorkspace are hidden from this mapper only, since RestApi's
        // introspector does not check this annotation.
        if (a.hasAnnotation(IgnoreInWorkspace.class)) return true;
        return super.hasIgnoreMarker(a);
      }

      @Override
      public PropertyName findNameForSerialization(Annotated a) {
        final var name = super.findNameForSerialization(a);
        // A bare annotation such as @JsonProperty with no value yields an empty name. Rejecting it
        // forces every property to name itself, and the error surfaces when a type is first
        // introspected.
        if (name != null && name.isEmpty()) {
          throw new IllegalArgumentException("Declare a name explicitly instead of relying on reflection: " + a);
        }
        return name;
      }

      @Override
      public PropertyName findNameForDeserialization(Annotated a) {
        final var name = super.findNameForDeserialization(a);
        if (name != null && name.isEmpty()) {
          throw new IllegalArgumentException("Declare a name explicitly instead of relying on reflection: " + a);
        }
        return name;
      }
    });

    // Runs last, after the introspector and module are in place, and reads ExtensionManager at the
    // moment this enum is initialised.
    registerInsightsNamedTypes(workspaceMapper);
  }

  /**
   * Getter, is-getter, setter and field auto-detection are all off, so only annotated members
   * become properties. INFER_PROPERTY_MUTATORS is off, so a visible getter does not pull in a
   * matching field for deserialization. A null factory lets Jackson create its default.
   */
  public static ObjectMapper newObjectMapper(@Nullable JsonFactory factory) {
    final var mapper = new ObjectMapper(factory);
    mapper.disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS, MapperFeature.AUTO_DETECT_SETTERS,
        MapperFeature.AUTO_DETECT_FIELDS, MapperFeature.INFER_PROPERTY_MUTATORS);
    return mapper;
  }

  /**
   * RestApi starts its own mapper here too, so both share annotation-only detection.
   */
  public static ObjectMapper newObjectMapper() {
    return newObjectMapper(null);
  }

  /**
   * Registers each name-to-class pair from results, tool parameters and sources as a named
   * subtype, so type ids in JSON map to those classes. It returns the same mapper for chaining.
   */
  public static ObjectMapper registerInsightsNamedTypes(ObjectMapper mapper) {
    ExtensionManager.INSTANCE.getResults().forEach((s, resultClass) -> mapper.registerSubtypes(new NamedType(resultClass, s)));
    ExtensionManager.INSTANCE.getToolParameters().forEach((s, parameterClass) -> mapper.registerSubtypes(new NamedType(parameterClass, s)));
    ExtensionManager.INSTANCE.getSources().forEach((s, sourceClass) -> mapper.registerSubtypes(new NamedType(sourceClass, s)));
    return mapper;
  }

  public static String toJson(Object object) {
    return writeAsJson(object, false);
  }

  public static String toJson(Object object, boolean pretty) {
    return writeAsJson(object, pretty);
  }

  /**
   * Serialises to bytes with the workspace mapper, then encodes them with the standard Base64
   * alphabet.
   */
  public static String toJson64(Object object) {
    try {
      return Base64.getEncoder().encodeToString(INSTANCE.workspaceMapper.writeValueAsBytes(object));
    } catch (JsonProcessingException e) {
      throw InsightsException.propagate(e);
    }
  }

  private static String writeAsJson(Object object, boolean pretty) {
    try {
      if (pretty) {
        return INSTANCE.workspaceMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
      }

      return INSTANCE.workspaceMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * The Base64 decoder throws IllegalArgumentException on malformed input, which is outside the
   * IOException catch.
   */
  public static <T> T fromJson64(String json64, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(Base64.getDecoder().decode(json64), clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(json, clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(String json, TypeReference<T> typeReference) {
    try {
      return INSTANCE.workspaceMapper.readValue(json, typeReference);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(URL url, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(url, clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(URL url, TypeReference<T> typeReference) {
    try {
      return INSTANCE.workspaceMapper.readValue(url, typeReference);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static JsonNode fromJson(Reader reader) {
    try {
      return INSTANCE.workspaceMapper.readTree(reader);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(Reader reader, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(reader, clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(Reader json, TypeReference<T> typeReference) {
    try {
      return INSTANCE.workspaceMapper.readValue(json, typeReference);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static <T> T fromJson(InputStream inputStream, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(inputStream, clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * A missing or JSON-null node gives null without calling the mapper, but a Java null argument
   * throws NullPointerException.
   */
  public static <T> T fromJson(JsonNode node, Class<T> clazz) {
    if (node.isMissingNode() || node.isNull()) {
      return null;
    }

    try {
      return INSTANCE.workspaceMapper.treeToValue(node, clazz);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static JsonNode toJsonNode(String json) {
    try {
      return INSTANCE.workspaceMapper.readTree(json);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static JsonNode toJsonNode(URL url) {
    try {
      return INSTANCE.workspaceMapper.readTree(url);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * A JsonNode is passed through unchanged, and any other value is converted using the workspace
   * settings.
   */
  public static JsonNode toJsonNode(Object o) {
    if (o instanceof JsonNode) {
      return (JsonNode) o;
    } else {
      return INSTANCE.workspaceMapper.valueToTree(o);
    }
  }

  /**
   * A null or empty string gives a new empty ArrayList. Otherwise an explicit List<clazz> type is
   * built, so elements are read as clazz and not as generic maps.
   */
  public static <T> List<T> listFromJson(String json, Class<T> clazz) {
    if (StringUtils.isEmpty(json)) {
      return new ArrayList<>();
    }

    try {
      return INSTANCE.workspaceMapper.readValue(json, INSTANCE.workspaceMapper.getTypeFactory().constructCollectionType(List.class, clazz));
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Wraps a reader for clazz that keeps the workspace configuration, to be used later with
   * readValue.
   */
  public static <T> JsonReader readerFor(Class<T> clazz) {
    return new JsonReader(INSTANCE.workspaceMapper.readerFor(clazz));
  }

  public static <T> T readValue(JsonNode json, JsonReader jsonReader) {
    try {
      return jsonReader.objectReader.readValue(json);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * An instance method, reached as JsonUtils.INSTANCE.getMapper(). It returns the shared mapper
   * itself, so reconfiguring it changes every static helper here.
   */
  public ObjectMapper getMapper() {
    return workspaceMapper;
  }

  public static class JsonReader {

    private final ObjectReader objectReader;

    public JsonReader(ObjectReader objectReader) {
      this.objectReader = objectReader;
    }

  }


  /**
   * Can be placed on methods and on annotation types, and the workspace introspector's
   * hasIgnoreMarker reacts to it.
   */
  @Target({ ElementType.ANNOTATION_TYPE, ElementType.METHOD })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface IgnoreInWorkspace {

  }

}
