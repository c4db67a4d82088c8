/*
 * Turns epoch-millisecond values of date fields into SQL timestamp literals, written as wall-clock
 * time in the time zone that applies to the field. The zone comes first from the layer's time
 * info, but only when the field is its start, end or track-id field. Otherwise it comes from the
 * time reference shared by all date fields, and failing both it is UTC. The zone name is matched
 * against the JVM's display names. When the chosen reference does not respect daylight saving,
 * instants that fall in daylight time are shifted back so standard time is printed.
 */
package com.esri.insights.utils;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class TimeZoneUtils {

    private TimeZoneUtils() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Uses the same lookup as the formatting path, so true means the layer's time info and its
     * time reference, not the date-field reference or UTC, will decide this field's zone.
     */
    public static boolean isTimeInfoEnabled(FeatureLayer featureLayer, String fieldName) {

        TimestampDetails timestampDetails = getTimeInfoTimestampDetails(featureLayer.timeInfo, fieldName);

        if (timestampDetails != null) {
            return true;
        }

        return false;
    }

    /**
     * Output has the form TIMESTAMP 'yyyy-MM-dd HH:mm:ss'. The zone is looked up by the field's
     * internal name, so timeInfo field names must match internal names to take effect.
     */
    public static String getTimeStampSQL(Dataset.Field field, long value, boolean useStandardizedQueries, FeatureLayer.TimeInfo timeInfo, FeatureClass.TimeReference dateFieldsTimeReference) {
        if (!useStandardizedQueries)
            throw new RuntimeException("useStandardizedQueries is FALSE: cannot query feature layer on date field");

        if (field.getType() != esriFieldType.esriFieldTypeDate)
            throw new RuntimeException("not a date field");
        return String.format("TIMESTAMP '%s'", getDateString(timeInfo, dateFieldsTimeReference, field.getInternalName(), value));
    }

    /**
     * The UTC fallback is built with respectDST false, but UTC has no daylight time, so no shift
     * is ever applied to it.
     */
    private static String getDateString(FeatureLayer.TimeInfo timeInfo, FeatureClass.TimeReference timeReference, String fieldName, long milliseconds) {
        TimestampDetails timestampDetails = getTimeInfoTimestampDetails(timeInfo, fieldName);

        if (timestampDetails == null) {
            timestampDetails = getDateFieldTimestampDetails(timeReference);
        }

        // If no details found, default to UTC
        if (timestampDetails == null) {
            timestampDetails = new TimestampDetails(TimeZone.getTimeZone("UTC"), false);
        }

        // Example: with respectDST false and an instant that reads 14:00 in a zone's daylight
        // time, getDSTSavings (3,600,000 ms for a one-hour shift) is subtracted, so 13:00 is
        // printed, the standard-time reading of the original instant.
        if (!timestampDetails.respectDST) {
            if (Calendar.getInstance(timestampDetails.timeZone).getTimeZone().inDaylightTime(new Timestamp(milliseconds))) {
                milliseconds -= timestampDetails.timeZone.getDSTSavings();
            }
        }

        // A new formatter is built on each call because SimpleDateFormat holds mutable state and
        // is not safe to share across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(timestampDetails.timeZone);
        return sdf.format(milliseconds);
    }

    /**
     * Compares the trimmed name, ignoring case, with each ID's long standard-time display name in
     * the default locale. Many IDs share a display name, so the first match in getAvailableIDs
     * order wins. A name that matches nothing silently becomes UTC.
     */
    private static TimeZone getTimeZoneFromDisplayName(String displayName) {

        for (String availId : TimeZone.getAvailableIDs()) {

            if (displayName.trim().equalsIgnoreCase(TimeZone.getTimeZone(availId).getDisplayName())) {
                return TimeZone.getTimeZone(availId);
            }
        }
        
        //if no match, default to UTC
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Returns null when there is no time info or time reference, or when the field is none of its
     * time fields. A field match then carries that reference's daylight-saving flag.
     */
    private static TimestampDetails getTimeInfoTimestampDetails(FeatureLayer.TimeInfo timeInfo, String fieldName) {
        TimeZone timeInfoTimeZone = timeInfo != null && timeInfo.timeReference != null ? getTimeZoneFromDisplayName(timeInfo.timeReference.timeZone) : null;
        boolean timeInfoHasValue = timeInfo != null && timeInfoTimeZone != null;

        //if timeinfo has a time zone
        if (timeInfoHasValue) {

            boolean isStartTimeField = timeInfo.startTimeField != null && timeInfo.startTimeField.equals(fieldName);
            boolean isEndTimeField = timeInfo.endTimeField != null && timeInfo.endTimeField.equals(fieldName);
            boolean isTrackIdField = timeInfo.trackIdField != null && timeInfo.trackIdField.equals(fieldName);

            if (isStartTimeField || isEndTimeField || isTrackIdField) {
                return new TimestampDetails(timeInfoTimeZone, timeInfo.timeReference.respectsDaylightSaving);
            }
        }
        return null;
    }

    /**
     * Gives the reference that applies to every date field, used only after the time-info lookup
     * has returned null.
     */
    private static TimestampDetails getDateFieldTimestampDetails(FeatureClass.TimeReference dateFieldsTimeRef) {
        TimeZone dateFieldsTimeZone = dateFieldsTimeRef == null ? null : getTimeZoneFromDisplayName(dateFieldsTimeRef.timeZone);

        if (dateFieldsTimeRef != null && dateFieldsTimeZone != null) {
            return new TimestampDetails(dateFieldsTimeZone, dateFieldsTimeRef.respectsDaylightSaving);
        }
        return null;
    }

    /**
     * Pairs a resolved zone with its daylight-saving flag. The field default of true is always
     * overwritten by the constructor.
     */
    private static class TimestampDetails {
        public TimeZone timeZone;
        public boolean respectDST = true;

        public TimestampDetails(TimeZone timeZone, boolean respectDST) {
            this.timeZone = timeZone;
            this.respectDST = respectDST;
        }
    }

}
