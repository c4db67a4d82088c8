/*
 * Wraps portal REST calls made on behalf of one signed-in user: creating feature service items,
 * deleting items, looking up a service's item id and finding the analysis helper service URL. The
 * constructor reads the portal self description once to fix the username that every content URL is
 * built from. If that request fails, construction throws instead of leaving the store without a
 * user. In the other methods, request errors are rethrown as InsightsExceptions naming the
 * service, id or URL involved, except getGPServiceUrl, which uses a generic message.
 */
package com.esri.insights.connectors.enterprise.hosted.tools.toolutils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.GPFeatureService;
import com.esri.insights.portal.ServiceNameSanitizer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class FeatureServiceStore {

    private final RequestService requestService;
    private final String username;

    public FeatureServiceStore(RequestService requestService) {

        this.requestService = requestService;
        try {
            // Marked cacheable, like the request in getSelfInfo.
            JsonNode self = requestService.portal().get("/portals/self")
                    .cache()
                    .send();
            username = self.at("/user/username").asText();
        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }

    public GPFeatureService createFeatureServiceItem(String name) {

        try {
            // The name is sanitized before it is placed inside the createParameters JSON text.
            String sanitizedName = ServiceNameSanitizer.sanitize(name);
            String url = String.format("/content/users/%s/createService", username);
            JsonNode response = requestService.portal().post(url)
                    .param("targetType", "featureService")
                    .param("createParameters", "{\"name\":\"" + sanitizedName + "\"}")
                    .send();

            String serviceUrl = response.path("encodedServiceURL").asText();
            String serviceItemId = response.path("serviceItemId").asText();

            // Both values must be non-empty. path() on an absent key yields a node with empty
            // text, so a response lacking either key fails here and the whole response is put in
            // the message.
            if (!StringUtils.isNotEmpty(serviceUrl) || !StringUtils.isNotEmpty(serviceItemId)) {
                throw InsightsException.unknown("failed to create service: " + response.toString());
            }
            return new GPFeatureService(serviceUrl, serviceItemId);
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to create feature service:" + name, e);
        }
    }

    public void deleteFeatureServiceItem(String serviceItemId) {
        // Single-id form of the batch delete, with the same failure behavior.
        deleteFeatureServiceItems(Arrays.asList(serviceItemId));
    }

    public void deleteFeatureServiceItems(Iterable<String> serviceItemIds) {

        // Items are deleted one request at a time; the first failure throws, so later ids are not
        // attempted and earlier deletions remain.
        for (String id : serviceItemIds) {
            String url = String.format("/content/users/%s/items/%s/delete", username, id);
            try {
                requestService.portal().post(url).send();
            } catch (RequestException e) {
                throw InsightsException.unknown("failed to delete portal item:" + id, e);
            }
        }
    }

    public String getServiceItemId(String featureServiceUrl) {
        JsonNode response = null;
        try {
            response = requestService.service().get(featureServiceUrl).send();
            // A response without serviceItemId yields empty text rather than an error.
            return response.path("serviceItemId").asText();
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to obtain portal item id for: " + featureServiceUrl, e);
        }
    }

    public String getGPServiceUrl(String serviceType) {
        JsonNode portalSelf = getSelfInfo();
        // A missing helper path gives empty text, which leads to the not-available error below.
        String analysisUrl = portalSelf.at("/helperServices/analysis/url").asText();
        if (StringUtils.isNotEmpty(analysisUrl)) {
            // e.g. analysis URL ".../Analysis" and service type "X" give ".../Analysis/X".
            return analysisUrl + "/" + serviceType;
        } else {
            throw Errors.SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE.exception();
        }
    }

    private JsonNode getSelfInfo() {
        try {
            return requestService.portal().get("/portals/self")
                    .cache()
                    .send();
        } catch (RequestException e) {
            throw InsightsException.unknown("Error retrieving portal info.", e);
        }
    }
}
