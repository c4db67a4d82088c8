package com.esri.insights.caching;

/**
 * T is the key type, bounded by CacheKey. P is the stored value type, which a CacheLoader passed
 * to get must produce.
 */
public interface Cache<T extends CacheKey, P> {

  /**
   * Get the cache value or load it into cache
   *
   * @param cacheKey    The cache key
   * @param cacheLoader The loading method
   * @return Cache value
   */
  P get(T cacheKey, CacheLoader<P> cacheLoader);

  /**
   * Purge the cache for the given key
   *
   * @param cacheKey Cache key to purge
   */
  void invalidate(T cacheKey);

  /**
   * Supply a cache value on failed get
   *
   * @param <S> Cache value type
   */
  @FunctionalInterface
  interface CacheLoader<S> {

    /**
     * Supply the cache value
     *
     * @return Cache value
     */
    S get();
  }
}
