// Stand-in for the application-server host's LoggerFactory, written for this project: hands out
// slf4j-backed loggers by name. The host's log, configuration and statistics folders are not used:
// where entries go is slf4j's configuration.
package com.esri.arcgis.discovery.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name, String logDir, String etcDir, String statsDir) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
