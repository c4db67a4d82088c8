/*
 * Decides whether the current caller may read a portal item by trying to fetch it, and remembers
 * each yes or no answer for ten minutes. The public checkAccess builds a cache key from the
 * portal's current token, referrer, username and item id. Only on a cache miss does the private
 * overload run the fetch. The constructor points both endpoint URLs at the portal's sharing REST
 * root.
 */
package com.esri.insights.client;

import com.esri.insights.AuthenticationError;
import com.esri.insights.utils.InsightsException;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Implements Portal functionality for ArcGIS Servers.
 */
public class AGSPortal extends Portal {

    /**
     * Static, so all instances share it; because entries expire ten minutes after being written, a
     * changed permission can still be answered from the cache for up to that long.
     */
    private static final Cache<ItemAccessible, Boolean> itemAccessCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    private final boolean usesTokenAuthentication;

    /**
     * Plain concatenation, for example "a/portal" becomes "a/portal/sharing/rest".
     */
    private static String constructSharingUrl(String portalUrl) {
        return portalUrl + "/sharing/rest";
    }

    public AGSPortal(String url, String requestToken, String requestReferer, String username, boolean usesTokenAuthentication) {
        super(new ServiceEndPoint(constructSharingUrl(url), constructSharingUrl(url), requestToken, requestReferer, null, true, false, null), username);
        this.usesTokenAuthentication = usesTokenAuthentication;
    }

    @Override
    public void checkAccess(final String itemId) {
        // An absent token or referrer becomes null, which the key's null-safe equals and hashCode
        // accept.
        final String token = getToken().orElse(null);
        final String referrer = getReferrer().orElse(null);
        final ItemAccessible key = new ItemAccessible(token, referrer, getUsername(), itemId);
        try {
            // The loader runs only on a miss; a false result is cached like a true one, but a
            // loader that throws caches nothing, so the next call fetches again.
            final boolean accessible = itemAccessCache.get(key, () -> checkAccess(key));
            // AccessDenied is unchecked and raised inside the try, so it reaches the catch below,
            // whose final propagate rethrows it unchanged.
            if (!accessible) {
                throw new AuthenticationError.AccessDenied();
            }
        } catch (Exception e) {
            // Guava wraps loader failures, so the cause is inspected; if it is an
            // InsightsException, it is rethrown in place of the wrapper.
            Throwables.propagateIfInstanceOf(e.getCause(), InsightsException.class);
            // Any other runtime exception passes through as is, and a checked one is wrapped in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * A successful getItem means accessible. On failure, a named user gets false, which is cached
     * as a denial. An anonymous caller on a token-authenticated portal gets TokenRequired, and any
     * other anonymous failure propagates; neither is cached.
     */
    private boolean checkAccess(final ItemAccessible key) {
        try {
            getItem(key.itemId);
            return true;
        } catch (Exception e) {
            if (key.username != null) {
                return false;
            }
            if (usesTokenAuthentication) {
                throw new AuthenticationError.TokenRequired();
            }
            throw Throwables.propagate(e);
        }
    }

    /**
     * Cache key comparing all four fields by value; itemId must be non-null because equals and
     * hashCode dereference it.
     */
    protected static class ItemAccessible {
        private String token;
        private String referer;
        private String itemId;
        private String username;

        private ItemAccessible(String token, String referer, String username, String itemId) {
            this.token = token;
            this.referer = referer;
            this.username = username;
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            final ItemAccessible that = (ItemAccessible) o;

            if (token != null ? !token.equals(that.token) : that.token != null)
                return false;
            if (referer != null ? !referer.equals(that.referer) : that.referer != null)
                return false;
            if (!itemId.equals(that.itemId))
                return false;
            return username != null ? username.equals(that.username) : that.username == null;

        }

        @Override
        public int hashCode() {
            int result = token != null ? token.hashCode() : 0;
            result = 31 * result + (referer != null ? referer.hashCode() : 0);
            result = 31 * result + itemId.hashCode();
            result = 31 * result + (username != null ? username.hashCode() : 0);
            return result;
        }
    }

}
