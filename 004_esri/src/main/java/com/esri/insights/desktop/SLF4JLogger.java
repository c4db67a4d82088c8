package com.esri.insights.desktop;

import com.esri.insights.api.AbstractLogger;
import com.esri.insights.api.LogLevel;

/**
 * Writes the project's log messages to an SLF4J logger (logback in the desktop server). The
 * messages arrive already formatted, so they are handed on as plain text.
 */
public class SLF4JLogger extends AbstractLogger {

    private final org.slf4j.Logger logger;

    public SLF4JLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    protected void writeLog(LogLevel level, String msg, Throwable throwable) {
        switch (level) {
            case ERROR:
                logger.error(msg, throwable);
                break;
            case WARN:
                logger.warn(msg, throwable);
                break;
            case INFO:
                logger.info(msg, throwable);
                break;
            case DEBUG:
                logger.debug(msg, throwable);
                break;
            case TRACE:
                logger.trace(msg, throwable);
                break;
        }
    }

    @Override
    protected void writeLog(LogLevel level, String msg) {
        switch (level) {
            case ERROR:
                logger.error(msg);
                break;
            case WARN:
                logger.warn(msg);
                break;
            case INFO:
                logger.info(msg);
                break;
            case DEBUG:
                logger.debug(msg);
                break;
            case TRACE:
                logger.trace(msg);
                break;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }
}
