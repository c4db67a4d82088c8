package com.esri.ads.dialect.logging;

import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This class is used by services to create loggers.
 */
public class ADSLoggerFactory {

    /**
     * Static-only holder, so it is never instantiated.
     */
    private ADSLoggerFactory() {
    }

    /**
     * This factory is used until init replaces it.
     */
    private static ILoggerFactory theFactory = new DefaultLoggerFactory();
    private static ConcurrentHashMap<String, ADSLogger> loggers = new ConcurrentHashMap<>();

    /**
     * Initialize the logger factory (singleton). Should normally be called
     * by the service init method.
     *
     * There is generally no limit to how many times this method can be
     * called, although it is not recommended.
     *
     * @param factory logger factory for the entire service
     */
    public static synchronized void init(ILoggerFactory factory) {
        // Loggers already cached keep the factory that created them. Only names not yet requested
        // use the new factory.
        theFactory = factory;
    }

    public static ADSLogger getLogger(String name) {
        // One logger per name. computeIfAbsent builds each logger at most once, even under
        // concurrent calls.
        return loggers.computeIfAbsent(name, s -> theFactory.getLogger(s));
    }

    public static ADSLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * @deprecated Use {@link ADSLoggerFactory#init(ILoggerFactory)} instead.
     */
    @Deprecated
    public static void setLogger(ILogger logger) {
        // do nothing...
    }

}
