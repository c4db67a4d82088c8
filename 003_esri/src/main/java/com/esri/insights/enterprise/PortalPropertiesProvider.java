/*
 * Reads the portal properties from the site's security config once, when an instance is built, and
 * answers URL and trust key questions from that map. Sharing URLs are built by adding
 * "/sharing/rest" to the portal base URL. The private-side URL prefers the private portal URL and
 * falls back to the public one.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.insights.api.InsightsException;

import java.util.Map;

import javax.annotation.Nullable;

public class PortalPropertiesProvider {

    /**
     * A snapshot taken at construction, so later changes to the security config are not seen by
     * this instance.
     */
    private final Map<String, String> portalProperties;

    public PortalPropertiesProvider() {
        try {
            portalProperties = JSONUtil.toMap(SiteManager.getInstance().getSecurityManager().getSecurityConfig()
                    .getPortalProperties());
        } catch (AdminException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Nullable
    public String getPrivatePortalUrl() {
        // Null when the config has no private URL; getPrivateOrPublicPortalUrl relies on that to
        // fall back.
        return portalProperties.get(ArcGISPortal.PORTAL_PRIVATE_URL_PROP);
    }

    public String getPortalUrl() {
        return portalProperties.get(ArcGISPortal.PORTAL_URL_PROP);
    }

    /**
     * The private URL is preferred and the public URL is the fallback.
     */
    public String getPrivateOrPublicPortalUrl() {
        String portalPrivateURL = getPrivatePortalUrl();
        return portalPrivateURL != null ? portalPrivateURL : getPortalUrl();
    }

    public String getPrivatePortalSharingUrl() {
        // For example, a private URL base "B" gives "B/sharing/rest"; when there is no private
        // URL, the public base is used instead.
        return getPrivateOrPublicPortalUrl() + "/sharing/rest";
    }

    public String getPublicPortalSharingUrl() {
        // Always built from the public URL, even when a private URL is set.
        return portalProperties.get(ArcGISPortal.PORTAL_URL_PROP) + "/sharing/rest";
    }

    public String getWebgisServerTrustKey() {
        return portalProperties.get("webgisServerTrustKey");
    }

}
