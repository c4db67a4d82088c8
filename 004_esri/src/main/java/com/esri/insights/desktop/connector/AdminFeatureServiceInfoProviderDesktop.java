/*
 * Decides whether a feature service URL belongs to the local desktop server: the URL must match
 * the desktop feature service path and its host part must equal, ignoring case, the name held by
 * DesktopHostName.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.http.RequestService;
import com.esri.insights.portal.AbstractAdminFeatureServiceInfoProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminFeatureServiceInfoProviderDesktop extends AbstractAdminFeatureServiceInfoProvider {

    // ^https?://(?<hostname>.*)/server/desktop/rest/services/.*/FeatureServer(/[0-9]+)?$

    private static final Pattern FEATURE_SERVICE_URL_PATTERN = Pattern.compile(
            "^https?://(?<hostname>.*)/server/desktop/rest/services/.*/FeatureServer(/\\d+)?$",
            Pattern.CASE_INSENSITIVE
    );

    public AdminFeatureServiceInfoProviderDesktop(RequestService requestService) {
        super(requestService);
    }

    @Override
    public boolean isOwnedBySystem(String featureServiceUrl) {
        Matcher matcher = FEATURE_SERVICE_URL_PATTERN.matcher(featureServiceUrl);
        if (!matcher.matches()) {
            return false;
        }

        String featureServicePortalHostName = matcher.group("hostname");
        return featureServicePortalHostName.equalsIgnoreCase(DesktopHostName.getHostname());

    }
}
