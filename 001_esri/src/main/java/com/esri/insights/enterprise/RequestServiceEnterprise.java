/*
 * Builds HTTP requests for two targets: the portal, reached under its sharing URL, and services,
 * whose URLs are first resolved through the portal's `computePrivateServiceUrl` endpoint. Both
 * handlers add the token as a parameter, and the referer header only when a token is also set. The
 * callback given to `RequestImpl` rejects signed portal requests and adds the trust-key header to
 * signed requests sent to a private service URL.
 */
package com.esri.insights.enterprise;

import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.http.RequestImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

public class RequestServiceEnterprise implements RequestService {

    /**
     * Joined to each portal path by plain concatenation, so paths must start with `/`, as
     * `/portals/self/servers/computePrivateServiceUrl` does.
     */
    private final String portalSharingUrl;
    private final String requestToken;
    private final String requestReferer;
    /**
     * Sent only as a header on signed requests to a private service URL, never on portal requests.
     */
    private final String webgisServerTrustKey;

    public RequestServiceEnterprise(String portalSharingUrl, String requestToken, String requestReferer, String webgisServerTrustKey) {
        this.portalSharingUrl = portalSharingUrl;
        this.requestToken = requestToken;
        this.requestReferer = requestReferer;
        this.webgisServerTrustKey = webgisServerTrustKey;
    }

    @Override
    public HttpClient portal() {
        return new PortalRequestHandler();
    }

    @Override
    public HttpClient service() {
        return new ServiceRequestHandler();
    }

    public String getPortalSharingUrl() {
        return portalSharingUrl;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public String getRequestReferer() {
        return requestReferer;
    }

    private class PortalRequestHandler implements HttpClient {
        @Override
        public Request get(String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(String url) {
            return createRequest(url, true);
        }

        /**
         * A referer set without a token is never sent, because the header is added only inside the
         * token branch.
         */
        private Request createRequest(String url, boolean usePost) {
            Request request = new RequestImpl(getPortalSharingUrl() + url, usePost, req -> {
                if (req.isSigned()) {
                    throw new IllegalStateException("Signing portal requests not supported");
                }
            });
            if (getRequestToken() != null) {
                request.param("token", getRequestToken());
                if (getRequestReferer() != null) {
                    request.header("referer", getRequestReferer());
                }
            }
            return request;
        }
    }

    private class ServiceRequestHandler implements HttpClient {

        @Override
        public Request get(String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(String url) {
            return createRequest(url, true);
        }

        /**
         * The lookup goes through `portal()`, so it carries the token and referer. A
         * `RequestException` from it is rethrown unchecked.
         */
        private Request createRequest(String url, boolean usePost) {
            try {
                // Replace the URL of the service with a private URL for system-owned requests.
                final JsonNode computePrivateServiceUrlResp = portal().post("/portals/self/servers/computePrivateServiceUrl")
                        .param("serviceUrl", url)
                        .cache()
                        .send();
                // For a missing or null `privateServiceUrl` field, `asText(null)` returns null,
                // which selects the public-URL branch below.
                final String privateServiceUrl = computePrivateServiceUrlResp.at("/privateServiceUrl").asText(null);
                if (privateServiceUrl != null) {
                    return createSystemOwnedRequest(privateServiceUrl, usePost);
                }
                // The public URL gets no token, referer or signing callback.
                return new RequestImpl(url, usePost, null);
            } catch (RequestException e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * Follows the same token and referer rule as portal requests.
         */
        private Request createSystemOwnedRequest(String privateServiceUrl, boolean usePost) {
            Request request = new RequestImpl(privateServiceUrl, usePost, req -> {
                if (req.isSigned()) {
                    req.header("webgisServerTrustKey", webgisServerTrustKey);
                }
            });
            if (getRequestToken() != null) {
                request.param("token", getRequestToken());
                if (getRequestReferer() != null) {
                    request.header("referer", getRequestReferer());
                }
            }
            return request;
        }
    }
}
