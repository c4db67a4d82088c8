/*
 * Builds a GeocodeServiceImpl for a locator URL. When a service token is given, the request
 * service's client is wrapped in ServiceClientWithToken; otherwise it is used as is. A null
 * sourceCountry is passed through, and GeocodeServiceImpl then omits that parameter. Creating the
 * service sends a describe request, so it can throw.
 */
package com.esri.insights.geocoding;

import com.esri.insights.api.http.RequestService;
import com.esri.insights.http.ServiceClientWithToken;

import javax.annotation.Nullable;

public class GeocodeServiceFactory {
    private final RequestService requestService;

    public GeocodeServiceFactory(RequestService requestService) {
        this.requestService = requestService;
    }

    public GeocodeService createGeocodeService(String geocodeServiceUrl, @Nullable String serviceToken, @Nullable String sourceCountry) {
        RequestService.ServiceClient geocodeHttpClient;
        if (serviceToken != null) {
            geocodeHttpClient = new ServiceClientWithToken(requestService.service(), serviceToken);
        } else {
            geocodeHttpClient = requestService.service();
        }

        return new GeocodeServiceImpl(
                geocodeServiceUrl,
                geocodeHttpClient,
                sourceCountry
        );
    }
}
