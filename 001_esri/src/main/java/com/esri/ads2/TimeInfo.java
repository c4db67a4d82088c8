/*
 * Parses a layer's time-info JSON into typed settings, resolving the start, end and track-id field
 * names against the layer's fields. Everything is read once in the constructor, and the getters
 * only return the stored values. Absent or null keys give null fields, extent and export options.
 * In contrast, timeInterval defaults to 0 and the units are looked up from an empty string.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.ITimeExportOptions;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads.dialect.featurelayer.esriTimeUnits;
import com.esri.ads2.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeInfo implements ITimeInfo {
  private final IField startField;
  private final IField endField;
  private final IField trackIdField;
  /**
   * Holds exactly two values, or is null when the JSON lacks a usable two-element array.
   */
  private final long[] timeExtent;
  private final ITimeExportOptions exportOptions;
  private final Integer timeInterval;
  private final esriTimeUnits timeIntervalUnits;

  public TimeInfo(final IFeatureLayer layer, final JSONObject jsonObject) {
    this.startField = getField(layer, jsonObject, "startTimeField");
    this.endField = getField(layer, jsonObject, "endTimeField");
    this.trackIdField = getField(layer, jsonObject, "trackIdField");
    this.timeExtent = timeExtentFromJson(jsonObject);
    this.exportOptions = exportOptionsFromJson(jsonObject);
    // optInt returns 0 when the key is absent or not numeric, so timeInterval is never null
    // despite its Integer type.
    this.timeInterval = jsonObject.optInt("timeInterval");
    // A missing key passes an empty string to fromString.
    this.timeIntervalUnits = esriTimeUnits.fromString(jsonObject.optString("timeIntervalUnits"));
  }

  private IField getField(final IFeatureLayer layer, final JSONObject jsonObject, final String key) {
    // Both checks are needed: has alone is true for an explicit JSON null, and getString would
    // then throw JSONException.
    if( jsonObject.has(key) && !jsonObject.isNull(key) ) {
      String fieldName = jsonObject.getString(key);
      return ViewUtil.getFieldByName(layer.getFields(), fieldName);
    }
    return null;
  }

  private long[] timeExtentFromJson(final JSONObject jsonObject) {
    if( jsonObject.has("timeExtent") && !jsonObject.isNull("timeExtent")) {
      JSONArray extentArray = jsonObject.getJSONArray("timeExtent");
      // Only a two-element array is accepted, and any other length yields null rather than an
      // error. For example, [1000, 2000] becomes {1000, 2000}, while [1000] gives null; a
      // non-numeric element makes getLong throw.
      if( extentArray.length() == 2 ) {
        long[] extent = new long[2];
        extent[0] = extentArray.getLong(0);
        extent[1] = extentArray.getLong(1);
        return extent;
      }
    }
    return null;
  }

  private ITimeExportOptions exportOptionsFromJson(final JSONObject jsonObject) {
    if( jsonObject.has("exportOptions") && !jsonObject.isNull("exportOptions")) {
      // A present value that is not a JSON object makes getJSONObject throw JSONException.
      return new TimeExportOptions(jsonObject.getJSONObject("exportOptions"));
    }
    return null;
  }

  @Override
  public IField getStartTimeField() {
    return startField;
  }

  @Override
  public IField getEndTimeField() {
    return endField;
  }

  @Override
  public IField getTrackIdField() {
    return trackIdField;
  }

  @Override
  public ITimeExportOptions getExportOptions() {
    return exportOptions;
  }

  @Override
  public long[] getTimeExtent() {
    return timeExtent;
  }

  @Override
  public Integer getTimeInterval() {
    return timeInterval;
  }

  @Override
  public esriTimeUnits getTimeIntervalUnits() {
    return timeIntervalUnits;
  }
}
