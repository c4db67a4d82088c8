/*
 * Maps esriUnit values to units with display labels (toString returns the label) and converts
 * amounts. The from method picks the matching constant, distanceInMinutes normalizes time amounts
 * and distanceToMiles normalizes length amounts. Each throws a RuntimeException for units it does
 * not handle, such as esriInches, or a length unit passed to distanceInMinutes.
 */
package com.esri.insights.enums;

public enum DistanceUnit {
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

    DistanceUnit(String label) {
        this.label = label;
    }

    public static DistanceUnit from(esriUnit units) {
        switch (units) {
            case esriSeconds: return SECONDS;
            case esriMinutes: return MINUTES;
            case esriHours: return HOURS;
            case esriFeet: return FEET;
            case esriYards: return YARDS;
            case esriMiles: return MILES;
            case esriMeters: return METERS;
            case esriKilometers: return KILOMETERS;
            case esriNauticalMiles: return NAUTICAL_MILES;
            default: throw new RuntimeException("invalid unit: " + units);
        }
    }

    public static Double distanceInMinutes(esriUnit units, Double distance) {
        switch (units) {
            // Example: 90 esriSeconds gives 1.5. A null distance fails on unboxing for seconds and
            // hours, while esriMinutes returns it as is.
            case esriSeconds: return distance/60;
            case esriMinutes: return distance;
            case esriHours: return distance * 60;
            default: throw new RuntimeException("invalid unit for minutes: " + units);
        }
    }

    public static Double distanceToMiles(esriUnit units, Double distance) {
        switch (units) {
            // Example: 10560 esriFeet gives 2.0 miles, and 1 nautical mile gives 1.852/1.60934,
            // about 1.1508 miles.
            case esriFeet: return distance/5280;
            case esriYards: return distance/1760;
            case esriMiles: return distance;
            case esriMeters: return distance/1609.34;
            case esriKilometers: return distance/1.60934;
            // nautical miles -> kilometers -> miles
            case esriNauticalMiles: return distance*1.852/1.60934;
            default: throw new RuntimeException("invalid unit for miles: " + units);
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
