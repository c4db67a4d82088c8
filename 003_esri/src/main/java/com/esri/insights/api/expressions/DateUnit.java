package com.esri.insights.api.expressions;

/**
 * Casing matters: MM is minutes and M is months. DateAdd treats SS, MM and H as time units.
 */
public enum DateUnit {
    SS, // Seconds
    MM, // Minutes
    H, // Hours
    D, // Days
    M, // Months
    Y // Year
}
