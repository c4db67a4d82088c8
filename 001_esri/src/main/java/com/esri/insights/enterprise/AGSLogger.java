package com.esri.insights.enterprise;

import com.esri.insights.desktop.SLF4JLogger;

/**
 * The plug-in's logger: writes the project's log messages to an SLF4J logger, which the host's
 * logging set up by Logging receives, as the desktop server's logger does.
 */
public class AGSLogger extends SLF4JLogger {

    public AGSLogger(org.slf4j.Logger logger) {
        super(logger);
    }
}
