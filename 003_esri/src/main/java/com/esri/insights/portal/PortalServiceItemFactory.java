/*
 * Creates workspace services for workbooks and pages through the portal's createService call for
 * an owner, and reads portal items by id. The two create methods differ only in the
 * createParameters JSON they build, each escaping the name before inlining it. Both share
 * invokeCreateService for the request and for checking the response.
 */
package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

public class PortalServiceItemFactory implements ServiceItemFactory {

    private final RequestService requestService;

    public PortalServiceItemFactory(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public WorkspaceServiceItem createWorkbook(String name, RequestContext.NamedUser owner) {
        // Escaping keeps the name inside its JSON string: He said "hi" becomes {"name":"He said
        // \"hi\""}.
        return invokeCreateService(name, "{\"name\":\"" + escapeJson(name) + "\"}", owner);
    }

    @Override
    public WorkspaceServiceItem createPage(String name, RequestContext.NamedUser owner) {
        // Same parameters as a workbook, plus an itemType field.
        return invokeCreateService(name, "{\"name\":\"" + escapeJson(name) + "\",\"itemType\":\"Insights Page\"}", owner);
    }

    // Escapes a value for use inside a JSON string literal; null stays null
    private static String escapeJson(String value) {
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    @Override
    public ServiceItem getItem(String itemId) {
        try {
            return (ServiceItem) requestService.portal().get(String.format("/content/items/%s", itemId))
                    .cache()
                    .send(JsonUtils.readerFor(ServiceItem.class));
        } catch (RequestException e) {
            // Any request failure is wrapped as an unknown error here, with no authentication
            // mapping as in the create path.
            throw InsightsException.unknown(e);
        }
    }

    private WorkspaceServiceItem invokeCreateService(String name, String createParameters, RequestContext.NamedUser owner) {
        try {
            String url = String.format("/content/users/%s/createService", owner.getName());
            JsonNode response = requestService.portal()
                    .post(url)
                    .param("targetType", "workspaceService")
                    .param("createParameters", createParameters)
                    .send();
            // path returns a missing node whose asText is empty, so an absent encodedServiceURL
            // counts as failure and the whole response goes into the message. serviceItemId is not
            // checked and may come back empty.
            String serviceUrl = response.path("encodedServiceURL").asText();
            if (serviceUrl.isEmpty()) {
                throw InsightsException.unknown("failed to create service: " + response.toString());
            } else {
                return new WorkspaceServiceItem(serviceUrl, response.path("serviceItemId").asText());
            }
        } catch (RequestException e) {
            // Authentication error codes are rethrown as typed errors; anything else is wrapped
            // with the service name.
            Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
            if (authenticationError.isPresent()) {
                throw authenticationError.get();
            } else {
                throw InsightsException.unknown("failed to create workspaceService:" + name, e);
            }
        }
    }
}
