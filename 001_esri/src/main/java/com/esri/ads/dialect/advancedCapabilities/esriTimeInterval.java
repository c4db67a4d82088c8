/*
 * Constants run from microseconds up to millennium in increasing length.
 */
package com.esri.ads.dialect.advancedCapabilities;

public enum esriTimeInterval {
    microseconds, milliseconds, second, minute, hour, day, week,
    month, quarter, year, decade, century, millennium
}
