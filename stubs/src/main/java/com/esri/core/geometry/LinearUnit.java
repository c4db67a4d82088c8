// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public class LinearUnit extends Unit {
  LinearUnit(int id, String name, double metersPerUnit) {
    super(id, name, metersPerUnit, UnitType.Linear);
  }
}
