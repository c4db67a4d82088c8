/*
 * Column types a parser can assign, with groupings used to test a type: numeric, stored as double,
 * or date and time.
 */
package com.esri.insights;

public enum ParserFieldType {
    TEXT,
    INTEGER,
    BIGINT,
    FLOAT,
    OID,
    DATETIME,
    DATE,
    TIME,
    PERCENTAGE;

    public boolean isNumeric() {
        switch (this) {
            case INTEGER:
            case BIGINT:
            case FLOAT:
            case OID:
            case PERCENTAGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only BIGINT, FLOAT and PERCENTAGE count as double; INTEGER and OID are numeric but not
     * double.
     */
    public boolean isDouble() {
        switch (this) {
            case BIGINT:
            case FLOAT:
            case PERCENTAGE:
                return true;
            default:
                return false;
        }
    }

    public boolean isDateTime() {
        switch (this) {
            case DATETIME:
            case DATE:
            case TIME:
                return true;
            default:
                return false;
        }
    }
}
