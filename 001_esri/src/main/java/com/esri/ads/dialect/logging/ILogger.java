package com.esri.ads.dialect.logging;

import java.util.logging.Level;

/**
 * Wrapper for a {@link java.util.logging.Logger}. Allows log functions to be
 * decoupled from the specific logging library used.
 *
 */
@Deprecated
public interface ILogger {

    /**
     * Logs a non-parameterized (raw) message.
     */
    default void log(Level level, String message){
        // Wraps the raw message in a one-off code whose value is always 0, so these entries carry
        // no real code number.
        ILogCode logCode = new ILogCode() {
            @Override
            public int value() {
                return 0;
            }

            @Override
            public Level level() {
                return level;
            }

            @Override
            public String message() {
                return message;
            }

            @Override
            public String debugMessage() {
                return message;
            }
        };
        // Delegates to the code-based overload with no details, so implementers only need to
        // handle that overload.
        log(logCode);
    }

    /**
     * Logs an instance of a {@link ILogCode code log}. If specified,
     * additional information will be appended to the end of the log message.
     *
     * @param logCode the code instance to log
     * @param details additional details to be appended (one per parameter)
     * @see ILogCode#setDetails(String...)
     */
    void log(ILogCode logCode, String... details);

    /**
     * Logs an exception.
     */
    void log(Throwable t);

    /**
     * Checks if the logger is enabled for a given level.
     */
    boolean isLoggable(Level level);

}
