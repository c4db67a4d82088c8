/*
 * Maps EsriUnit values onto a fixed set of linear units and gives each unit a label, a short
 * alias, conversion factors and a code for the geometry library. Callers resolve a unit with from,
 * then call the conversion or alias methods on it. A unit missing from a lookup table or switch
 * raises an InsightsException instead of getting a default.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;

import java.util.EnumMap;

public enum LinearUnit {
    METER("meter"), MINUTE("minute"), SECOND("second"), FOOT("foot"), NAUTICAL_MILE("nautical_mile"), MILE_US(
            "mile_us"), KILOMETER("kilometer");
    // maps each esri unit to its linear unit
    protected static final EnumMap<EsriUnit , LinearUnit > linearUnitMap = new EnumMap<>(EsriUnit.class);
    static {
        linearUnitMap.put(EsriUnit.SECONDS, SECOND);
        linearUnitMap.put(EsriUnit.MINUTES, MINUTE);
        linearUnitMap.put(EsriUnit.FEET,    FOOT);
        linearUnitMap.put(EsriUnit.MILES,   MILE_US);
        linearUnitMap.put(EsriUnit.METERS, METER);
        linearUnitMap.put(EsriUnit.KILOMETERS, KILOMETER);
        linearUnitMap.put(EsriUnit.NAUTICALMILES, NAUTICAL_MILE );
    }

    /**
     * MINUTE and SECOND have no code here, so toGeomUnit and convertDistanceToMeters throw for
     * them.
     */
    protected static final EnumMap<LinearUnit,Integer > geomUnitMap = new EnumMap<>(LinearUnit.class);
    static {
        geomUnitMap.put(FOOT, 9002);
        geomUnitMap.put(MILE_US, 9035);
        geomUnitMap.put(METER, 9001);
        geomUnitMap.put(KILOMETER, 9036);
        geomUnitMap.put(NAUTICAL_MILE, 9030);
    }

    /**
     * Lower-case name, also returned by toString.
     */
    public final String label;

    private static final String INVALID_UNIT = "invalid unit: ";

    LinearUnit(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * For example, from(EsriUnit.FEET) returns FOOT, whose toString is "foot".
     */
    public static LinearUnit from(EsriUnit units) {

        final LinearUnit unit = linearUnitMap.get(units);
        if ( unit != null ) {
            return unit;
        } else {
            throw InsightsException.invalidParameters(INVALID_UNIT + units);
        }
    }
    private int toGeomUnit() {
        final Integer code = geomUnitMap.get(this);
        if ( code != null ) {
            return  code;
        } else {
            throw InsightsException.invalidParameters("Unsupported unit: " + this);
        }
    }

    public Double convertDistanceToMeters(Double distance){
        // The geometry library builds the source unit from this unit's code and the target from
        // 9001; an unmapped unit throws before any conversion.
        return com.esri.core.geometry.Unit.convertUnits(distance, com.esri.core.geometry.Unit.create(this.toGeomUnit()), com.esri.core.geometry.Unit.create(9001));
    }

    /**
     *
     * @return  the conversion factor between this unit and meter.
     */
    public Number getConversionFactor() {
        // Only four units have a factor; NAUTICAL_MILE, MINUTE and SECOND reach default and throw
        // unknown rather than invalidParameters.
        switch ( this ) {
            case METER: return 1;
            case FOOT:  return 3.280839895;
            case MILE_US: return 1609.34;
            case KILOMETER: return 1000;
            default: throw InsightsException.unknown(INVALID_UNIT + this.toString());
        }
    }

    /**
     *
     * @return  the conversion factor between the square of this unit and square meter.
     */
    public Number getConversionSquareFactor() {
        switch ( this ) {
            case METER: return 1;
            case FOOT:  return 10.764;
            case MILE_US: return 2589988.1103;
            case KILOMETER: return 1000000;
            default: throw InsightsException.unknown(INVALID_UNIT + this.toString());
        }
    }

    public String getUnitAlias() {
        // Same four units as the factor methods; any other unit throws.
        switch ( this ) {
            case METER: return "m";
            case FOOT:  return "ft";
            case MILE_US: return "mi";
            case KILOMETER: return "km";
            default: throw InsightsException.unknown(INVALID_UNIT + this.toString());
        }
    }

}
