/*
 * Static helpers that call the portal through a RequestService: one posts a title and text update
 * to a user's workspace item, and one fetches an item as a WorkspaceItem. Both turn a failed
 * request into an AuthenticationError when its code maps to one, and otherwise into a propagated
 * InsightsException. Item owners are memoized in a process-wide cache built on the fetch.
 */
package com.esri.insights;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.responses.WorkspaceItem;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class PortalServices {
  /**
   * Keyed by item id alone, so an owner change stays hidden for up to ten minutes after the entry
   * was written. The loading call uses whichever RequestService asked first.
   */
  private static final Cache<String, String> ITEM_OWNER_CACHE = CacheBuilder.newBuilder()
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .build();

  private PortalServices() {
    // Throwing here stops even reflective instantiation of this static-only holder.
    throw new IllegalAccessError("static");
  }

  public static void updateWorkspaceItem(RequestService requestService, String username, String itemId, String title, String text) {
    try {
      requestService.portal().post(String.format("/content/users/%s/items/%s/update", username, itemId))
          .param("id", itemId)
          .param("title", title)
          .param("text", text)
          .send();
    } catch (RequestException e) {
      // An error code that maps to an authentication error is thrown as that error, so callers can
      // tell auth failures apart from other failures.
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) throw authenticationError.get();
      throw InsightsException.propagate(e);
    }
  }

  public static WorkspaceItem getWorkspaceItem(RequestService requestService, String itemId) {
    try {
      return requestService.portal().get(String.format("/content/items/%s", itemId))
          .send(JsonUtils.readerFor(WorkspaceItem.class));
    } catch (RequestException e) {
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) throw authenticationError.get();
      throw InsightsException.propagate(e);
    }
  }

  public static String getItemOwner(RequestService requestService, String itemId) throws ExecutionException {
    // Guava loads each id once until it expires. A runtime exception from the loader reaches the
    // caller wrapped in UncheckedExecutionException, and a checked one in ExecutionException.
    return ITEM_OWNER_CACHE.get(itemId, () -> getWorkspaceItem(requestService, itemId).getOwner());
  }
}
