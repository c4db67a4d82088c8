/*
 * Spatial reference for SQL Server that adds an optional SDE spatial reference id to the wkid,
 * latest wkid and WKT, and picks the number used as the database SRID. The Jackson-annotated
 * constructor serves JSON deserialization. createSpatialReferenceSqlServer converts any API
 * spatial reference into this type, keeping an SDE id when one is present.
 */
package com.esri.insights.sqlserver;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SpatialReferenceSqlServer extends SpatialReferenceSde {

  public SpatialReferenceSqlServer(@JsonProperty("wkid") Integer wkid,
                                   @JsonProperty("latestWkid") Integer latestWkid,
                                   @JsonProperty("wkt") String wkt,
                                   @JsonProperty("sdesrid") Integer sdesrid) {
    super(wkid, latestWkid, wkt, sdesrid);
  }

  public SpatialReferenceSqlServer(Integer wkid, Integer latestWkid, String wkt) {
    this(wkid, latestWkid, wkt, null);
  }

  public SpatialReferenceSqlServer(SpatialReference spatialReference) {
    // Takes id, latest id and text from the geometry library's spatial reference, with no SDE id.
    this(spatialReference.getID(), spatialReference.getLatestID(), spatialReference.getText());
  }

  /**
   * Returns the same instance when it already has this type, copies the raw SDE id from an SDE
   * reference, and otherwise builds one without an SDE id.
   */
  public static SpatialReferenceSqlServer createSpatialReferenceSqlServer(com.esri.insights.api.featurelayer.SpatialReference spatialReference) {
    if (spatialReference instanceof SpatialReferenceSqlServer) {
      return (SpatialReferenceSqlServer) spatialReference;
    } else if (spatialReference instanceof SpatialReferenceSde) {
      SpatialReferenceSde spatialReferenceSde = (SpatialReferenceSde) spatialReference;
      return new SpatialReferenceSqlServer(spatialReferenceSde.getWkid(), spatialReferenceSde.getLatestWkid(), spatialReferenceSde.getWkt(),
                                           spatialReferenceSde.getSdeSridRaw());
    } else {
      return new SpatialReferenceSqlServer(spatialReference.getWkid(), spatialReference.getLatestWkid(), spatialReference.getWkt());
    }
  }

  @JsonIgnore
  public int getDatabaseSRID() {
    // Priority is SDE id, then wkid, then latest wkid, then 0: sdesrid 5 with wkid 7 gives 5, a
    // null sdesrid with wkid 7 gives 7, and all three null give 0.
    if (sdesrid != null) {
      return sdesrid;
    }
    if (getWkid() != null) {
      return getWkid();
    }
    if (getLatestWkid() != null) {
      return getLatestWkid();
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a plain SpatialReferenceSde never equals this type, even with
    // identical values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    com.esri.insights.api.featurelayer.SpatialReference that = (com.esri.insights.api.featurelayer.SpatialReference) o;
    return isEqualTo(that);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getWkid(), getLatestWkid(), getWkt(), getSdesrid());
  }
}
