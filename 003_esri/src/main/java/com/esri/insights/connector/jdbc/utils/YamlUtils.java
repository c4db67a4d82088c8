/*
 * Reads YAML from a URL or stream into a requested class through one shared Jackson mapper held by
 * a single-constant enum. In the two throwing readers, parse failures become runtime exceptions
 * chosen by target class, while the silent reader logs the failure and returns null.
 */
package com.esri.insights.connector.jdbc.utils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nullable;

public enum YamlUtils {
  INSTANCE;

  private static final Logger LOG = LoggerFactory.getLogger(YamlUtils.class);

  /**
   * Duplicate keys within one YAML mapping make parsing fail instead of letting the later value
   * win.
   */
  private final ObjectMapper workspaceMapper = JsonUtils.newObjectMapper(new YAMLFactory())
    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

  public static <T> T fromYaml(URL url, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(url, clazz);
    } catch (IOException e) {
      throw handleYAMLException(e, clazz);
    }
  }

  public static <T> T fromYaml(InputStream inputStream, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(inputStream, clazz);
    } catch (IOException e) {
      throw handleYAMLException(e, clazz);
    }
  }

  private static <T> RuntimeException handleYAMLException(IOException e, Class<T> clazz) {
    // An InsightsException raised during binding arrives wrapped in the IOException; it is
    // returned unwrapped so its own error reaches the caller.
    if (e.getCause() instanceof InsightsException) {
      return (InsightsException) e.getCause();
    }

    // Dialect files report the parser message, while connection-property files get a fixed error
    // with no detail.
    if (clazz == SQLDialect.class) {
      return Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", e.getLocalizedMessage());
    } else if (clazz == ConnectionProperties.class) {
      return Errors.INVALID_OR_MISSING_CONFIG_FILE_CONNECTION_PROPERTIES.exception();
    } else {
      return InsightsException.propagate(e);
    }
  }

  @Nullable
  public static <T> T fromYamlSilent(InputStream inputStream, Class<T> clazz) {
    try {
      return INSTANCE.workspaceMapper.readValue(inputStream, clazz);
    } catch (IOException e) {
      LOG.info("input cannot be mapped to " + clazz.getName(), e);
      return null;
    }
  }
}
