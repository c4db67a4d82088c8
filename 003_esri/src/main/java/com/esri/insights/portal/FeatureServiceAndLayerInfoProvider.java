/*
 * Fetches one feature layer's JSON description and binds it to Layer. The layer URL is validated
 * first, and an optional service token can be supplied for the request.
 */
package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.http.ServiceClientWithToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class FeatureServiceAndLayerInfoProvider {
    /**
     * Unlike the admin provider's pattern, the trailing slash and digits are required here, so a
     * bare FeatureServer URL is rejected.
     */
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile(
            "^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)/\\d+$", Pattern.CASE_INSENSITIVE);

    private static final JsonUtils.JsonReader LAYER_INFO_JSON_READER = JsonUtils.readerFor(Layer.class);

    private final RequestService requestService;

    public FeatureServiceAndLayerInfoProvider(RequestService requestService) {
        this.requestService = requestService;
    }

    public Layer getFeatureLayerInfo(String featureLayer, @Nullable String serviceToken) {

        Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayer);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayer);
        }

        try {

            RequestService.ServiceClient httpClient;
            // With a token, the service client is wrapped so the request is sent with that token;
            // without one, the default service client is used as is.
            if (serviceToken != null) {
                httpClient = new ServiceClientWithToken(requestService.service(), serviceToken);
            } else {
                httpClient = requestService.service();
            }

            // The full layer URL, index included, is requested; the named group is matched but not
            // used.
            return (Layer) httpClient.get(featureLayer).send(LAYER_INFO_JSON_READER);

        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }
}
