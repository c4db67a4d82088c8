/*
 * Converts spatial references into `SpatialReferenceSde` values. A nonzero WKID builds one
 * directly, using the latest WKID as its SDE SRID. Otherwise the WKT is looked up in Oracle's
 * mdsys.cs_srs table, and a WKT with no match raises `UNKNOWN_SPATIAL_REFERENCE`.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.Arrays;

public class OracleSpatialReferenceService {

  private final OracleRunner sqlRunner;

  public OracleSpatialReferenceService(OracleRunner sqlRunner) {
    this.sqlRunner = sqlRunner;
  }

  /**
   * An existing `SpatialReferenceSde` is reused only when `crossConnector` is false. A null or
   * zero WKID falls through to the WKT lookup; otherwise the latest WKID comes from the reference
   * or, if absent, from its core conversion.
   */
  public SpatialReferenceSde ensureSpatialReference(SpatialReference spatialReference, boolean crossConnector) {

    if (!crossConnector && spatialReference instanceof SpatialReferenceSde) {
      return (SpatialReferenceSde) spatialReference;
    }

    if (null != spatialReference.getWkid() && 0 != spatialReference.getWkid()) {
      int latestWkid = spatialReference.getLatestWkid() == null
        ? spatialReference.toCoreSpatialReference().getLatestID()
        : spatialReference.getLatestWkid();

      return new SpatialReferenceSde(spatialReference.getWkid(), latestWkid, null, latestWkid);

    } else {
      return getFromWkt(spatialReference.getWkt());
    }
  }

  /**
   * An ID of 0 means the core reference has no WKID, so its WKT text is used for the lookup.
   */
  public SpatialReferenceSde ensureSpatialReference(com.esri.core.geometry.SpatialReference spatialReference) {

    if (spatialReference.getID() != 0) {
      return new SpatialReferenceSde(spatialReference.getID(), spatialReference.getLatestID(), null, spatialReference.getLatestID());

    } else {
      return getFromWkt(spatialReference.getText());
    }
  }

  private SpatialReferenceSde getFromWkt(String wkt) {

    SpatialReferenceSde existingSref = getExistingSridFromWkt(wkt);

    if (existingSref == null) {
      throw Errors.UNKNOWN_SPATIAL_REFERENCE.exception("wkt", wkt);
    }

    return existingSref;
  }

  private SpatialReferenceSde getExistingSridFromWkt(String wkt) {

    // Matching ignores case and leading or trailing whitespace, and only the first matching row is
    // used.
    String sql = "SELECT SRID, AUTH_SRID FROM mdsys.cs_srs WHERE LOWER(TRIM(WKTEXT))=LOWER(TRIM(?))";
    return sqlRunner.query(sql, Arrays.asList(new Object[]{wkt}), rs -> {
      if (rs.next()) {
        int sdesrid = rs.getInt(1);
        // `wasNull` here refers to SRID; a null SRID yields a reference carrying only the WKT.
        if (!rs.wasNull()) {
          int csid = rs.getInt(2);
          // an AUTH_SRID of 0 means the SRS has no authority code
          if (csid == 0) {
            return new SpatialReferenceSde(null, null, wkt, sdesrid);
          } else {
            return new SpatialReferenceSde(csid, null, wkt, sdesrid);
          }
        } else {
          return new SpatialReferenceSde(null, null, wkt, null);
        }
      }
      return null;
    }, CancellationService.noop());
  }
}
