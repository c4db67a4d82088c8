/*
 * Pairs an extracted value with its esriFieldType; both fields are public and mutable.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.enums.esriFieldType;

public class FilterExtractedValue {
  public Object val;
  public esriFieldType fieldType;

  public FilterExtractedValue(Object v, esriFieldType t) {
    val = v;
    fieldType = t;
  }
}
