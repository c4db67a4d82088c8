// Stand-in for the application-server host's portal class, written for this project: the names of
// the portal properties in the security config.
package com.esri.arcgis.discovery.admin.security.portal;

public final class ArcGISPortal {

    public static final String PORTAL_URL_PROP = "portalUrl";
    public static final String PORTAL_PRIVATE_URL_PROP = "privatePortalUrl";

    private ArcGISPortal() {
    }
}
