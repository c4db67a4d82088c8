/*
 * Reads a layer's time export options from JSON once, at construction, and returns them unchanged
 * through the ITimeExportOptions getters. An absent or JSON-null value stays null instead of
 * getting a default.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.ITimeExportOptions;
import com.esri.ads.dialect.featurelayer.esriTimeUnits;

import org.json.JSONObject;

/**
 * The time export options of a layer's time info: the offset applied to its times and whether
 * its time data is cumulative.
 */
public class TimeExportOptions implements ITimeExportOptions {

    private final Integer timeOffset;
    private final esriTimeUnits timeOffsetUnits;
    private final Boolean timeDataCumulative;

    public TimeExportOptions(JSONObject jsonObject) {
        // Both has and isNull are checked because getInt throws on a missing key and on a JSON
        // null alike.
        this.timeOffset = jsonObject.has("timeOffset") && !jsonObject.isNull("timeOffset") ? jsonObject.getInt("timeOffset") : null;
        // optString with a null default yields null for a missing or JSON-null key, and
        // esriTimeUnits.fromString decides the result from that.
        this.timeOffsetUnits = esriTimeUnits.fromString(jsonObject.optString("timeOffsetUnits", null));
        this.timeDataCumulative = jsonObject.has("timeDataCumulative") && !jsonObject.isNull("timeDataCumulative") ? jsonObject.getBoolean("timeDataCumulative") : null;
    }

    @Override
    public Integer getTimeOffset() {
        return timeOffset;
    }

    @Override
    public esriTimeUnits getTimeOffsetUnits() {
        return timeOffsetUnits;
    }

    @Override
    public Boolean isTimeDataCumulative() {
        return timeDataCumulative;
    }
}
