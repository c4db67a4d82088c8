/*
 * Declares five log levels, trace to error, and gives each level the same set of calls. Each level
 * has an enabled check, plain messages with slf4j-style {} placeholders and an optional Throwable,
 * and the same shapes headed by an ADSLogCode. Implementations decide how a code and its details
 * or format become the written message.
 */
package com.esri.ads.dialect.logging;

/**
 * Logger used throughout ADS, with slf4j-style "{}" formatting and coded messages.
 */
public interface ADSLogger {

    /**
     * Lets a caller skip building costly arguments when trace output is off.
     */
    boolean isTraceEnabled();

    void trace(String msg);

    void trace(String format, Object arg1);

    /**
     * Fixed one- and two-argument forms let a call avoid the array that a varargs call creates.
     */
    void trace(String format, Object arg1, Object arg2);

    /**
     * Three or more arguments go through this array form.
     */
    void trace(String format, Object... arguments);

    void trace(String msg, Throwable t);

    /**
     * A coded message takes its details as free strings rather than as a format.
     */
    void trace(ADSLogCode logCode, String... details);

    void trace(ADSLogCode logCode, String format, Object arg1);

    void trace(ADSLogCode logCode, String format, Object arg1, Object arg2);

    void trace(ADSLogCode logCode, String format, Object... arguments);

    /**
     * Pairs a code with an exception instead of a message.
     */
    void trace(ADSLogCode logCode, Throwable t);

    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String format, Object arg1);

    void debug(String format, Object arg1, Object arg2);

    void debug(String format, Object... arguments);

    void debug(String msg, Throwable t);

    void debug(ADSLogCode logCode, String... details);

    void debug(ADSLogCode logCode, String format, Object arg1);

    void debug(ADSLogCode logCode, String format, Object arg1, Object arg2);

    void debug(ADSLogCode logCode, String format, Object... arguments);

    void debug(ADSLogCode logCode, Throwable t);

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object arg1);

    void info(String format, Object arg1, Object arg2);

    void info(String format, Object... arguments);

    void info(String msg, Throwable t);

    void info(ADSLogCode logCode, String... details);

    void info(ADSLogCode logCode, String format, Object arg1);

    void info(ADSLogCode logCode, String format, Object arg1, Object arg2);

    void info(ADSLogCode logCode, String format, Object... arguments);

    void info(ADSLogCode logCode, Throwable t);

    boolean isWarnEnabled();

    void warn(String msg);

    void warn(String format, Object arg1);

    void warn(String format, Object arg1, Object arg2);

    void warn(String format, Object... arguments);

    void warn(String msg, Throwable t);

    void warn(ADSLogCode logCode, String... details);

    void warn(ADSLogCode logCode, String format, Object arg1);

    void warn(ADSLogCode logCode, String format, Object arg1, Object arg2);

    void warn(ADSLogCode logCode, String format, Object... arguments);

    void warn(ADSLogCode logCode, Throwable t);

    boolean isErrorEnabled();

    void error(String msg);

    void error(String format, Object arg1);

    void error(String format, Object arg1, Object arg2);

    void error(String format, Object... arguments);

    void error(String msg, Throwable t);

    void error(ADSLogCode logCode, String... details);

    void error(ADSLogCode logCode, String format, Object arg1);

    void error(ADSLogCode logCode, String format, Object arg1, Object arg2);

    void error(ADSLogCode logCode, String format, Object... arguments);

    void error(ADSLogCode logCode, Throwable t);
}
