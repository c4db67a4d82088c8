package com.esri.insights;

import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.enterprise.PortalPropertiesProvider;
import com.esri.insights.enterprise.RequestServiceEnterprise;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PortalUserProviderEnterprise extends PortalUserProvider {

    /**
     * This is the single shared instance, and the constructor is private.
     */
    public static final PortalUserProviderEnterprise INSTANCE = new PortalUserProviderEnterprise();

    private PortalUserProviderEnterprise(){

    }

    @Override
    protected RequestService createRequestService(RequestContext.Token token) {
        // Request services use the given token against the private portal sharing URL, along with
        // the server trust key.
        PortalPropertiesProvider portalProperties = new PortalPropertiesProvider();
        String portalSharingUrl = portalProperties.getPrivatePortalSharingUrl();
        return new RequestServiceEnterprise(portalSharingUrl, token,
                portalProperties.getWebgisServerTrustKey());
    }

    /**
     * Try to extract the security token from HttpServlet request, first using the default lookup,
     * then falling back to the "requestProperties" request attribute.
     *
     * @param request HttpServlet request
     * @return the token, or null if none was found
     */
    @Override
    protected String extractToken(final HttpServletRequest request) {
        String token = super.extractToken(request);
        if (token == null) {
            // The attribute is used only when it is a Map whose "token" entry is a String.
            // Anything else leaves the result null, and an empty string is returned unchanged.
            Object requestProperties = request.getAttribute("requestProperties");
            if (requestProperties instanceof Map) {
                Object t = ((Map<?, ?>)requestProperties).get("token");
                if (t instanceof String) {
                    return (String)t;
                }
            }
        }
        return token;
    }

}
