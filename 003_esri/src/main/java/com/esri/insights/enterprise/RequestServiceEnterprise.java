/*
 * Builds HTTP requests for an enterprise deployment through two clients, one for the portal and
 * one for services. A portal request is the portal sharing URL plus a relative path, carrying the
 * caller's token as a "token" parameter and its referer as a header when present. A service
 * request first asks the portal, through the portal client, to compute a private URL for the
 * service. If the portal returns one, the request targets it with the same token handling and adds
 * a webgisServerTrustKey header when signed; otherwise a bare request goes to the given URL. Both
 * inner handlers read the three fields set at construction.
 */
package com.esri.insights.enterprise;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.http.RequestImpl;
import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

public class RequestServiceEnterprise implements RequestService {
    private final String portalSharingUrl;
    /**
     * Null when no token was passed or the user is not a named user; requests are then built
     * without a token parameter or referer.
     */
    private final RequestContext.Token requestToken;
    private final String webgisServerTrustKey;

    /**
     * Only a NamedUser supplies a token; any other kind of user leads to a null token.
     */
    public RequestServiceEnterprise(final String portalSharingUrl, final RequestContext.User user, final String webgisServerTrustKey) {
        this(portalSharingUrl,
                ((user instanceof RequestContext.NamedUser) ? ((RequestContext.NamedUser) user).getToken() : null),
                webgisServerTrustKey);
    }

    public RequestServiceEnterprise(final String portalSharingUrl, @Nullable final RequestContext.Token token, final String webgisServerTrustKey) {
        this.portalSharingUrl = portalSharingUrl;
        this.requestToken = token;
        this.webgisServerTrustKey = webgisServerTrustKey;
    }

    @Override
    public PortalClient portal() {
        // A fresh handler is made on each call; it holds nothing of its own and reads the outer
        // instance's fields.
        return new PortalRequestHandler();
    }

    @Override
    public ServiceClient service() {
        return new ServiceRequestHandler();
    }

    public String getPortalSharingUrl() {
        return portalSharingUrl;
    }

    private class PortalRequestHandler implements PortalClient {

        @Override
        public Request get(final String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(final String url) {
            return createRequest(url, true);
        }

        /**
         * The path is appended as is, so "/portals/self/servers/computePrivateServiceUrl" yields
         * the sharing URL followed directly by that path.
         */
        private Request createRequest(final String url, final boolean usePost) {
            // The callback throws if it finds the request marked as signed, so portal requests
            // cannot be signed through this client.
            final Request request = new RequestImpl(getPortalSharingUrl() + url, usePost, req -> {
                if (req.isSigned()) {
                    throw new IllegalStateException("Signing portal requests not supported");
                }
            });
            if (requestToken != null) {
                request.param("token", requestToken.toString());
                if (requestToken.getReferer() != null) {
                    request.header("referer", requestToken.getReferer());
                }
            }
            return request;
        }
    }

    private class ServiceRequestHandler implements ServiceClient {

        @Override
        public Request get(final String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(final String url) {
            return createRequest(url, true);
        }

        private Request createRequest(final String url, final boolean usePost) {
            // Every service request costs one portal call. A RequestException from that call is
            // rethrown through InsightsException.propagate.
            try {
                // Ask the portal for a private URL of the service; fall back to the given URL if there is none.
                final JsonNode computePrivateServiceUrlResp = portal()
                        .post("/portals/self/servers/computePrivateServiceUrl")
                        .param("serviceUrl", url)
                        .cache()
                        .send();
                // A response without privateServiceUrl yields null here, which selects the
                // fallback below.
                final String privateServiceUrl = computePrivateServiceUrlResp.at("/privateServiceUrl").asText(null);
                if (privateServiceUrl != null) {
                    return createSystemOwnedRequest(privateServiceUrl, usePost);
                } else {
                    // The fallback has no callback, no token and no referer, so the caller's token
                    // is only ever attached to portal-computed private URLs.
                    return new RequestImpl(url, usePost, null);
                }
            } catch (final RequestException e) {
                throw InsightsException.propagate(e);
            }
        }

        private Request createSystemOwnedRequest(final String privateServiceUrl, final boolean usePost) {
            // The trust key header is added only when the request is signed; unsigned requests
            // carry just the token and referer added below.
            final Request request = new RequestImpl(privateServiceUrl, usePost, req -> {
                if (req.isSigned()) {
                    // sign system-owned requests
                    req.header("webgisServerTrustKey", webgisServerTrustKey);
                }
            });
            if (requestToken != null) {
                request.param("token", requestToken.toString());
                if (requestToken.getReferer() != null) {
                    request.header("referer", requestToken.getReferer());
                }
            }
            return request;
        }
    }
}
