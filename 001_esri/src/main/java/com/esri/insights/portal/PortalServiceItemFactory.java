/*
 * Creates and looks up portal items through the shared RequestService. Both create methods build a
 * small JSON object of creation parameters and pass it to invokeCreateService. That method first
 * reads the current user's name from the portal self resource, then posts a createService request
 * for a workspace service under that user. getItem reads an item's JSON straight into a
 * ServiceItem. Request failures become InsightsException, except that during creation a code
 * recognized as an authentication error is rethrown as that error.
 */
package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Optional;

public class PortalServiceItemFactory implements ServiceItemFactory {
    private final RequestService requestService;

    public PortalServiceItemFactory(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public ServiceItem createWorkbook(String name) {
        // Sends {"name": name}. createPage adds itemType "Insights Page" to the same object.
        return invokeCreateService(name, JsonNodeFactory.instance.objectNode().put("name", name).toString());
    }

    @Override
    public ServiceItem createPage(String name) {
        return invokeCreateService(name, JsonNodeFactory.instance.objectNode().put("name", name)
                .put("itemType", "Insights Page").toString());

    }

    @Override
    public ServiceItem getItem(String itemId) {
        try {
            // Requested with cache(), as is the self lookup below. The response is mapped onto
            // ServiceItem's JSON creator, so its fields come from the properties of the same
            // names.
            return requestService.portal().get(String.format("/content/items/%s", itemId)).cache()
                    .send(JsonUtils.readerFor(ServiceItem.class));
        } catch (RequestException e) {
            throw InsightsException.unknown(e);
        }
    }

    private ServiceItem invokeCreateService(String name, String createParameters) {
        try {
            JsonNode self = requestService.portal()
                    .get("/portals/self")
                    .cache()
                    .send();
            // The username comes from /user/username in the self response, and the create call
            // goes to that user's content path.
            String url = String.format("/content/users/%s/createService", self.at("/user/username").asText());

            JsonNode response = requestService.portal()
                    .post(url)
                    .param("targetType", "workspaceService")
                    .param("createParameters", createParameters)
                    .send();
            // path returns a missing node rather than null, so an absent encodedServiceURL reads
            // as empty. It is then reported together with the whole response.
            String serviceUrl = response.path("encodedServiceURL").asText();
            if (serviceUrl.isEmpty()) {
                throw InsightsException.unknown("failed to create service: " + response.toString());
            }
            return new ServiceItem(serviceUrl, response.path("serviceItemId").asText());
        } catch (
                RequestException e) {
            // AuthenticationError.create maps the request's code to an error only when the code is
            // recognized. That error is thrown as is, which keeps it apart from the generic
            // wrapper, and any other code is wrapped together with the service name.
            Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
            if (authenticationError.isPresent()) {
                throw authenticationError.get();
            }
            throw InsightsException.unknown("failed to create workspaceService:" + name, e);
        }
    }
}
