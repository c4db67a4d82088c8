/*
 * Holds a rectangular bounding box with its spatial reference, as read from or written to JSON.
 * Optional xmin360/xmax360 values ride along. Instances come from JSON, from plain coordinates or
 * from a geometry-library Envelope. They can turn back into an Envelope or MapGeometry. Equality
 * and hashing cover all seven fields.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * <p>
 * Geographical extent as returned by ArcGIS Rest API.
 * </p>
 */
public class Extent {

  private final double xmin;
  private final double ymin;
  private final double xmax;
  private final double ymax;
  /**
   * These two are boxed so that absence stays null rather than becoming 0.0.
   */
  private final Double xmin360;
  private final Double xmax360;
  private final SpatialReference spatialReference;

  public Extent(
      @JsonProperty("xmin") double xmin,
      @JsonProperty("ymin") double ymin,
      @JsonProperty("xmax") double xmax,
      @JsonProperty("ymax") double ymax,
      @Nullable @JsonProperty("xmin360") Double xmin360,
      @Nullable @JsonProperty("xmax360") Double xmax360,
      @JsonProperty("spatialReference") SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
    this.xmin360 = xmin360;
    this.xmax360 = xmax360;
  }

  /**
   * The 360 values are left null here, so such an extent prints in the short toString form.
   */
  public Extent(double xmin, double ymin, double xmax, double ymax,
      SpatialReference spatialReference) {
    this(xmin, ymin, xmax, ymax, null, null, spatialReference);
  }

  /**
   * Only the Envelope's four bounds are taken. The spatial reference must be supplied separately.
   */
  public Extent(Envelope envelope, SpatialReference spatialReference) {
    this(
        envelope.getXMin(),
        envelope.getYMin(),
        envelope.getXMax(),
        envelope.getYMax(),
        spatialReference);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("xmin")
  public double getXmin() {
    return xmin;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("xmin360")
  public Double getXmin360() {
    return xmin360;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("ymin")
  public double getYmin() {
    return ymin;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("xmax")
  public double getXmax() {
    return xmax;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("xmax360")
  public Double getXmax360() {
    return xmax360;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("ymax")
  public double getYmax() {
    return ymax;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("spatialReference")
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public String toString() {
    // The 360 values are printed only when both are present. If just one is set, the short form is
    // used and that value is hidden.
    if (xmax360 != null && xmin360 != null) {
      return String.format(
          "%s[xmin=%s,ymin=%s,xmax=%s,ymax=%s,xmin360=%s,xmax360=%s,sref=%s]",
          getClass().getSimpleName(),
          getXmin(),
          getYmin(),
          getXmax(),
          getYmax(),
          getXmin360(),
          getXmax360(),
          getSpatialReference());
    } else {
      return String.format(
          "%s[xmin=%s,ymin=%s,xmax=%s,ymax=%s,sref=%s]",
          getClass().getSimpleName(),
          getXmin(),
          getYmin(),
          getXmax(),
          getYmax(),
          getSpatialReference());
    }
  }

  public MapGeometry asMapGeometry() {
    // This needs a non-null spatialReference, since it is converted without a check.
    return new MapGeometry(toEnvelope(), spatialReference.toCoreSpatialReference());
  }

  /**
   * Converts the extent to envelope.
   */
  public Envelope toEnvelope() {
    // The 360 values and the spatial reference are not carried into the Envelope.
    return new Envelope(xmin, ymin, xmax, ymax);
  }

  /**
   * Returns the width of the extent envelope
   */
  @JsonIgnore
  public double getWidth() {
    // This is ignored in JSON so it is not written as a "width" field. For example, xmin -10 and
    // xmax 30 give 40.
    return xmax - xmin;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Extent)) {
      return false;
    }
    Extent extent = (Extent) o;
    // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==. Boxed
    // Double.equals in hashCode follows the same rules, so the two stay consistent.
    return Double.compare(extent.getXmin(), getXmin()) == 0 &&
        Double.compare(extent.getYmin(), getYmin()) == 0 &&
        Double.compare(extent.getXmax(), getXmax()) == 0 &&
        Double.compare(extent.getYmax(), getYmax()) == 0 &&
        Objects.equals(getXmin360(), extent.getXmin360()) &&
        Objects.equals(getXmax360(), extent.getXmax360()) &&
        Objects.equals(getSpatialReference(), extent.getSpatialReference());
  }

  @Override
  public int hashCode() {
    return Objects
        .hash(getXmin(), getYmin(), getXmax(), getYmax(), getXmin360(), getXmax360(),
            getSpatialReference());
  }
}
