/*
 * Models a coordinate system reference read from and written to JSON as a well-known ID, its
 * latest equivalent ID and a WKT text. The constructor normalizes these so that a non-zero wkid
 * wins and the WKT is kept only without one. The from factories build instances through the core
 * geometry library and return null on failure, while toCoreSpatialReference converts the other way
 * and backs getAreaOfUse.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.StringJoiner;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpatialReference {
  private static final Logger LOG = LoggerFactory.getLogger(SpatialReference.class);
  private final Integer wkid;
  private final Integer latestWkid;
  private final String wkt;

  public SpatialReference(@JsonProperty("wkid") Integer wkid,
                          @JsonProperty("latestWkid") Integer latestWkid,
                          @JsonProperty("wkt") String wkt) {
    // A wkid of 0 is treated as absent and stored as null; any other value, including null, is
    // kept.
    this.wkid = wkid == null || wkid != 0 ? wkid : null;
    // When a wkid is present but latestWkid is missing or 0, the latest ID is looked up from the
    // core library for that wkid.
    if(this.wkid != null && (latestWkid == null || latestWkid == 0)) {
      this.latestWkid = com.esri.core.geometry.SpatialReference.create(wkid).getLatestID();
    } else {
      this.latestWkid = latestWkid;
    }
    // WKT is discarded whenever a wkid survived, so for (4326, null, someWkt) only the IDs remain
    // and getWkt returns null.
    this.wkt = this.wkid == null ? wkt : null;
  }

  @Nullable
  public static SpatialReference from(int wkid) {
    try {
      final com.esri.core.geometry.SpatialReference sr = com.esri.core.geometry.SpatialReference.create(wkid);
      return new SpatialReference(sr.getID(), sr.getLatestID(), sr.getText());
    } catch (Exception e) {
      // Failures are logged at debug level only and reach the caller as a null result.
      LOG.debug("could not create spatial reference with wkid:" + wkid, e);
      return null;
    }
  }

  @Nullable
  public static SpatialReference from(String wkt) {
    try {
      final com.esri.core.geometry.SpatialReference sr = com.esri.core.geometry.SpatialReference.create(wkt);
      return new SpatialReference(sr.getID(), sr.getLatestID(), sr.getText());
    } catch (Exception e) {
      LOG.debug("could not create spatial reference with wkt:" + wkt, e);
      return null;
    }
  }

  /**
   * Called once at start: builds the references most used (WGS84 and Web Mercator), which loads
   * the geometry library's coordinate system tables before the first request needs them.
   */
  public static void initialize() {
    from(4326);
    from(3857);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("wkid")
  public Integer getWkid() {
    return wkid;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("latestWkid")
  public Integer getLatestWkid() {
    return latestWkid;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("wkt")
  public String getWkt() {
    return wkt;
  }

  /**
   * Uses wkid first, then latestWkid, then the WKT; if no usable ID and no WKT exist it throws
   * IllegalStateException.
   */
  public com.esri.core.geometry.SpatialReference toCoreSpatialReference() {
    Integer wkidToUse = getWkid();
    if (wkidToUse == null) {
      wkidToUse = getLatestWkid();
    }
    if (wkidToUse == null || wkidToUse == 0) {
      if (wkt != null) {
        return com.esri.core.geometry.SpatialReference.create(wkt);
      }
    } else {
      return com.esri.core.geometry.SpatialReference.create(wkidToUse);
    }
    throw new IllegalStateException("Can't construct spatial reference object");
  }

  @Override
  public String toString() {
    final StringJoiner s = getStringBase();
    return s.toString();
  }

  /**
   * Adds only non-null parts, prefixed with the runtime class name, giving text like
   * SpatialReference[wkid=…,latestWkid=…].
   */
  protected StringJoiner getStringBase() {
    final StringJoiner s = new StringJoiner(",", this.getClass().getSimpleName() + "[", "]");
    if (getWkid() != null) {
      s.add("wkid=" + getWkid());
    }
    if (getLatestWkid() != null) {
      s.add("latestWkid=" + latestWkid);
    }
    if (getWkt() != null) {
      s.add("wkt=" + getWkt());
    }
    return s;
  }

  @JsonIgnore
  public Envelope2D getAreaOfUse() {
    final com.esri.core.geometry.SpatialReference sref = toCoreSpatialReference();
    final com.esri.core.geometry.Envelope2D env = new com.esri.core.geometry.Envelope2D();
    sref.getAreaOfUse().getGeometry().queryEnvelope2D(env);
    // If area of use is defined in another spatial reference, get the corresponding envelope
    if (sref.getAreaOfUse().getSpatialReference().getID() != sref.getID()) {
      // The area is stored in a different reference, so it is projected into this one and the
      // envelope read above is overwritten.
      final Geometry projectedAreaOfUse = GeometryEngine.project(sref.getAreaOfUse().getGeometry(), sref.getAreaOfUse().getSpatialReference(), sref);
      projectedAreaOfUse.queryEnvelope2D(env);
    }
    return env;
  }

  @JsonIgnore
  public boolean isEqualTo(SpatialReference sr) {
    if (sr != null) {
      if (sr.getWkid() != null && getWkid() != null) {
        return getWkid().equals(sr.getWkid());
      } else if (sr.getWkt() != null) {
        return sr.getWkt().equalsIgnoreCase(getWkt());
      }
    }
    return false;
  }
}
