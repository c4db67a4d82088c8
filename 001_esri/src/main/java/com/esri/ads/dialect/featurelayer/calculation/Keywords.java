/*
 * Maps keyword text to constants ignoring case. fromString returns null for null or unknown text.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public enum Keywords implements IKeyword {

    YEAR("year"), MONTH("month"), DAY("day"), HOUR("hour"), MINUTE("minute"), SECOND("second"),
    BOTH("both"), TRAILING("trailing"), LEADING("leading"), INT("int"), FLOAT("float"), NULL("null");

    private final String text;

    Keywords(String text) {
        this.text = text;
    }

    public static IKeyword fromString(String text) {
        if (text != null) {
            for (IKeyword b : Keywords.values()) {
                // Compares against the lowercase text, so "YEAR" or "Year" both find YEAR.
                if (text.equalsIgnoreCase(b.getName())) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return this.text;
    }
}
