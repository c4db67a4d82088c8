/*
 * Holds a time interval given in epoch seconds, with an interval type and an optional step. It
 * renders the bounds and step as SQL fragments. The constructor derives java.sql.Timestamp values
 * by multiplying the seconds by 1000. The stamp getters hand out new Timestamp objects, so callers
 * cannot change the stored ones.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

public class TimeInterval {
    private static final long MILLI = 1000L;
    private final TimeIntervalType intervalType;
    private final Long startSeconds;
    private final Long stopSeconds;
    private final Timestamp startStamp;
    private final Timestamp stopStamp;
    private final Integer step;

    public TimeInterval(TimeIntervalType intervalType, Long startSeconds, Long stopSeconds, Integer step) {
        this.intervalType = intervalType;
        this.startSeconds = startSeconds;
        this.stopSeconds = stopSeconds;
        this.step = step;
        // For example, startSeconds 60 gives a Timestamp at 60000 ms. A null bound stays a null
        // stamp.
        this.startStamp = startSeconds != null ? new Timestamp(MILLI * startSeconds) : null;
        this.stopStamp = stopSeconds != null ? new Timestamp(MILLI * stopSeconds) : null;
    }

    public TimeInterval(TimeIntervalType intervalType, Long startSeconds, Long stopSeconds) {
        this(intervalType, startSeconds, stopSeconds, null);
    }

    @JsonIgnore
    public String getStartDate() {
        // For example, startSeconds 1000 yields "to_timestamp(1000) at time zone 'UTC'". A null
        // bound yields the SQL literal NULL rather than a Java null.
        return startSeconds != null ? String.format("to_timestamp(%s) at time zone 'UTC'", startSeconds) : "NULL";
    }

    @JsonIgnore
    public String getStopDate() {
        return stopSeconds != null ? String.format("to_timestamp(%s) at time zone 'UTC'", stopSeconds) : "NULL";
    }

    @JsonIgnore
    public String getStep() {
        // For example, step 5 gives "5", and a null step gives the SQL literal NULL.
        return step != null ? Integer.toString(step) : "NULL";
    }

    @JsonIgnore
    public TimeIntervalType getTimeIntervalType() {
        return intervalType;
    }

    @JsonIgnore
    public String getTimeIntervalTypeAsString() {
        return intervalType.toString();
    }

    @JsonIgnore
    public Long getStartSeconds() {
        return startSeconds;
    }

    @JsonIgnore
    public Timestamp getStartStamp() {
        // Timestamp is mutable, so this returns a fresh copy built from the stored milliseconds.
        return startStamp != null ? new Timestamp(startStamp.getTime()) : null;
    }

    @JsonIgnore
    public Timestamp getStopStamp() {
        return stopStamp != null ? new Timestamp(stopStamp.getTime()) : null;
    }
}
