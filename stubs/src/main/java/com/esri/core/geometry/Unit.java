// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * A unit of measure by its well-known ID; linear units convert through meters, angular ones
 * through radians.
 */
public class Unit {

  public enum UnitType {
    Angular, Linear
  }

  private final String name;
  private final double toBase;
  private final UnitType type;

  Unit(int id, String name, double toBase, UnitType type) {
    this.name = name;
    this.toBase = toBase;
    this.type = type;
  }

  public static Unit create(int wkid) {
    switch (wkid) {
      case 9001:
        return new LinearUnit(wkid, "Meter", 1.0);
      case 9002:
        return new LinearUnit(wkid, "Foot", 0.3048);
      case 9003:
        return new LinearUnit(wkid, "Foot_US", 1200.0 / 3937.0);
      case 9030:
        return new LinearUnit(wkid, "Nautical_Mile", 1852.0);
      case 9035:
        return new LinearUnit(wkid, "Mile_US", 5280 * 1200.0 / 3937.0);
      case 9036:
        return new LinearUnit(wkid, "Kilometer", 1000.0);
      case 9093:
        return new LinearUnit(wkid, "Statute_Mile", 1609.344);
      case 9101:
        return new Unit(wkid, "Radian", 1.0, UnitType.Angular);
      case 9102:
        return new Unit(wkid, "Degree", Math.PI / 180, UnitType.Angular);
      case 9105:
        return new Unit(wkid, "Grad", Math.PI / 200, UnitType.Angular);
      default:
        throw new IllegalArgumentException("unknown unit " + wkid);
    }
  }

  /** The known unit with this factor to meters (or radians), or an unnamed one. */
  static Unit fromFactor(double toBase, boolean angular) {
    for (int id : angular ? new int[] {9102, 9101, 9105} : new int[] {9001, 9002, 9003, 9036}) {
      Unit u = create(id);
      if (Math.abs(u.toBase - toBase) <= 1e-12 * toBase) {
        return u;
      }
    }
    return angular ? new Unit(0, "Unknown", toBase, UnitType.Angular) : new LinearUnit(0, "Unknown", toBase);
  }

  /** Converts a value between two units of the same kind. */
  public static double convertUnits(double value, Unit from, Unit to) {
    if (from.type != to.type) {
      throw new IllegalArgumentException("cannot convert " + from.name + " to " + to.name);
    }
    return value * from.toBase / to.toBase;
  }

  public String getName() {
    return name;
  }

  public UnitType getUnitType() {
    return type;
  }

  public double getUnitToBaseFactor() {
    return toBase;
  }
}
