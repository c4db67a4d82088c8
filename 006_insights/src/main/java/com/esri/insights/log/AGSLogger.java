/*
 * Adapts the Logger interface onto one shared platform logger. Every public method goes through
 * one of the two private log overloads, which wrap the text or code in a LogCodeImpl tagged with
 * this instance's name and pass it to LOG. Levels map as follows: trace and debug go to DEBUG,
 * info to INFO, warn to WARNING and error to SEVERE, so trace output has the same level as debug
 * output. The Throwable overloads pass the throwable as the only format argument, and LogCodeImpl
 * appends its stack trace to the text.
 */
package com.esri.insights.log;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

class AGSLogger implements Logger {
    /**
     * Created once when the class loads and shared by every AGSLogger, so all names write to the
     * same "Rest" log set up with the default log home, etc and stats directories.
     */
    private static final com.esri.arcgis.discovery.logging.Logger LOG =
            LoggerFactory.getLogger("Rest", PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Carried into every record as the LogCodeImpl name; the level check in isTraceEnabled does
     * not depend on it.
     */
    private final String name;

    public AGSLogger(String name) {
        this.name = name;
    }

    /**
     * Code-based records take both their code number and their text from the LogCode, while the
     * format-based overload below always produces the UNKNOWN code.
     */
    private void log(Level level, LogCode code, Object[] args) {
        LOG.log(level, new LogCodeImpl(name, code, args), new String[0]);
    }
    private void log(Level level, String msg, Object... args) {
        LOG.log(level, new LogCodeImpl(name, msg, args), new String[0]);
    }

    public void trace(LogCode code, Object... args) {
        log(Level.DEBUG, code, args);
    }

    public void trace(String msg) {
        log(Level.DEBUG, msg);
    }

    public void trace(String msg, Throwable throwable) {
        log(Level.DEBUG, msg, throwable);
    }

    public void trace(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    @Override
    public void debug(LogCode code, Object... args) {
        log(Level.DEBUG, code, args);
    }

    public void debug(String msg) {
        log(Level.DEBUG, msg);
    }

    public void debug(String msg, Throwable throwable) {
        log(Level.DEBUG, msg, throwable);
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(LogCode code, Object... args) {
        log(Level.INFO, code, args);
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }

    public void info(String msg, Throwable throwable) {
        log(Level.INFO, msg, throwable);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    @Override
    public void warn(LogCode code, Object... args) {
        log(Level.WARNING, code, args);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable throwable) {
        log(Level.WARNING, msg, throwable);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    @Override
    public void error(LogCode code, Object... args) {
        log(Level.SEVERE, code, args);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        log(Level.SEVERE, msg, throwable);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    /**
     * Checks DEBUG because trace logs at DEBUG; since LOG is shared, the answer is the same for
     * every logger name.
     */
    public boolean isTraceEnabled() {
        return LOG.isLoggable(Level.DEBUG);
    }
}
