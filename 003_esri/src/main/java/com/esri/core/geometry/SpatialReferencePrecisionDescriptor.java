package com.esri.core.geometry;

/**
 * The integer grid on which a spatial reference stores coordinates: a coordinate c is kept as
 * (c - false origin) * units. Tolerances are held for XY (0), Z (1) and M (2).
 */
public class SpatialReferencePrecisionDescriptor {
  /** The largest grid coordinate, 2^53 - 2, so that grid values stay exact as doubles. */
  private static final double MAX_GRID = 9007199254740990.0;

  private double falseX;
  private double falseY;
  private double gridUnitsXY = 1;
  private double falseZ;
  private double gridUnitsZ = 1;
  private double falseM;
  private double gridUnitsM = 1;
  private final double[] tolerances = new double[3];

  public void setGridParams(double falseX, double falseY, double gridUnitsXY) {
    this.falseX = falseX;
    this.falseY = falseY;
    this.gridUnitsXY = gridUnitsXY;
  }

  public void setZParams(double falseZ, double gridUnitsZ) {
    this.falseZ = falseZ;
    this.gridUnitsZ = gridUnitsZ;
  }

  public void setMParams(double falseM, double gridUnitsM) {
    this.falseM = falseM;
    this.gridUnitsM = gridUnitsM;
  }

  public void setTolerance(int index, double tolerance) {
    tolerances[index] = tolerance;
  }

  public double getFalseX() {
    return falseX;
  }

  public double getFalseY() {
    return falseY;
  }

  public double getGridUnitsXY() {
    return gridUnitsXY;
  }

  public double getFalseZ() {
    return falseZ;
  }

  public double getGridUnitsZ() {
    return gridUnitsZ;
  }

  public double getFalseM() {
    return falseM;
  }

  public double getGridUnitsM() {
    return gridUnitsM;
  }

  public double getTolerance(int index) {
    return tolerances[index];
  }

  /** The XY range the grid can hold: from the false origin to MAX_GRID grid steps beyond it. */
  public Envelope2D getXYGridRange() {
    return new Envelope2D(falseX, falseY, falseX + MAX_GRID / gridUnitsXY, falseY + MAX_GRID / gridUnitsXY);
  }
}
