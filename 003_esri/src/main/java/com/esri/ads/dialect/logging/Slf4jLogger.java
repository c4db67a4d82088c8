/*
 * Adapts slf4j to the ADS logger interface. Calls with a plain message or format go straight to
 * the named slf4j logger, which does its own placeholder substitution and level check. Calls with
 * a log code are first turned into one string by the two text helpers. Any format arguments are
 * substituted with slf4j's MessageFormatter, the result becomes a single detail, and the code's
 * value and message are put in front. All five levels follow this pattern, each through its own
 * slf4j method.
 */
package com.esri.ads.dialect.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * ADS logger that writes through slf4j. A coded message is written as "code:message", followed by
 * its details.
 */
public class Slf4jLogger implements ADSLogger {

    /**
     * Obtained once from LoggerFactory by the name given to the constructor; every method of this
     * class writes through it.
     */
    private final Logger logger;

    public Slf4jLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    /**
     * Builds the code's value, a colon, the code's message, then each detail after one space. With
     * value V, message "Bad input" and details "a" and "b" the result is "V:Bad input a b". With
     * no details it is just "V:Bad input".
     */
    private static String text(ADSLogCode logCode, String... details) {
        StringBuilder sb = new StringBuilder().append(logCode.value()).append(':').append(logCode.message());
        // An explicitly passed null array gives the same result as no details; a null element
        // inside the array is appended as the text "null".
        if (details != null) {
            for (String detail : details) {
                sb.append(' ').append(detail);
            }
        }
        return sb.toString();
    }

    /**
     * Substitutes the arguments into the "{}" placeholders first. Format "id={}" with argument 7
     * becomes the single detail "id=7", so the line reads "V:Bad input id=7".
     */
    private static String text(ADSLogCode logCode, String format, Object... arguments) {
        // A single String argument binds to the String... variant, so the formatted text is
        // treated as one detail.
        return text(logCode, MessageFormatter.arrayFormat(format, arguments).getMessage());
    }

    @Override
    public boolean isTraceEnabled() {
        // Reports the slf4j logger's own setting, which is also what the guarded coded trace
        // methods below test.
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        // Plain calls are passed through unchanged, so slf4j handles placeholders and the level
        // check.
        logger.trace(msg);
    }

    @Override
    public void trace(String format, Object arg1) {
        logger.trace(format, arg1);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        logger.trace(format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        // The array is handed on as is; slf4j substitutes its elements in order and leaves
        // placeholders without a matching element as written.
        logger.trace(format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        logger.trace(msg, t);
    }

    @Override
    public void trace(ADSLogCode logCode, String... details) {
        // The level is checked before the text is built, so no formatting or string building
        // happens when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace(text(logCode, details));
        }
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object arg1) {
        if (logger.isTraceEnabled()) {
            // The one argument goes through the varargs helper as a one-element array, so it is
            // substituted just as in the general form.
            logger.trace(text(logCode, format, arg1));
        }
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        if (logger.isTraceEnabled()) {
            logger.trace(text(logCode, format, arg1, arg2));
        }
    }

    @Override
    public void trace(ADSLogCode logCode, String format, Object... arguments) {
        if (logger.isTraceEnabled()) {
            logger.trace(text(logCode, format, arguments));
        }
    }

    @Override
    public void trace(ADSLogCode logCode, Throwable t) {
        // No check is made here: the code text is built on every call, and slf4j then decides
        // whether the line and the stack trace are written.
        logger.trace(text(logCode), t);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String format, Object arg1) {
        logger.debug(format, arg1);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        logger.debug(format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        // The throwable is passed as slf4j's exception argument, so its stack trace is written
        // with the message.
        logger.debug(msg, t);
    }

    @Override
    public void debug(ADSLogCode logCode, String... details) {
        if (logger.isDebugEnabled()) {
            logger.debug(text(logCode, details));
        }
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object arg1) {
        if (logger.isDebugEnabled()) {
            logger.debug(text(logCode, format, arg1));
        }
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        if (logger.isDebugEnabled()) {
            logger.debug(text(logCode, format, arg1, arg2));
        }
    }

    @Override
    public void debug(ADSLogCode logCode, String format, Object... arguments) {
        if (logger.isDebugEnabled()) {
            logger.debug(text(logCode, format, arguments));
        }
    }

    @Override
    public void debug(ADSLogCode logCode, Throwable t) {
        // As at trace level, the code text is built before slf4j checks whether debug is enabled.
        logger.debug(text(logCode), t);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(String format, Object arg1) {
        logger.info(format, arg1);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        logger.info(format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public void info(ADSLogCode logCode, String... details) {
        if (logger.isInfoEnabled()) {
            logger.info(text(logCode, details));
        }
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object arg1) {
        if (logger.isInfoEnabled()) {
            logger.info(text(logCode, format, arg1));
        }
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        if (logger.isInfoEnabled()) {
            logger.info(text(logCode, format, arg1, arg2));
        }
    }

    @Override
    public void info(ADSLogCode logCode, String format, Object... arguments) {
        if (logger.isInfoEnabled()) {
            logger.info(text(logCode, format, arguments));
        }
    }

    @Override
    public void info(ADSLogCode logCode, Throwable t) {
        logger.info(text(logCode), t);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String format, Object arg1) {
        logger.warn(format, arg1);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logger.warn(format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public void warn(ADSLogCode logCode, String... details) {
        if (logger.isWarnEnabled()) {
            logger.warn(text(logCode, details));
        }
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object arg1) {
        if (logger.isWarnEnabled()) {
            logger.warn(text(logCode, format, arg1));
        }
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        if (logger.isWarnEnabled()) {
            logger.warn(text(logCode, format, arg1, arg2));
        }
    }

    @Override
    public void warn(ADSLogCode logCode, String format, Object... arguments) {
        if (logger.isWarnEnabled()) {
            logger.warn(text(logCode, format, arguments));
        }
    }

    @Override
    public void warn(ADSLogCode logCode, Throwable t) {
        logger.warn(text(logCode), t);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String format, Object arg1) {
        logger.error(format, arg1);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        logger.error(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    @Override
    public void error(ADSLogCode logCode, String... details) {
        if (logger.isErrorEnabled()) {
            // The code text is built only after the error check succeeds.
            logger.error(text(logCode, details));
        }
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object arg1) {
        if (logger.isErrorEnabled()) {
            logger.error(text(logCode, format, arg1));
        }
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object arg1, Object arg2) {
        if (logger.isErrorEnabled()) {
            logger.error(text(logCode, format, arg1, arg2));
        }
    }

    @Override
    public void error(ADSLogCode logCode, String format, Object... arguments) {
        if (logger.isErrorEnabled()) {
            logger.error(text(logCode, format, arguments));
        }
    }

    @Override
    public void error(ADSLogCode logCode, Throwable t) {
        logger.error(text(logCode), t);
    }

}
