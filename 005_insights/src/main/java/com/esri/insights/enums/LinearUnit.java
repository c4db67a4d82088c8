/*
 * Maps esriUnit values to linear units with lowercase labels and converts a distance in one of
 * them to meters through the geometry library's unit conversion.
 */
package com.esri.insights.enums;

import com.esri.core.geometry.Unit;

public enum LinearUnit {
    METER ("meter"),
    MINUTE ("minute"),
    SECOND ("second"),
    FOOT ("foot"),
    NAUTICAL_MILE ("nautical_mile"),
    MILE_US ("mile_us"),
    KILOMETER ("kilometer");

    public final String label;

    private LinearUnit(String label) {
        this.label = label;
    }

    public static LinearUnit from(esriUnit units) {
        switch (units) {
            case esriSeconds: return SECOND;
            case esriMinutes: return MINUTE;
            case esriFeet: return FOOT;
            case esriMiles: return MILE_US;
            case esriMeters: return METER;
            case esriKilometers: return KILOMETER;
            case esriNauticalMiles: return NAUTICAL_MILE;
            default: throw new RuntimeException("invalid unit: " + units);
        }
    }

    // EPSG unit codes
    private int toGeomUnit() {
        // MINUTE and SECOND have no case, so convertDistanceToMeters throws for them even though
        // from accepts esriSeconds and esriMinutes.
        switch (this) {
            case FOOT     : return 9002;
            case MILE_US  : return 9035;
            case METER:     return 9001;
            case KILOMETER: return 9036;
            case NAUTICAL_MILE: return 9030;
            default:  throw new RuntimeException("Unsupported unit: " + this);
        }
    }

    public Double convertDistanceToMeters(Double distance) {
        // The target code is the same one toGeomUnit gives METER, so a METER distance comes back
        // unchanged.
        return com.esri.core.geometry.LinearUnit.convertUnits(distance, Unit.create(toGeomUnit()), Unit.create(9001));
    }

}
