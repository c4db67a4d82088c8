/*
 * Declares the logging facade used across Insights. Each of the five levels accepts either a
 * LogCode with message arguments or a plain string, optionally with a Throwable or format
 * arguments, and isTraceEnabled lets callers skip building costly trace output.
 */
package com.esri.insights.log;

public interface Logger {

    void trace(LogCode msg, Object... args);

    void trace(String msg);

    void trace(String msg, Throwable throwable);

    void trace(String msg, Object... args);

    void debug(LogCode msg, Object... args);

    void debug(String msg);

    void debug(String msg, Throwable throwable);

    void debug(String msg, Object... args);

    void info(LogCode msg, Object... args);

    void info(String msg);

    void info(String msg, Throwable throwable);

    void info(String msg, Object... args);

    void warn(LogCode msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable throwable);

    void warn(String msg, Object... args);

    void error(LogCode msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable throwable);

    void error(String msg, Object... args);

    boolean isTraceEnabled();

}
