package com.esri.ads.dialect.logging;

import java.util.logging.Level;

/**
 * Log messages in ADS are instances of logging codes, which is an interface
 * that can be specialized in the same way as an enumeration. Additionally, this
 * interface contains methods to determine information about the log messages.
 * <p>
 * From a configuration perspective, the id and severity level of a log code can
 * be modified on a per-service basis, while the log message cannot.
 * <p>
 * In order to reference a log code, they must be defined within a class and then
 * used with the log methods. Log code messages can parametrize strings using the
 * same rules as {@link String#format(String, Object...)}.
 * <p>
 * There are 4 different entries for each log code: {@link #value()},
 * {@link #message()}, {@link #debugMessage()} and {@link #level()}
 *
 */
public interface ILogCode {

    /**
     * Each log code is associated with a unique integer (possibly defined
     * within a range) in order to easily identify the instance of
     * information/exception.
     *
     * @return the log code as a number
     */
    int value();

    /**
     * Full message for a log code instance. Should contain the maximum
     * possible information.
     * <p>
     * <b>WARNING:</b> Must not contain any parameters. For passing along
     * additional details to the logger, use the {@code details} parameter.
     *
     * @return the full message associated with the instance
     */
    String message();

    /**
     * Short message for debugging. Feel free to be lazy and not write
     * full sentences.
     *
     * @return short message for the instance (for quick debugging)
     */
    String debugMessage();

    /**
     * Level of the instance. Defaults to {@link Level#SEVERE}.
     *
     * @return level of the instance
     */
    default Level level() {
        // Codes that do not override level() log as SEVERE, so codes meant to be informational
        // must override it.
        return Level.SEVERE;
    }

    /**
     * If provided, the details would be appended to the parent log message.
     * Used for logging dynamic content.
     *
     * @param details parameters to fill the logging message with
     */
    default void setDetails(String... details) {};

}
