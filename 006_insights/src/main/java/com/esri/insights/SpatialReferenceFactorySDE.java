/*
 * Static helpers that make sure a spatial reference has an SDE srid, delegating WKT lookup or
 * insertion to WktImporterAGS.
 */
package com.esri.insights;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

public interface SpatialReferenceFactorySDE {

    /**
     * A reference with a nonzero latest wkid is returned unchanged; otherwise its WKT is resolved
     * to an srid, and a reference with no WKT throws invalidSpatialReference.
     */
    static FeatureClass.SpatialReference ensureDefinedInSDE(FeatureClass.SpatialReference spatialReference, RelationalDataStoreService dataStoreService) {
        WktImporterAGS wktImporter = new WktImporterAGS(dataStoreService);
        // spatial reference will be either a srid or wkt
        if (spatialReference.getLatestWkid() == null || spatialReference.getLatestWkid() == 0) {
            if (spatialReference.getWkt() != null) {
                return wktImporter.getFromWkt(spatialReference.getWkt());
            }
            throw new InvalidOperationException("invalidSpatialReference");
        } else {
            return spatialReference;
        }
    }

    static FeatureClass.SpatialReference ensureDefinedInSDE(String wkt, RelationalDataStoreService dataStoreService) {
        WktImporterAGS wktImporter = new WktImporterAGS(dataStoreService);
        return wktImporter.getFromWkt(wkt);
    }
}
