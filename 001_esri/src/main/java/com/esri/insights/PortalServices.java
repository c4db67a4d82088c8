/*
 * Static helpers for workspace items in the portal, all under /content/users/<username>: create a
 * workspace service, update an item's title and text, and read an item. Each sends one request
 * through RequestService.portal(). If the request fails, an authentication error code is rethrown
 * as a RequestException.AuthenticationError. Any other failure goes to Throwables.propagate, which
 * throws it as an unchecked exception.
 */
package com.esri.insights;

import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import java.util.Optional;

public final class PortalServices {

  private PortalServices() {
    // Throwing here blocks instances even through reflection, so the class is used only through
    // its static methods.
    throw new IllegalAccessError("static");
  }

  public static JsonNode createWorkspaceItem(RequestService requestService, String username, JsonNode createParameters) {
    try {
      return requestService.portal()
        .post(String.format("/content/users/%s/createService", username))
        .param("targetType", "workspaceService")
        .param("createParameters", createParameters)
        .send();
    } catch (RequestException e) {
      // AuthenticationError.create returns a value only for codes it treats as authentication
      // failures; other codes fall through to propagate.
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      }
      throw Throwables.propagate(e);
    }
  }

  public static void updateWorkspaceItem(RequestService requestService, String username, String itemId, String title, String text) {
    try {
      requestService.portal()
        .post(String.format("/content/users/%s/items/%s/update", username, itemId))
        .param("id", itemId)
        .param("title", title)
        .param("text", text)
        .send();
    } catch (RequestException e) {
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      }
      throw Throwables.propagate(e);
    }
  }

  public static JsonNode getWorkspaceItem(RequestService requestService, String username, String itemId) {
    try {
      return requestService.portal()
        .get(String.format("/content/users/%s/items/%s", username, itemId))
        .send();
    } catch (RequestException e) {
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      }
      throw Throwables.propagate(e);
    }
  }
}
