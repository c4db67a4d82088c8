package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.sde.SpatialReferenceSde;

/**
 * A lookup service for spatial references.
 */
public abstract class SpatialReferenceService {

    protected static final int UNKNOWN_CS = 500000;

    /**
     * Returns a Connector compliant spatial spatialReference.
     * <p>
     * Unless crossing connectors, a SpatialReferenceSde is returned as is. A non-zero wkid is turned into a SpatialReferenceSde;
     * otherwise the wkt is resolved.
     *
     * @return a SpatialReference compatible with Connectors
     */
    public SpatialReferenceSde ensureSpatialReferenceCrossConnectors(SpatialReference spatialReference, boolean crossConnector) {
        // When crossing connectors, even a SpatialReferenceSde is rebuilt from its wkid, or from
        // its wkt if the wkid is null or 0.
        if (!crossConnector && spatialReference instanceof SpatialReferenceSde) {
            return (SpatialReferenceSde) spatialReference;
        }
        if (null != spatialReference.getWkid() && 0 != spatialReference.getWkid()) {
            // Without a stored latest wkid, falls back to the latest id reported by the core
            // spatial reference.
            int latestWkid = spatialReference.getLatestWkid() == null ? spatialReference.toCoreSpatialReference().getLatestID() : spatialReference.getLatestWkid();
            return new SpatialReferenceSde(spatialReference.getWkid(), latestWkid, null, latestWkid);
        }
        return getFromWkt(spatialReference.getWkt());
    }

    /**
     * Returns a Connector compliant spatial spatialReference.
     * <p>
     * A SpatialReferenceSde is returned as is. A non-zero wkid is turned into a SpatialReferenceSde;
     * otherwise the wkt is resolved.
     *
     * @return a SpatialReference compatible with Connectors
     */
    public SpatialReferenceSde ensureSpatialReference(SpatialReference spatialReference) {
        if (spatialReference instanceof SpatialReferenceSde) {
            return (SpatialReferenceSde) spatialReference;
        }
        if (null != spatialReference.getWkid() && 0 != spatialReference.getWkid()) {
            int latestWkid = spatialReference.getLatestWkid() == null ? spatialReference.toCoreSpatialReference().getLatestID() : spatialReference.getLatestWkid();
            return new SpatialReferenceSde(spatialReference.getWkid(), latestWkid, null, latestWkid);
        }
        return getFromWkt(spatialReference.getWkt());
    }

    /**
     * Similar to {@link SpatialReferenceService#ensureSpatialReference(SpatialReference)} but for a core geometry spatial reference.
     */
    public SpatialReferenceSde ensureSpatialReference(com.esri.core.geometry.SpatialReference spatialReference) {
        // ID 0 means no well-known id, so the wkt text is resolved instead.
        if (spatialReference.getID() != 0 ) {
            return new SpatialReferenceSde(spatialReference.getID(), spatialReference.getLatestID(), null, spatialReference.getLatestID());
        }
        return getFromWkt(spatialReference.getText());
    }

    protected abstract SpatialReferenceSde getFromWkt(String wkt);
}
