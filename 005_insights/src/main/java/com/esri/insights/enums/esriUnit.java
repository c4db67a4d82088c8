/*
 * Time and length units plus decimal degrees. isTimeUnit is true only for seconds, minutes and
 * hours, which lets callers tell time-based amounts from length ones before choosing a conversion
 * such as DistanceUnit.distanceInMinutes.
 */
package com.esri.insights.enums;

public enum esriUnit {
    esriSeconds,
    esriMinutes,
    esriHours,
    esriInches,
    esriFeet,
    esriYards,
    esriMiles,
    esriNauticalMiles,
    esriMillimeters,
    esriCentimeters,
    esriMeters,
    esriKilometers,
    esriDecimalDegrees,
    esriDecimeters;

    public boolean isTimeUnit() {
        switch (this) {
            case esriSeconds:
            case esriMinutes:
            case esriHours:
                return true;
            default:
                return false;
        }
    }
}
