/*
 * Wraps the portal content calls that a geoprocessing run needs: creating an empty feature service
 * item, deleting items, reading a service's item id and finding the analysis service URL. The
 * constructor reads the signed-in username from the portal self resource once. Every user-scoped
 * content path is built from that name, so construction makes a network call and throws if the
 * call fails.
 */
package com.esri.insights.gp;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.portal.ServiceItem;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import org.apache.commons.lang3.StringUtils;

public class FeatureServiceStore {

    private final RequestService requestService;
    private final String username;

    public FeatureServiceStore(final RequestService requestService) {
        this.requestService = requestService;

        try {
            JsonNode self = requestService.portal().get("/portals/self").send();
            // A response without /user/username is not rejected here; whatever text results is
            // used as is in later paths.
            this.username = self.at("/user/username").asText();
        } catch (RequestException e) {
            throw Throwables.propagate(e);
        }
    }

    public ServiceItem createFeatureServiceItem(final String name) {

        try {
            // The name is sanitized before it is placed into the createParameters JSON, which is
            // assembled by string concatenation.
            String sanitizedName = ServiceNameSanitizer.sanitize(name);
            String url = String.format("/content/users/%s/createService", this.username);
            JsonNode response = requestService.portal()
                    .post(url)
                    .param("targetType", "featureService")
                    .param("createParameters", "{\"name\":\"" + sanitizedName + "\"}")
                    .send();
            String serviceUrl = response.path("encodedServiceURL").asText();
            String serviceItemId = response.path("serviceItemId").asText();
            // Both the service URL and the item id must be non-empty; a response missing either is
            // reported with its full body.
            if (StringUtils.isNotEmpty(serviceUrl) && StringUtils.isNotEmpty(serviceItemId)) {
                return new ServiceItem(serviceUrl, serviceItemId);
            } else {
                throw InsightsException.unknown("failed to create service: " + response.toString());
            }
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to create feature service:" + name, e);
        }
    }

    public void deleteFeatureServiceItems(final Iterable<String> serviceItemIds) {

        // Items are deleted one at a time; the first failure throws, and later ids are not
        // attempted.
        for (String id : serviceItemIds) {
            String url = String.format("/content/users/%s/items/%s/delete", this.username, id);
            try {
                requestService.portal().post(url).send();
            } catch (RequestException e) {
                throw InsightsException.unknown("failed to delete portal item:" + id, e);
            }
        }
    }

    public String getServiceItemId(final String featureServiceUrl) {

        try {
            JsonNode response = requestService.service().get(featureServiceUrl).send();
            // Jackson's path and asText give an empty string, not null, when the response has no
            // serviceItemId.
            return response.path("serviceItemId").asText();
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to obtain portal item id for: " + featureServiceUrl, e);
        }

    }

    public String getGPServiceUrl(final String serviceType) {

        // Portal self is fetched again on each call rather than reusing the constructor's
        // response.
        JsonNode portalSelf = getSelfInfo();
        String analysisUrl = portalSelf.at("/helperServices/analysis/url").asText();

        // Example: analysis URL U and service type CalculateDensity yield U/CalculateDensity.
        if (StringUtils.isNotEmpty(analysisUrl)) {
            return analysisUrl + "/" + serviceType;
        }

        throw Errors.SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE.exception();
    }

    private JsonNode getSelfInfo() {

        try {
            return requestService.portal().get("/portals/self").send();
        } catch (RequestException e) {
            throw InsightsException.unknown("Error retrieving portal info.", e);
        }
    }
}
