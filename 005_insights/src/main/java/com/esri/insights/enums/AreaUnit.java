/*
 * Area units offered: square miles or square kilometers.
 */
package com.esri.insights.enums;

public enum AreaUnit {
    SquareMiles,
    SquareKilometers
}
