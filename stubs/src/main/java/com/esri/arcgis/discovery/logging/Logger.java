// Stand-in for the application-server host's Logger, written for this project: writes through
// slf4j. SEVERE is logged as error, WARNING as warn, INFO as info, FINE and DEBUG as debug, VERBOSE
// as trace; OFF writes nothing.
package com.esri.arcgis.discovery.logging;

public class Logger {

    private final org.slf4j.Logger log;

    Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    /**
     * The entry is the code's number and message, followed by the arguments.
     */
    public void log(Level level, LogCode code, String[] args) {
        if (!isLoggable(level)) {
            return;
        }
        String text = code.value() + ": " + code.message();
        if (args != null && args.length > 0) {
            text += " " + String.join(" ", args);
        }
        switch (level) {
            case SEVERE:
                log.error(text);
                break;
            case WARNING:
                log.warn(text);
                break;
            case INFO:
                log.info(text);
                break;
            case FINE:
            case DEBUG:
                log.debug(text);
                break;
            default:
                log.trace(text);
        }
    }

    public boolean isLoggable(Level level) {
        switch (level) {
            case OFF:
                return false;
            case SEVERE:
                return log.isErrorEnabled();
            case WARNING:
                return log.isWarnEnabled();
            case INFO:
                return log.isInfoEnabled();
            case FINE:
            case DEBUG:
                return log.isDebugEnabled();
            default:
                return log.isTraceEnabled();
        }
    }
}
