/*
 * Decides whether a user may use a portal item when database connection sharing is enforced. The
 * item is requested from the portal as that user, and a successful request counts as access.
 * Successes are cached for ten minutes per item and user name. Failures are not cached, and a
 * failure whose status code matches an authentication error is rethrown as that error.
 */
package com.esri.insights.enterprise;

import com.esri.insights.Utils;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.http.RequestException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class RCSAuthorizationService {
    /**
     * Only the value true is ever stored, because the loader throws on failure; each entry expires
     * ten minutes after it is written, after which the portal is asked again.
     */
    private static final Cache<String, Boolean> RCS_ACCESS = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    private final RequestServiceEnterprise requestService;

    public RCSAuthorizationService(RequestServiceEnterprise requestService) {
        this.requestService = requestService;
    }

    public void checkAccess(RequestContext.User user, String itemId) {
        // When the setting is off, every caller is allowed without a portal request.
        if (!SettingsProvider.getBoolean(SettingsProvider.Setting.ENFORCE_DATABASE_CONNECTION_SHARING_PERMISSION)) {
            return;
        }

        String cacheKey = getCacheKey(user, itemId);
        try {
            RCS_ACCESS.get(cacheKey, () -> {
                try {
                    // The response body is ignored; any answer without a RequestException counts
                    // as access to the item.
                    requestService.portal().get(String.format("/content/items/%s", itemId)).send();
                    return true;
                } catch (RequestException e) {
                    throw InsightsException.propagate(e);
                }
            });
        } catch (Exception e) {
            // When no RequestException is found in e, the failure is propagated unchanged instead
            // of being turned into an authentication error.
            Optional<RequestException> requestException = Utils.findCause(e, RequestException.class);
            if (!requestException.isPresent()) {
                throw InsightsException.propagate(e);
            }
            handleRequestException(requestException.get());
        }
    }

    /**
     * For a named user, item "abc" and name "u1" give the key "abc_u1"; for any other user type,
     * the key is just "abc", so those users share one cache entry per item.
     */
    private static String getCacheKey(RequestContext.User user, String itemId) {
        String key = itemId;
        if (user instanceof RequestContext.NamedUser) {
            key = key + "_" + ((RequestContext.NamedUser) user).getName();
        }
        return key;
    }

    private static void handleRequestException(RequestException e) {
        // When the status code matches an authentication error, that error is thrown; otherwise
        // the request failure is propagated.
        Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError.create(e.getCode());
        if (authenticationError.isPresent()) {
            throw authenticationError.get();
        }
        throw InsightsException.propagate(e);
    }
}
