/*
 * Resolves a geometry-library or feature-layer spatial reference into a HanaSpatialReference by
 * looking it up in the SYS.ST_SPATIAL_REFERENCE_SYSTEMS catalog view. Both from overloads try the
 * WKID, then the latest WKID, then the WKT, stop at the first lookup that finds a row, and throw
 * UNSUPPORTED_SPATIAL_REFERENCE when none does. Each lookup builds a SELECT with enquoted
 * identifiers and runs it through the shared HanaSQLRunner with no cancellation. It hands the
 * result set to HanaSRTransformer, which turns the first row into a HanaSpatialReference or null.
 * getTargetSRID then picks the HANA SRID that geometries should use for a resolved reference.
 */
package com.esri.insights.saphana;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class HanaSpatialReferenceService {

  /**
   * These are catalog column names and the aliases they are renamed to. The query builders and
   * HanaSRTransformer must use the same strings, because the transformer reads columns by alias:
   * for example, DEFINITION is selected AS SRTEXT and read back as SRTEXT.
   */
  private static final String AUTH_NAME = "AUTH_NAME";
  private static final String SRS_ID = "SRS_ID";
  private static final String AUTH_SRID = "AUTH_SRID";
  private static final String ROUND_EARTH = "ROUND_EARTH";
  private static final String SRTEXT = "SRTEXT";
  private static final String TRANSFORM_TEXT = "TRANSFORM_TEXT";
  private static final String ORGANIZATION = "ORGANIZATION";
  private static final String ORGANIZATION_COORDSYS_ID = "ORGANIZATION_COORDSYS_ID";
  private static final String DEFINITION = "DEFINITION";
  private static final String TRANSFORM_DEFINITION = "TRANSFORM_DEFINITION";
  private static final String ST_SPATIAL_REFERENCE_SYSTEMS = "ST_SPATIAL_REFERENCE_SYSTEMS";
  /**
   * These two constants are a pair. getTargetSRID maps a reference with SRID 4326 to
   * FLAT_EARTH_SRID, and HanaSRTransformer reports a row whose SRS_ID equals FLAT_EARTH_SRID as
   * WKID 4326.
   */
  public static final int ROUND_EARTH_SRID = 4326;
  public static final int FLAT_EARTH_SRID = 1000004326;
  
  /**
   * Shared runner for every catalog lookup; the service holds no other state.
   */
  private final HanaSQLRunner sqlRunner;

  HanaSpatialReferenceService(HanaSQLRunner sqlRunner) {
    this.sqlRunner = sqlRunner;
  }

  /**
   * A null from one lookup means that no row matched, or that the row could not be converted, so
   * the next key is tried. The error message reports only getID, even when the WKT was also tried.
   */
  public HanaSpatialReference from(SpatialReference spatialReference) {
    HanaSpatialReference hanaSpatialReference = getHanaSpatialReferenceFromSRID(spatialReference.getID());

    if (hanaSpatialReference == null) {
      hanaSpatialReference = getHanaSpatialReferenceFromSRID(spatialReference.getLatestID());
    }

    if ((hanaSpatialReference == null) && (spatialReference.getText() != null)) {
      hanaSpatialReference = getHanaSpatialReferenceFromWKT(spatialReference.getText());
    }

    if (hanaSpatialReference == null) {
      throw Errors.UNSUPPORTED_SPATIAL_REFERENCE.exception("wkid: " + spatialReference.getID());
    }

    return hanaSpatialReference;
  }

  /**
   * When the argument is already a HanaSpatialReference it is returned unchanged and no query
   * runs. Otherwise wkid, latest wkid and WKT are each tried only when non-null, in that order. If
   * all three are null, no query runs and the exception reports "null" as the wkid.
   */
  public HanaSpatialReference from(com.esri.insights.api.featurelayer.SpatialReference spatialReference) {
    if (spatialReference instanceof HanaSpatialReference) {
      return (HanaSpatialReference) spatialReference;
    }

    HanaSpatialReference hanaSpatialReference = null;
    if (spatialReference.getWkid() != null) {
      hanaSpatialReference = getHanaSpatialReferenceFromSRID(spatialReference.getWkid());
    }

    if ((hanaSpatialReference == null) && (spatialReference.getLatestWkid() != null)) {
      hanaSpatialReference = getHanaSpatialReferenceFromSRID(spatialReference.getLatestWkid());
    }

    if ((hanaSpatialReference == null) && (spatialReference.getWkt() != null)) {
      hanaSpatialReference = getHanaSpatialReferenceFromWKT(spatialReference.getWkt());
    }

    if (hanaSpatialReference == null) {
      throw Errors.UNSUPPORTED_SPATIAL_REFERENCE.exception("wkid", String.valueOf(spatialReference.getWkid()));
    }

    return hanaSpatialReference;
  }

  /**
   * A null srid yields null without a query, so callers can pass a missing WKID straight through.
   * The Integer is written into the WHERE clause as a number literal. The method returns null when
   * no catalog row has that SRS_ID.
   */
  public HanaSpatialReference getHanaSpatialReferenceFromSRID(Integer srid) {
    if (srid == null) {
      return null;
    }

    // Every identifier, including the alias srs and the schema SYS, is enquoted with HANA double
    // quotes. This keeps the selected aliases exactly in the upper case the transformer looks them
    // up by.
    final String geometryTypeQuery = new StringTemplate(//
        "SELECT ${srs}. ${ORGANIZATION} AS ${AUTH_NAME}," +
        "${srs}.${SRS_ID} AS ${SRS_ID}," +
        "${srs}.${ORGANIZATION_COORDSYS_ID} AS ${AUTH_SRID}," +
        "${srs}.${ROUND_EARTH} AS ${ROUND_EARTH}," +
        "${srs}.${DEFINITION} AS ${SRTEXT}," +
        "${srs}.${TRANSFORM_DEFINITION} AS ${TRANSFORM_TEXT}" +
      "FROM ${SYS}.${ST_SPATIAL_REFERENCE_SYSTEMS} ${srs}" +
      "WHERE ${srs}.${SRS_ID} = ${srid}").//
        put("srid", srid).//
        put("srs", IdentifierEnquoterHANA.ENQUOTER.enquote("srs")).//
        put("ORGANIZATION", IdentifierEnquoterHANA.ENQUOTER.enquote(ORGANIZATION)).//
        put("AUTH_NAME", IdentifierEnquoterHANA.ENQUOTER.enquote(AUTH_NAME)).//
        put("SRS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(SRS_ID)).//
        put("ORGANIZATION_COORDSYS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(ORGANIZATION_COORDSYS_ID)).//
        put("AUTH_SRID", IdentifierEnquoterHANA.ENQUOTER.enquote(AUTH_SRID)).//
        put("ROUND_EARTH", IdentifierEnquoterHANA.ENQUOTER.enquote(ROUND_EARTH)).//
        put("DEFINITION", IdentifierEnquoterHANA.ENQUOTER.enquote(DEFINITION)).//
        put("SRTEXT", IdentifierEnquoterHANA.ENQUOTER.enquote(SRTEXT)).//
        put("TRANSFORM_DEFINITION", IdentifierEnquoterHANA.ENQUOTER.enquote(TRANSFORM_DEFINITION)).//
        put("TRANSFORM_TEXT", IdentifierEnquoterHANA.ENQUOTER.enquote(TRANSFORM_TEXT)).//
        put("ST_SPATIAL_REFERENCE_SYSTEMS", IdentifierEnquoterHANA.ENQUOTER.enquote(ST_SPATIAL_REFERENCE_SYSTEMS)).//
        put("SYS", IdentifierEnquoterHANA.ENQUOTER.enquote("SYS")).//
        put("SRS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(SRS_ID)).//
        build();

    // CancellationService.noop() means a caller cannot cancel this lookup.
    return sqlRunner.query(geometryTypeQuery, new HanaSRTransformer(), CancellationService.noop());
  }

  /**
   * The WHERE clause matches the stored DEFINITION text by plain string equality. A WKT that
   * differs from the stored definition only in spacing or number formatting finds no row and
   * yields null.
   */
  private HanaSpatialReference getHanaSpatialReferenceFromWKT(String wkt) {
    final String geometryTypeQuery = new StringTemplate(//
      "SELECT ${srs}. ${ORGANIZATION} AS ${AUTH_NAME}," +
        "${srs}.${SRS_ID} AS ${SRS_ID}," +
        "${srs}.${ORGANIZATION_COORDSYS_ID} AS ${AUTH_SRID}," +
        "${srs}.${ROUND_EARTH} AS ${ROUND_EARTH}," +
        "${srs}.${DEFINITION} AS ${SRTEXT}," +
        "${srs}.${TRANSFORM_DEFINITION} AS ${TRANSFORM_TEXT}" +
      "FROM ${SYS}.${ST_SPATIAL_REFERENCE_SYSTEMS} ${srs}" +
      "WHERE ${srs}.${DEFINITION} = '${wkt}'").//
        // single quotes are doubled so the WKT stays inside the SQL string literal
        put("wkt", wkt.replace("'", "''")).//
        put("srs", IdentifierEnquoterHANA.ENQUOTER.enquote("srs")).//
        put("ORGANIZATION", IdentifierEnquoterHANA.ENQUOTER.enquote(ORGANIZATION)).//
        put("AUTH_NAME", IdentifierEnquoterHANA.ENQUOTER.enquote(AUTH_NAME)).//
        put("SRS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(SRS_ID)).//
        put("ORGANIZATION_COORDSYS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(ORGANIZATION_COORDSYS_ID)).//
        put("AUTH_SRID", IdentifierEnquoterHANA.ENQUOTER.enquote(AUTH_SRID)).//
        put("ROUND_EARTH", IdentifierEnquoterHANA.ENQUOTER.enquote(ROUND_EARTH)).//
        put("DEFINITION", IdentifierEnquoterHANA.ENQUOTER.enquote(DEFINITION)).//
        put("SRTEXT", IdentifierEnquoterHANA.ENQUOTER.enquote(SRTEXT)).//
        put("TRANSFORM_DEFINITION", IdentifierEnquoterHANA.ENQUOTER.enquote(TRANSFORM_DEFINITION)).//
        put("TRANSFORM_TEXT", IdentifierEnquoterHANA.ENQUOTER.enquote(TRANSFORM_TEXT)).//
        put("ST_SPATIAL_REFERENCE_SYSTEMS", IdentifierEnquoterHANA.ENQUOTER.enquote(ST_SPATIAL_REFERENCE_SYSTEMS)).//
        put("SYS", IdentifierEnquoterHANA.ENQUOTER.enquote("SYS")).//
        put("SRS_ID", IdentifierEnquoterHANA.ENQUOTER.enquote(SRS_ID)).//
        build();

    return sqlRunner.query(geometryTypeQuery, new HanaSRTransformer(), CancellationService.noop());
  }

  /**
   * Three cases. A reference that is not ROUND_EARTH and does not have SRID 4326 keeps its own
   * SRID, so SRID 5000 gives 5000. Any reference with SRID 4326 gives 1000004326, whatever its
   * type. A ROUND_EARTH reference with any other SRID gives the sentinel -1.
   */
  public static int getTargetSRID(HanaSpatialReference spatialRef) {
    if ((spatialRef.getSrsType() != HanaSpatialReference.SrsType.ROUND_EARTH) && (spatialRef.getSdesrid() != ROUND_EARTH_SRID)) {
      return spatialRef.getSdesrid();
    } else if (spatialRef.getSdesrid() == ROUND_EARTH_SRID) {
      return FLAT_EARTH_SRID;
    } else {
      return -1;
    }

  }

  /**
   * Converts the first row of a catalog lookup into a HanaSpatialReference. Later rows are
   * ignored, and an empty result gives null.
   */
  private static class HanaSRTransformer implements SQLRunner.ResultSetTransformer<HanaSpatialReference> {

    @Override
    public HanaSpatialReference get(ResultSet resultSet) throws SQLException {
      if (resultSet.next()) {
        String auth = (resultSet.getString(AUTH_NAME));
        int srid = resultSet.getInt(SRS_ID);
        int authId = resultSet.getInt(AUTH_SRID);
        String srtext = resultSet.getString(SRTEXT);
        String transformText = resultSet.getString(TRANSFORM_TEXT);
        HanaSpatialReference.SrsType srsType = HanaSpatialReference.SrsType.fromString(resultSet.getString(ROUND_EARTH));
        com.esri.insights.api.featurelayer.SpatialReference spatialReference;
        // A flat-earth row is reported with WKID 4326, so callers see the same coordinate system
        // as the round-earth one, while srid keeps the HANA SRS_ID 1000004326.
        if (srid == FLAT_EARTH_SRID) {
          spatialReference = com.esri.insights.api.featurelayer.SpatialReference.from(4326);

        } else {
          // For EPSG rows, the organization's numeric code builds the reference. For any other
          // authority, including a null one, the WKT definition is parsed instead.
          spatialReference = "EPSG".equals(auth)
              ? com.esri.insights.api.featurelayer.SpatialReference.from(authId)
              : com.esri.insights.api.featurelayer.SpatialReference.from(srtext);
        }

        // A null from SpatialReference.from is treated like a missing row, so the caller's
        // fallback continues. The last argument is true only when the row has a non-empty
        // TRANSFORM_DEFINITION.
        if (spatialReference != null) {
          return new HanaSpatialReference(spatialReference.getWkid(), spatialReference.getLatestWkid(), spatialReference.getWkt(), srid, srsType,
              StringUtils.isNotEmpty(transformText));
        }
      }
      return null;
    }
  }

}
