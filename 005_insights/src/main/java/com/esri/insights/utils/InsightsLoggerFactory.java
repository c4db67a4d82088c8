package com.esri.insights.utils;

import com.esri.insights.log.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public enum InsightsLoggerFactory {
    INSTANCE;

    /**
     * Caches loggers by class name and
     * returns the cached instance.
     *
     * @param <T> Type must extend com.esri.insights.log.Logger
     */
    public static abstract class ILoggerFactory<T extends Logger>{

        final ConcurrentMap<String, T> loggers = new ConcurrentHashMap<>();

        /**
         * Return an appropriate logger instance by class name.
         *
         * @param clazz class whose name identifies the logger
         * @return T logger
         */
        public T getLogger(Class<?> clazz){
            final String name = clazz.getName();
            T logger = loggers.get(name);
            if (logger == null) {
                logger = create(name);
                T oldLogger = loggers.putIfAbsent(name, logger);
                if (oldLogger != null) {
                    logger = oldLogger;
                }
            }
            return logger;
        }

        /**
         * Implementations should create a new Logger
         * instance by name.
         *
         * @param name logger name
         * @return T logger
         */
        protected abstract T create(String name);

    }


    private ILoggerFactory<? extends Logger> loggerFactory;

    /**
     * InsightsLoggerFactory must be configured programmatically.
     * To configure the InsightsLoggerFactory, you may set it to any implementation
     * of ILoggerFactory. There is no default configuration.
     *
     * @param loggerFactory factory used to create loggers
     */
    public static synchronized void init(ILoggerFactory<? extends Logger> loggerFactory) {
        INSTANCE.loggerFactory = loggerFactory;
    }

    public static Logger getLogger(Class<?> clazz) {
        return INSTANCE.loggerFactory.getLogger(clazz);
    }
}
