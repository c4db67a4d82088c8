/*
 * Runs an index-creation step at most once per prefix and index name while a static cache shared
 * by every subclass instance remembers it. On a cache miss the IndexCreator runs, and the key is
 * marked done even when creation threw, because failures are only logged at trace level. Entries
 * expire an hour after writing, or are evicted beyond 10000 keys, after which creation is tried
 * again.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.IndexService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class AbstractIndexService<F extends Field, D extends Dataset<F>>
        implements IndexService<F, D> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractIndexService.class);
    /**
     * The value is always true; only whether a key is present matters.
     */
    private static final Cache<CacheKey, Boolean> INDEX_CREATED_CACHE = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(1, TimeUnit.HOURS).build();

    private final String indexCacheKeyPrefix;

    /**
     * The prefix keeps apart services that use the same index names.
     */
    protected AbstractIndexService(String indexCacheKeyPrefix) {
        this.indexCacheKeyPrefix = indexCacheKeyPrefix;
    }

    public void createIndexCached(final String indexName, IndexCreator index) {
        CacheKey cacheKey = new CacheKey(indexCacheKeyPrefix, indexName);
        try {
            LOG.trace("Creating index if not already created: {}", cacheKey);
            // Guava runs this loader once for a key even when several threads ask at the same
            // time; the others wait for its result.
            INDEX_CREATED_CACHE.get(cacheKey, () -> {
                try {
                    index.create();
                    LOG.trace("Created index: {}", cacheKey);
                } catch (Exception ex) {
                    LOG.trace("Failed to create index", ex);
                }
                return true;
            });
        } catch (ExecutionException e) {
            throw InsightsException.propagate(e);
        }
    }

    @FunctionalInterface
    public interface IndexCreator {

        void create() throws SQLException;
    }

    /**
     * Equal when both prefix and index name are equal; the prefix must be non-null because it is
     * interned.
     */
    private static class CacheKey {
        private final String prefix;
        private final String indexName;

        private CacheKey(String prefix, String indexName) {
            this.prefix = prefix.intern();
            this.indexName = indexName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            return prefix.equals(cacheKey.prefix) && indexName.equals(cacheKey.indexName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(prefix, indexName);
        }

        @Override
        public String toString() {
            return "{" + "prefix='" + prefix + '\'' + ", indexName='" + indexName + '\'' + '}';
        }
    }
}
