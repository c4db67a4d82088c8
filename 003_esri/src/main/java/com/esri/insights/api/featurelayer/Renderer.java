/*
 * Holds a renderer's JSON properties as a flat map. fromString fills it through the shared Jackson
 * mapper; the any-getter writes the entries back as top-level keys, and the any-setter collects
 * every key during deserialization. The type is also a query response, but it has no connector.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a simple wrapper for a JSON renderer response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ResultType(name = "renderer")
public class Renderer implements Result, FeatureServiceResponse {

  /**
   * Keys from fromString and add share this map, so a later put overwrites an earlier value; a
   * HashMap does not keep the order of keys.
   */
  private final Map<String, Object> content = new HashMap<>();

  public static Renderer fromString(String text) {
    try {
      // The text must be a JSON object. Parse failures are rethrown as an unknown
      // InsightsException.
      Map<String, Object> properties = JsonUtils.INSTANCE.getMapper()
          .readValue(text, new TypeReference<Map<String, Object>>() {
          });

      Renderer renderer = new Renderer();
      renderer.content.putAll(properties);
      return renderer;

    } catch (IOException e) {
      throw InsightsException.unknown(e);
    }
  }

  @JsonView(RestApi.Visible.class)
  @JsonAnyGetter
  public Map<String, Object> getContent() {
    // Returns the live map, not a copy, so changes made by callers are serialized.
    return content;
  }

  @JsonAnySetter
  public void add(String key, Object value) {
    content.put(key, value);
  }

  @Override
  public String getConnectorId() {
    // A renderer has no connector, so it always returns null, and the NON_NULL setting leaves that
    // value out of the JSON.
    return null;
  }
}
