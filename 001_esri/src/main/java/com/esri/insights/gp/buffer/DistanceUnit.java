/*
 * Maps the platform unit enum to the labels the geoprocessing services expect, and converts time
 * and distance values to minutes or miles. Through @JsonValue and @JsonCreator, the label is what
 * Jackson writes and reads. Time units (seconds, minutes, hours) and length units are mixed in one
 * enum. Each conversion helper throws for a unit outside its family.
 */
package com.esri.insights.gp.buffer;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EsriUnit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

@SuppressWarnings("WeakerAccess")
public enum DistanceUnit {
    /**
     * Each label is the exact string sent to and parsed from JSON.
     */
    SECONDS("Seconds"),
    MINUTES("Minutes"),
    HOURS("Hours"),
    FEET("Feet"),
    YARDS("Yards"),
    MILES("Miles"),
    METERS("Meters"),
    KILOMETERS("Kilometers"),
    NAUTICAL_MILES("Nautical Miles");

    private final String label;
    /**
     * Sixty is both the number of seconds in a minute and the number of minutes in an hour.
     */
    private static final double DIV = 60.0;

    DistanceUnit(String label) {
        this.label = label;
    }

    @JsonCreator
    public static DistanceUnit fromString(String value) {
        for (DistanceUnit unit : values())
            if (unit.label.equals(value)) {
                return unit;
            }

        return null;
    }

    /**
     * For example, 90 seconds becomes 1.5 minutes and 2 hours becomes 120 minutes. A length unit
     * throws.
     */
    public static Double distanceInMinutes(EsriUnit units, Double distance) {
        switch (units) {
            case SECONDS:
                return distance / DIV;
            case MINUTES:
                return distance;
            case HOURS:
                return distance * DIV;
            default:
                throw InsightsException.unknown("invalid unit for minutes: " + units);
        }
    }

    /**
     * Each constant is how many of that unit make one mile, so dividing converts to miles. For
     * example, 3 kilometers / 1.60934 gives about 1.864 miles, and 1 nautical mile / 0.868976
     * gives about 1.151 miles.
     */
    public static Double distanceToMiles(EsriUnit units, Double distance) {
        double FEET_IN_MILES = 5280.0;
        double YARDS_IN_MILES = 1760.0;
        double METERS_IN_MILES = 1609.34;
        double KM_IN_MILES = 1.60934;
        double NAUTI_IN_MILES = 0.868976;
        // The switch has no default, so a null result marks an unmatched unit, such as a time
        // unit, and leads to the exception below.
        Double result = null;
        switch (units) {
            case FEET:
                result = distance / FEET_IN_MILES;
                break;
            case YARDS:
                result = distance / YARDS_IN_MILES;
                break;
            case MILES:
                result = distance;
                break;
            case METERS:
                result = distance / METERS_IN_MILES;
                break;
            case KILOMETERS:
                result = distance / KM_IN_MILES;
                break;
            case NAUTICALMILES:
                result = distance / NAUTI_IN_MILES;
                break;

        }
        if (result == null) {
            throw InsightsException.unknown("invalid unit for miles: " + units);
        }
        return result;
    }

    /**
     * Any platform unit without a matching case throws instead of returning null.
     */
    public static DistanceUnit from(EsriUnit units) {
        DistanceUnit unit;
        switch (units) {
            case SECONDS:
                unit = SECONDS;
                break;
            case MINUTES:
                unit = MINUTES;
                break;
            case HOURS:
                unit = HOURS;
                break;
            case FEET:
                unit = FEET;
                break;
            case YARDS:
                unit = YARDS;
                break;
            case MILES:
                unit = MILES;
                break;
            case METERS:
                unit = METERS;
                break;
            case KILOMETERS:
                unit = KILOMETERS;
                break;
            case NAUTICALMILES:
                unit = NAUTICAL_MILES;
                break;
            default:
                throw InsightsException.unknown("invalid distance unit: " + units);
        }
        return unit;
    }

    /**
     * Returning the label lets Jackson serialize MINUTES as "Minutes".
     */
    @JsonValue
    public String toString() {
        return this.label;
    }
}
