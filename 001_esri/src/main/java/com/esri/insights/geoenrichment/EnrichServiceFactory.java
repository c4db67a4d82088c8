/*
 * Builds EnrichService instances from a shared RequestService, choosing the HTTP client and
 * service URL on each call. With a service token, the service client is wrapped in
 * ServiceClientWithToken; without one, the plain service client is used. A null
 * geoEnrichmentServiceUrl is resolved through PortalUtils from the same RequestService. The other
 * arguments pass straight through to the EnrichService constructor.
 */
package com.esri.insights.geoenrichment;

import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.http.ServiceClientWithToken;
import com.esri.insights.portal.PortalUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class EnrichServiceFactory {

    private final RequestService requestService;

    public EnrichServiceFactory(RequestService requestService) {
        this.requestService = requestService;
    }

    /**
     * Buffer distance and units may be null; EnrichService adds a ring buffer to the request only
     * when both are set.
     */
    public EnrichService create(String country,
                                Map<String, String> variablesToOutFieldNames,
                                @Nullable Double bufferDistance,
                                @Nullable EsriUnit bufferDistanceUnits,
                                SpatialReference spatialReference,
                                @Nullable String geoEnrichmentServiceUrl,
                                @Nullable String serviceToken) {

        RequestService.ServiceClient enrichHttpClient;
        if (serviceToken != null) {
            enrichHttpClient = new ServiceClientWithToken(requestService.service(), serviceToken);
        } else {
            enrichHttpClient = requestService.service();
        }

        if (geoEnrichmentServiceUrl == null) {
            geoEnrichmentServiceUrl = PortalUtils.getGeoEnrichmentUrl(requestService);
        }

        return new EnrichService(enrichHttpClient,
                geoEnrichmentServiceUrl,
                country,
                variablesToOutFieldNames,
                bufferDistance,
                bufferDistanceUnits,
                spatialReference);
    }
}
