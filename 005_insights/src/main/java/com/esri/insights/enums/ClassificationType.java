/*
 * Lists the methods by which numeric values can be split into classes.
 */
package com.esri.insights.enums;

public enum ClassificationType {
    EqualInterval,
    GeometricInterval,
    NaturalBreaks,
    EqualArea,
    StandardDeviation
}
