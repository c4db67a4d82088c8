/*
 * Reports a scheduled task run's status and result back to the portal for one named user.
 * editTaskRun serializes the result, fills the user, task and run ids into the update path, and
 * posts status and result as parameters. Authentication failures are rethrown as their typed
 * error, and other request failures are wrapped.
 */
package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.Optional;

public class PortalScheduler {

    private final RequestService requestService;
    private final RequestContext.NamedUser user;

    public enum RunStatus {
        EXECUTING, SUCCEEDED, FAILED;

        /**
         * Sent as the lower-cased constant name; for example, SUCCEEDED becomes succeeded.
         */
        public String asParamValue() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    public PortalScheduler(RequestService requestService, RequestContext.NamedUser user) {
        this.requestService = requestService;
        this.user = user;
    }

    public void editTaskRun(String taskId, String runId, RunStatus status, JsonNode result) {
        String resultParamValue = null;
        try {
            // Serialization happens before any request, so an unserializable result fails without
            // contacting the portal. A null result is written as the text null.
            resultParamValue = JsonUtils.newObjectMapper().writeValueAsString(result);
        } catch (JsonProcessingException e) {
            throw InsightsException.propagate(e);
        }
        try {
            // For user u1, task t1 and run r1 this builds
            // /community/users/u1/tasks/t1/runs/r1/update.
            String editEndpoint = new StringTemplate("/community/users/${user}/tasks/${taskId}/runs/${runId}/update")
                    .put("user", user.getName())
                    .put("taskId", taskId)
                    .put("runId", runId)
                    .build();
            requestService.portal().post(editEndpoint)
                    .param("status", status.asParamValue())
                    .param("result", resultParamValue)
                    .send();
        } catch (RequestException e) {
            // Error codes that map to an authentication error are rethrown as that error, separate
            // from the generic failure below.
            Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
            if (authenticationError.isPresent()) {
                throw authenticationError.get();
            } else {
                throw InsightsException.unknown("failed to edit task run", e);
            }
        }
    }
}
