package com.esri.insights.connectors;

import com.esri.insights.api.utils.FieldUtils;

import java.util.Set;

/**
 * Field names for datasets read from external databases.
 */
public final class FieldNameService {

  private FieldNameService() {
    throw new IllegalAccessError("utility class");
  }

  /**
   * The name made unique (ignoring case) against the other names, with its characters kept as
   * they are, e.g. "id" with "id" taken gives "id1".
   */
  public static String getValidUnescapedFieldName(String fieldName, Set<String> otherNames) {
    return FieldUtils.getUniqueName(fieldName, otherNames);
  }
}
