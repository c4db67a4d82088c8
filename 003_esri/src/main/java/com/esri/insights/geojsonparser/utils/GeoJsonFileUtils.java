/*
 * Builds a key for a GeoJSON feature from the sorted names of its properties, so features with the
 * same property names get the same key.
 */
package com.esri.insights.geojsonparser.utils;

import com.fasterxml.jackson.core.TreeNode;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public final class GeoJsonFileUtils {

  private static final String FIELD_TYPE_PROPERTIES = "properties";

  private GeoJsonFileUtils() {
  }

  public static String computePropertyKey(TreeNode featureNode) {

    TreeNode properties = featureNode.get(FIELD_TYPE_PROPERTIES);
    if (properties == null) {
      throw new IllegalArgumentException("Missing property field in feature collection");
    }

    List<String> fields = Lists.newArrayList();
    properties.fieldNames().forEachRemaining(fields::add);

    // Sorting makes the key independent of field order, so properties {"b":1,"a":2} yield "a_b".
    return fields.stream()
        .sorted()
        .collect(Collectors.joining("_"));
  }


}
