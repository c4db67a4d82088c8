/*
 * Time units, each holding its own name string. fromString maps text to a constant and falls back
 * to esriTimeUnitsUnknown for non-null text it does not recognise.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriTimeUnits {
    esriTimeUnitsYears("esriTimeUnitsYears"),
    esriTimeUnitsCenturies("esriTimeUnitsCenturies"),
    esriTimeUnitsDays("esriTimeUnitsDays"),
    esriTimeUnitsDecades("esriTimeUnitsDecades"),
    esriTimeUnitsHours("esriTimeUnitsHours"),
    esriTimeUnitsMilliseconds("esriTimeUnitsMilliseconds"),
    esriTimeUnitsMinutes("esriTimeUnitsMinutes"),
    esriTimeUnitsMonths("esriTimeUnitsMonths"),
    esriTimeUnitsWeeks("esriTimeUnitsWeeks"),
    esriTimeUnitsUnknown("esriTimeUnitsUnknown");

    /**
     * Holds the same text as the constant's name. The lookup below goes through toString, which is
     * the enum name.
     */
    private String name;

    private esriTimeUnits(String name) {
        this.name = name;
    }

    /**
     * Unlike the sibling enums, only null returns null. Any non-null text with no case-insensitive
     * match returns esriTimeUnitsUnknown: "hours" gives esriTimeUnitsUnknown, while
     * "ESRITIMEUNITSHOURS" gives esriTimeUnitsHours.
     */
    public static esriTimeUnits fromString(String string) {
        if (string != null) {
            for (esriTimeUnits e : esriTimeUnits.values()) {
                if (string.equalsIgnoreCase(e.toString())) {
                    return e;
                }
            }

            return esriTimeUnitsUnknown;
        }
        return null;
    }
}
