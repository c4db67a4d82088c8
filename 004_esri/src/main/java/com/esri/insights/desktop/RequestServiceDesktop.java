/*
 * Builds outgoing HTTP requests for two clients. Portal requests are addressed relative to the
 * configured sharing URL and carry the token and referer when they are set. Service requests whose
 * URL has the local desktop service shape and host get the session header; all other service URLs
 * pass through untouched. Each portal() or service() call returns a new inner handler, which reads
 * the outer instance's fields through its getters.
 */
package com.esri.insights.desktop;

import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.desktop.connector.DesktopHostName;
import com.esri.insights.http.RequestImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestServiceDesktop implements RequestService {

    private static final Pattern SERVICE_URL_PATTERN = Pattern.compile(
            "^https?://(?<hostname>.*)/server/desktop/rest/(?<admin>admin/)?services/.*/(Feature|Map|Scene|VectorTile|Image|Workspace)Server(/\\d+)?(/query)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Read once, when the class loads. The same value is sent as X-Session on every portal request
     * and every local service request.
     */
    private static final String SESSION = EnvVariables.SESSION.get();

    private final String portalSharingUrl;
    private final String requestToken;
    private final String requestReferer;

    public RequestServiceDesktop(String portalSharingUrl, String requestToken, String requestReferer) {
        this.portalSharingUrl = portalSharingUrl;
        this.requestToken = requestToken;
        this.requestReferer = requestReferer;
    }

    @Override
    public PortalClient portal() {
        return new PortalRequestHandler();
    }

    @Override
    public ServiceClient service() {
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

    private class PortalRequestHandler implements PortalClient {

        @Override
        public Request get(String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(String url) {
            return createRequest(url, true);
        }

        private Request createRequest(String url, boolean usePost) {
            Request request = new RequestImpl(getPortalSharingUrl() + url, usePost, req -> {
                if (req.isSigned()) {
                    throw new IllegalStateException("Signing portal requests not supported");
                }
            });
            // The referer header is added only together with a token. Without a token, neither the
            // token nor the referer is sent.
            if (getRequestToken() != null) {
                request.param("token", getRequestToken());
                if (getRequestReferer() != null) {
                    request.header("referer", getRequestReferer());
                }
            }
            request.header("X-Session", SESSION);
            return request;
        }
    }

    private class ServiceRequestHandler implements ServiceClient {

        @Override
        public Request get(String url) {
            return createRequest(url, false);
        }

        @Override
        public Request post(String url) {
            return createRequest(url, true);
        }

        private Request createRequest(String url, boolean usePost) {
            Matcher matcher = SERVICE_URL_PATTERN.matcher(url);
            // Both tests must pass. A URL with the right shape but a host other than
            // DesktopHostName.getHostname() (compared ignoring case) is handled as external.
            if (matcher.matches() && matcher.group("hostname").equalsIgnoreCase(DesktopHostName.getHostname())) {
                // internal desktop service
                return createSystemOwnedRequest(url, usePost);
            }
            // external service
            return new RequestImpl(url, usePost, null);
        }

        /**
         * Adds only the X-Session header and no token. Requests to local services are identified
         * by session alone.
         */
        private Request createSystemOwnedRequest(String url, boolean usePost) {
            final Request request = new RequestImpl(url, usePost, null);
            request.header("X-Session", SESSION);
            return request;
        }
    }
}
