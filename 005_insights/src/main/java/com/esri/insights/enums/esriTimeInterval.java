/*
 * Time interval units ordered from microseconds up to millennium.
 */
package com.esri.insights.enums;

public enum esriTimeInterval {
    microseconds,
    milliseconds,
    second,
    minute,
    hour,
    day,
    week,
    month,
    quarter,
    year,
    decade,
    century,
    millennium;
}
