/*
 * Fetches admin information for the feature service behind a feature layer URL. getInfo validates
 * the URL and strips an optional trailing layer index to get the FeatureServer URL, then asks the
 * subclass whether the system owns that service. For an owned service it sends a plain GET to the
 * service URL, then a signed POST to the matching admin URL, and binds the JSON reply to
 * AdminFeatureServiceInfo. Request failures are rethrown through InsightsException.propagate.
 */
package com.esri.insights.portal;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractAdminFeatureServiceInfoProvider implements AdminFeatureServiceInfoProvider {

    /**
     * Needs http or https, a /rest/services/ segment and a path ending in /FeatureServer,
     * optionally followed by a slash and digits; case is ignored. The named group holds everything
     * up to /FeatureServer.
     */
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile(
            "^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)(/\\d+$)?", Pattern.CASE_INSENSITIVE);

    private static final JsonUtils.JsonReader ADMIN_FEATURE_SERVICE_INFO_JSON_READER = JsonUtils.readerFor(AdminFeatureServiceInfo.class);

    protected final RequestService requestService;

    public AbstractAdminFeatureServiceInfoProvider(RequestService requestService) {
        this.requestService = requestService;
    }

    private void checkAccess(String featureLayerUrl) {
        try {
            // The reply is discarded; the call only makes a RequestException surface when the
            // service cannot be fetched.
            requestService.service().get(featureLayerUrl).send();
        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }

    private AdminFeatureServiceInfo getAdminFeatureServiceInfo(String adminUrl, boolean signed) throws RequestException {
        Request request = requestService.service().post(adminUrl);

        if (signed) {
            request.signed();
        }

        // The reply is bound to AdminFeatureServiceInfo by the shared JSON reader.
        return (AdminFeatureServiceInfo) request.send(ADMIN_FEATURE_SERVICE_INFO_JSON_READER);
    }

    @Override
    public AdminFeatureServiceInfo getInfo(String featureLayerUrl) {

        Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayerUrl);
        }

        String featureServiceUrl = matcher.group("featureServiceUrl");
        boolean ownedBySystem = isOwnedBySystem(featureServiceUrl);

        // A service that is not owned raises FEATURE_LAYER_NOT_OWNED with its url, and no request
        // is sent.
        if (ownedBySystem) {
            return getFeatureServiceInfo(featureServiceUrl);
        } else {
            throw Errors.FEATURE_LAYER_NOT_OWNED.exception("url", featureServiceUrl);
        }
    }

    /**
     * Receives the FeatureServer URL without any layer index.
     */
    protected abstract boolean isOwnedBySystem(String featureServiceUrl);

    private AdminFeatureServiceInfo getFeatureServiceInfo(String featureServiceUrl) {
        checkAccess(featureServiceUrl);
        // Every /rest/services/ segment, in any case, becomes /rest/admin/services/.
        String adminUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
        return getAdminFeatureServiceInfoAsAdmin(adminUrl);
    }

    private AdminFeatureServiceInfo getAdminFeatureServiceInfoAsAdmin(String adminUrl) {
        try {
            // The admin request is always signed.
            return getAdminFeatureServiceInfo(adminUrl, true);
        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }
}
