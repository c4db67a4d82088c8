/*
 * Sets up logging once, when the enum is first loaded. It first adds an optional rolling log file
 * for the com.esri.insights logger. It then installs a factory that wraps each slf4j logger in
 * AGSLogger for the Insights logger API.
 */
package com.esri.insights.enterprise;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.LoggerFactory;

public enum Logging {

    INSTANCE;

    Logging() {
        try {
            String level = System.getenv("INSIGHTS_LOG");
            // The file appender is added only when INSIGHTS_LOG is set and non-empty. Its value is
            // parsed with Level.toLevel, which falls back to DEBUG for an unknown name. Additivity
            // is turned off, so these events are not also passed to parent loggers' appenders.
            if (!StringUtils.isEmpty(level)) {
                PatternLayout layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n");
                String logFile = System.getProperty("java.io.tmpdir") + "/insights.log";
                RollingFileAppender fileAppender = new RollingFileAppender(layout, logFile);
                Logger rootLogger = Logger.getLogger("com.esri.insights");
                rootLogger.addAppender(fileAppender);
                rootLogger.setLevel(Level.toLevel(level));
                rootLogger.setAdditivity(false);
            }
        } catch (IOException e) {
            // ignore
        }

        // This step runs even if the file appender could not be created, because the IOException
        // above is swallowed.
        com.esri.insights.api.LoggerFactory.INSTANCE.init(clazz -> new AGSLogger(LoggerFactory.getLogger(clazz)));
        com.esri.insights.api.LoggerFactory.getLogger(Logging.class).info("Logging initialized");
    }

    public static void initialize() {
        // Calling this loads the enum, which runs the constructor above
    }
}
