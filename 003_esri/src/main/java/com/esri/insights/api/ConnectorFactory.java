/*
 * Creates Connector instances from an id, string properties and an optional service bundle;
 * validate reports true unless an implementation overrides it.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import javax.annotation.Nullable;

public interface ConnectorFactory {

  @JsonIgnore
  String getFactoryId();

  Connector create(String id, Map<String, String> properties, @Nullable ServiceBundle serviceBundle);

  default boolean validate() {
    return true;
  }
}
