/*
 * Turns JSON request parameters into calls on four abstract operations that subclasses implement:
 * describe, query, generateBins and generateRenderer. Each public wrapper reads named keys from
 * the JSONObject and adds the service name and layer id fixed at construction. It also passes the
 * constant PORTAL_TID as the portal tid and returns the subclass's JSON result as a string. A
 * protected helper turns a maximum allowable offset into a count of decimal digits.
 */
package com.esri.insights;

import org.json.JSONObject;

/**
 * Base class for Workspace Manager REST services
 */
public abstract class WorkspaceFeatureLayer {
    /**
     * Stored as an Integer but passed to int parameters, so a null layerId makes every wrapper
     * throw NullPointerException on unboxing.
     */
    protected final Integer layerId;
    protected final String serviceName;
    private static final String PORTAL_TID = "PORTAL_TID";

    public String getInfo() throws Exception {
        // The layer is described with excludeFlatViewEntity set to false.
        return describe(PORTAL_TID, serviceName, layerId, false).toString();
    }

    public String generateRenderer(JSONObject params) throws Exception {
        // optString yields an empty string, not null, for absent keys, so implementations receive
        // an empty string for any missing parameter.
        return generateRenderer(PORTAL_TID, serviceName, layerId, params.optString("classificationDef"),
                params.optString("gdbVersion"), params.optString("where")).toString();
    }

    public String query(JSONObject params) throws Exception {
        // Arguments are positional and mostly Strings, so their order must match the abstract
        // query signature exactly; a swapped pair still compiles. The session token is null,
        // returnGeometry defaults to true and the other booleans default to false. A missing or
        // non-positive lod becomes null.
        return query(PORTAL_TID, serviceName, layerId, null, false, params.optString("objectIds"),
                params.optString("where"), params.optString("sqlFormat"), params.optString("time"),
                params.optString("geometry"), params.optString("geometryType"), params.optString("inSR"),
                params.optString("spatialRel"), params.optString("outFields"),
                params.optBoolean("returnGeometry", true), params.optString("maxAllowableOffset"),
                params.optString("geometryPrecision"), params.optString("outSR"),
                params.optString("gdbVersion"), params.optBoolean("returnDistinctValues"),
                params.optBoolean("returnIdsOnly"), params.optBoolean("returnCountOnly"),
                params.optString("orderByFields"), params.optString("groupByFieldsForStatistics"), params.optString(
                        "outStatistics"), params.optBoolean("returnZ"), params.optBoolean("returnM"),
                params.optString("resultOffset"), params.optString("resultRecordCount"),
                params.optBoolean("returnExtentOnly"), params.optString("distance"), params.optString("units"),
                params.optString("inputGeohash"), params.optInt("lod") > 0 ? params.optInt("lod") : null,
                params.optString("lodType"), params.optBoolean("returnClusters"),
                params.optString("clusterParameters"), params.optString("resultType"),
                params.optString("format")).toString();
    }

    public String generateBins(JSONObject params) throws Exception {
        // A missing boxSize arrives as NaN, the optDouble default; the session token is null and
        // flat view entities are not excluded.
        return generateBins(PORTAL_TID, serviceName, layerId, null, false, params.optString("where"),
                params.optString("sqlFormat"), params.optString("geometry"), params.optString("geometryType"),
                params.optString("inSR"), params.optString("spatialRel"), params.optString("outSR"),
                params.optDouble("boxSize"), params.optString("outStatistics")).toString();
    }

    /**
     * No validation is done; null values are stored as given.
     */
    public WorkspaceFeatureLayer(String serviceName, Integer layerId) {
        this.serviceName = serviceName;
        this.layerId = layerId;
    }

    public abstract JSONObject describe(String portalTid, String serviceName, int layerId, Boolean
            excludeFlatViewEntity) throws Exception;

    public abstract JSONObject query(String portalTid, String serviceName, int layerId, String sessionToken,
                                     Boolean excludeFlatViewEntity, String objectIds, String where,
                                     String sqlFormat, String time, String geometry, String geometryType,
                                     String inSR, String spatialRel, String outFields, Boolean returnGeometry,
                                     String maxAllowableOffset, String geometryPrecision, String outSR,
                                     String gdbVersion, Boolean returnDistinctValues, Boolean returnIdsOnly,
                                     Boolean returnCountOnly, String orderByFields,
                                     String groupByFieldsForStatistics, String outStatistics, Boolean returnZ,
                                     Boolean returnM, String resultOffset, String resultRecordCount,
                                     Boolean returnExtentOnly, String distance, String units,
                                     String inputGeohash, Integer lod, String lodType, Boolean returnClusters,
                                     String clusterParameters, String resultType, String format) throws Exception;

    /**
     * boxSize is a primitive double, so the NaN default from the JSON wrapper reaches
     * implementations unchanged.
     */
    public abstract JSONObject generateBins(String portalTid, String serviceName, int layerId, String sessionToken,
                                            Boolean excludeFlatViewEntity, String where, String sqlFormat,
                                            String geometry, String geometryType, String inSR, String spatialRel,
                                            String outSR, double boxSize, String outStatistics) throws Exception;

    public abstract JSONObject generateRenderer(String portalTid, String serviceName, int layerId,
                                                String classificationDef, String gdbVersion,
                                                String where) throws Exception;

    /**
     * @return number of digits after the decimal point. Null means use maximum
     */
    protected Integer getPrecisionFromMaxAllowableOffset(double maxAllowableOffset) {
        // Offsets at or below 0, below 0.00001, or NaN give null (maximum precision). Offsets of 2
        // or more give 0 digits, and [1, 2) gives 1.
        Integer numDigitsAfterDecimalPoint = null;
        if (maxAllowableOffset <= 0) {
            //null means use maximum
        } else if (maxAllowableOffset >= 2) {
            numDigitsAfterDecimalPoint = 0;
        } else if (maxAllowableOffset >= 1) {
            numDigitsAfterDecimalPoint = 1;
        } else if (maxAllowableOffset < 1 && maxAllowableOffset >= 0.00001) {
            // Worked example: an offset of 0.01 halves to 0.005, whose log10 is about -2.301;
            // minus 0.5 gives -2.801, the floor is -3, and negating gives 3 digits. An offset of
            // 0.5 gives 0.25, then -0.602, -1.102 and a floor of -2, so 2 digits. The lower bound
            // 0.00001 gives 6.
            numDigitsAfterDecimalPoint = (int) -Math.floor(Math.log10(maxAllowableOffset / 2.0) - 0.5);
        }  // else null means use maximum

        return numDigitsAfterDecimalPoint;
    }
}
