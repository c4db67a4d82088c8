package com.esri.ads.dialect.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static factory class for loggers used by ADS methods. By default, an
 * {@code ILogger} is not set, and a default logger based on
 * {@code java.util.logging} is used.
 *
 * The service should call the {@code setLogger} method with its own custom
 * {@code ILogger} instance.
 *
 * @deprecated Use {@link ADSLoggerFactory} instead
 */
@Deprecated
public class LoggerFactory {

    private static ILogger logger;

    public static ILogger getLogger() {
        // On first use this falls back to a java.util.logging logger and logs the warning through
        // it.
        if (logger == null) {
            logger = new LoggerFactory().new DefaultLogger();
            logger.log(Level.WARNING, "No specific ADS logger is found. Using Default.");
        }
        return logger;
    }

    public static void setLogger(ILogger logger) {
        // Runs while no logger, or only the default that getLogger installed, is set. If an
        // earlier logger was set, ADSLoggerFactory is left unchanged.
        if (LoggerFactory.logger == null || LoggerFactory.logger instanceof DefaultLogger) {
            ADSLoggerFactory.init(new TenFiveOneLoggerFactory(logger));
        }
        LoggerFactory.logger = logger;
    }
    /**
     * Prefixed to every default log line in place of the code's own value().
     */
    private static final int DEFAULT_CODE = 112008;

    private class DefaultLogger implements ILogger {

        private Logger defaultLogger;

        DefaultLogger() {
            defaultLogger = Logger.getLogger("com.esri.ads.dialect.Logger");
        }

        @Override
        public void log(ILogCode logCode, String... details) {
            StringBuilder message = new StringBuilder(DEFAULT_CODE + ":" + logCode.message());
            if (details != null) {
                for (String detail : details) {
                    message.append(' ').append(detail);
                }
            }
            defaultLogger.log(logCode.level(), message.toString());
        }

        @Override
        public void log(Throwable t) {
            defaultLogger.log(Level.SEVERE, t.getMessage(), t);
        }

        @Override
        public boolean isLoggable(Level level) {
            // Always true, so level filtering is left to the underlying Logger.
            return true;
        }

    }

}
