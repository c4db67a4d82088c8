/*
 * Resolves the caller of an HTTP request to a RequestContext user. The token comes from a Bearer
 * header or the "token" parameter and is paired with the referer header. A blank token means
 * anonymous. Otherwise the portal's /portals/self response, fetched through a RequestService that
 * the subclass creates, supplies the username and role. That lookup is cached per token for ten
 * minutes. Users whose role is org_admin or account_admin become Admin, and everyone else becomes
 * NamedUser. Subclasses must implement createRequestService and may override extractToken.
 */
package com.esri.insights;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class PortalUserProvider {
  /**
   * Static, so the cache is shared by every instance and subclass. Hits depend on the equality of
   * Token, which is built from token plus referer. A role change is seen only once the entry
   * expires.
   */
  private static final Cache<RequestContext.Token, CachedUser> TOKEN_USER_CACHE = CacheBuilder.newBuilder()
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .build();

  public RequestContext.User getUser(HttpServletRequest request) {
    String token = extractToken(request);
    String referer = request.getHeader("referer");
    return getUser(token, referer);
  }

  private RequestContext.User getUser(@Nullable String token, @Nullable String referer) {
    // Null, empty or whitespace-only tokens skip the portal call entirely.
    if (StringUtils.isBlank(token)) {
      return RequestContext.Anonymous.INSTANCE;
    }

    final RequestContext.Token t = new RequestContext.Token(token, referer);
    try {
      final CachedUser user = TOKEN_USER_CACHE.get(t, () -> {
            final RequestService requestService = createRequestService(t);
            final JsonNode self = requestService.portal().get("/portals/self").send();
            // asText(null) gives null when the path is missing, so a response without a username
            // fails here. Because the loader throws, nothing is cached and the next request tries
            // again.
            final String name = self.at("/user/username").asText(null);
            if (StringUtils.isEmpty(name)) {
              throw new IllegalStateException("Name from /self is empty");
            }

            // A missing role node reads as an empty string and yields a non-admin user.
            String userRole = self.at("/user/role").asText();
            return new CachedUser(
                name, "org_admin".equalsIgnoreCase(userRole) || "account_admin".equalsIgnoreCase(userRole));
      });

      // The cached entry holds only name and admin flag, so a fresh context carrying this
      // request's token is built on each call, even on a cache hit.
      if (user.isAdmin) {
        return new RequestContext.Admin(user.name, t);
      } else {
        return new RequestContext.NamedUser(user.name, t);
      }
    } catch (Exception e) {
      // The cache wraps loader failures, so the portal's RequestException sits in the cause. If
      // its code maps to no authentication error, the original exception is propagated.
      if (e.getCause() instanceof RequestException) {
      final RequestException requestException = (RequestException)e.getCause();
        throw RequestException.AuthenticationError.create(requestException.getCode())
            .orElseThrow(() -> InsightsException.propagate(e));
      }
      // Reached by other loader failures too, such as the IllegalStateException for an empty name,
      // which the cache passes up as the cause.
      throw InsightsException.propagate(e);
    }
  }

  private static class CachedUser {
    private final String name;
    private final boolean isAdmin;

    private CachedUser(String name, boolean isAdmin) {
      this.name = name;
      this.isAdmin = isAdmin;
    }
  }

  protected String extractToken(HttpServletRequest request) {
    final String authHeader = request.getHeader("X-Esri-Authorization");
    // Example: a header of "Bearer abc" yields "abc". A header such as "Basic x", or no header,
    // falls back to the token request parameter. The prefix match is case-sensitive.
    return authHeader != null && authHeader.startsWith("Bearer ") ?
        authHeader.substring("Bearer ".length()) : request.getParameter("token");
  }

  protected abstract RequestService createRequestService(RequestContext.Token token);
}
