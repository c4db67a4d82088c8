/*
 * Supplies raw setting strings by name; null or empty means unset.
 */
package com.esri.insights.config;

public interface ConfigProvider {
  String getValue(String name);
}
