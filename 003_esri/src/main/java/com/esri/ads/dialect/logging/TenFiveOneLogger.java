/*
 * Adapts the ADS logger interface to the older ILogger, which works with java.util.logging levels:
 * trace maps to FINEST, debug to FINE, info to INFO, warn to WARNING and error to SEVERE. Every
 * call to ILogger is behind an isLoggable check for the mapped level. Plain messages are formatted
 * here with slf4j's MessageFormatter and passed on as finished text. A message with a throwable
 * becomes two ILogger calls: the text, then the throwable. Coded messages are passed to ILogger
 * with their code, and any formatted text travels as the one detail.
 */
package com.esri.ads.dialect.logging;

import java.util.logging.Level;

import org.slf4j.helpers.MessageFormatter;

/**
 * ADS logger that hands everything to a legacy {@link ILogger}. Plain messages are formatted and
 * logged at the matching java.util.logging level; coded messages keep their code.
 */
@Deprecated
public class TenFiveOneLogger implements ADSLogger {

    /**
     * The only state; every method reads the level setting from it and writes to it.
     */
    private final ILogger iLogger;

    /**
     * The legacy logger has no names, so every named logger shares it.
     */
    public TenFiveOneLogger(String name, ILogger iLogger) {
        this.iLogger = iLogger;
    }

    /**
     * Formats the message only after the level check passes. Format "{} rows" with argument 3
     * gives "3 rows"; with no arguments the text is logged as written, braces included.
     */
    private void log(Level level, String format, Object... arguments) {
        if (iLogger.isLoggable(level)) {
            iLogger.log(level, MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    /**
     * Logs the message and the throwable as two separate ILogger entries. The level decides
     * whether both run, but it is passed on only with the message.
     */
    private void log(Level level, String msg, Throwable t) {
        if (iLogger.isLoggable(level)) {
            iLogger.log(level, msg);
            iLogger.log(t);
        }
    }

    /**
     * The level only gates the call. ILogger.log(logCode, details) receives no level, so the level
     * it records is left to ILogger.
     */
    private void log(Level level, ADSLogCode logCode, String... details) {
        if (iLogger.isLoggable(level)) {
            iLogger.log(logCode, details);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        // Gives the same answer the FINEST logging methods check before writing, so callers can
        // test it before preparing costly arguments.
        return iLogger.isLoggable(Level.FINEST);
    }

    @Override
    public void trace(String msg) {
        // The empty array selects the formatting helper, so a bare message also passes through
        // MessageFormatter and comes back unchanged.
        log(Level.FINEST, msg, new Object[0]);
    }

    @Override
    public void trace(String format, Object arg1) {
        // The argument is wrapped in a one-element array, so it is substituted as a single value
        // even if it is itself an array.
        log(Level.FINEST, format, new Object[] {arg1});
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(Level.FINEST, format, new Object[] {arg1, arg2});
    }

    @Override
    public void trace(String format, Object... arguments) {
        log(Level.FINEST, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // Unlike the format variants, this message is not run through the formatter, so any braces
        // in it are logged as written.
        log(Level.FINEST, msg, t);
    }

    @Override
    public void trace(ADSLogCode logCode, String... details) {
        // The details go to ILogger untouched; how code and details are joined is up to ILogger.
        log(Level.FINEST, logCode, details);
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object arg1) {
        // The text is formatted before log checks the level, and the result becomes the only
        // detail passed with the code.
        log(Level.FINEST, logCode, MessageFormatter.format(format, arg1).getMessage());
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        log(Level.FINEST, logCode, MessageFormatter.format(format, arg1, arg2).getMessage());
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object... arguments) {
        log(Level.FINEST, logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public void trace(ADSLogCode logCode, Throwable t) {
        // Handled inline because it needs two calls under one check: first the code with no
        // details, then the throwable.
        if (iLogger.isLoggable(Level.FINEST)) {
            iLogger.log(logCode);
            iLogger.log(t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        // Debug maps to FINE, one step above FINEST in java.util.logging.
        return iLogger.isLoggable(Level.FINE);
    }

    @Override
    public void debug(String msg) {
        log(Level.FINE, msg, new Object[0]);
    }

    @Override
    public void debug(String format, Object arg1) {
        log(Level.FINE, format, new Object[] {arg1});
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(Level.FINE, format, new Object[] {arg1, arg2});
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(Level.FINE, format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(Level.FINE, msg, t);
    }

    @Override
    public void debug(ADSLogCode logCode, String... details) {
        log(Level.FINE, logCode, details);
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object arg1) {
        log(Level.FINE, logCode, MessageFormatter.format(format, arg1).getMessage());
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        log(Level.FINE, logCode, MessageFormatter.format(format, arg1, arg2).getMessage());
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object... arguments) {
        // Arguments are substituted in order; placeholders beyond the last argument are left in
        // the text as written.
        log(Level.FINE, logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public void debug(ADSLogCode logCode, Throwable t) {
        if (iLogger.isLoggable(Level.FINE)) {
            iLogger.log(logCode);
            iLogger.log(t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return iLogger.isLoggable(Level.INFO);
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, msg, new Object[0]);
    }

    @Override
    public void info(String format, Object arg1) {
        log(Level.INFO, format, new Object[] {arg1});
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, format, new Object[] {arg1, arg2});
    }

    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    @Override
    public void info(ADSLogCode logCode, String... details) {
        log(Level.INFO, logCode, details);
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object arg1) {
        log(Level.INFO, logCode, MessageFormatter.format(format, arg1).getMessage());
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        log(Level.INFO, logCode, MessageFormatter.format(format, arg1, arg2).getMessage());
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object... arguments) {
        log(Level.INFO, logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public void info(ADSLogCode logCode, Throwable t) {
        if (iLogger.isLoggable(Level.INFO)) {
            iLogger.log(logCode);
            iLogger.log(t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return iLogger.isLoggable(Level.WARNING);
    }

    @Override
    public void warn(String msg) {
        log(Level.WARNING, msg, new Object[0]);
    }

    @Override
    public void warn(String format, Object arg1) {
        log(Level.WARNING, format, new Object[] {arg1});
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARNING, format, new Object[] {arg1, arg2});
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARNING, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    @Override
    public void warn(ADSLogCode logCode, String... details) {
        log(Level.WARNING, logCode, details);
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object arg1) {
        log(Level.WARNING, logCode, MessageFormatter.format(format, arg1).getMessage());
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        log(Level.WARNING, logCode, MessageFormatter.format(format, arg1, arg2).getMessage());
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object... arguments) {
        log(Level.WARNING, logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public void warn(ADSLogCode logCode, Throwable t) {
        if (iLogger.isLoggable(Level.WARNING)) {
            iLogger.log(logCode);
            iLogger.log(t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        // Error maps to SEVERE, the highest of the standard java.util.logging levels.
        return iLogger.isLoggable(Level.SEVERE);
    }

    @Override
    public void error(String msg) {
        log(Level.SEVERE, msg, new Object[0]);
    }

    @Override
    public void error(String format, Object arg1) {
        log(Level.SEVERE, format, new Object[] {arg1});
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(Level.SEVERE, format, new Object[] {arg1, arg2});
    }

    @Override
    public void error(String format, Object... arguments) {
        log(Level.SEVERE, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        // A SEVERE message with a throwable still yields two entries, and the throwable entry is
        // written only when the message entry is.
        log(Level.SEVERE, msg, t);
    }

    @Override
    public void error(ADSLogCode logCode, String... details) {
        log(Level.SEVERE, logCode, details);
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object arg1) {
        log(Level.SEVERE, logCode, MessageFormatter.format(format, arg1).getMessage());
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        log(Level.SEVERE, logCode, MessageFormatter.format(format, arg1, arg2).getMessage());
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object... arguments) {
        log(Level.SEVERE, logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public void error(ADSLogCode logCode, Throwable t) {
        if (iLogger.isLoggable(Level.SEVERE)) {
            iLogger.log(logCode);
            iLogger.log(t);
        }
    }

}
