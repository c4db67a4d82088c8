package com.esri.ads.dialect.logging;

/**
 * Each log point (instance of {@link ADSLogger}) in ADS is identified by its
 * ADSLogCode, which is an interface that can be specialized in the same way as
 * an enumeration. Additionally, this interface contains methods to determine
 * information about the log messages.
 * <p>
 * From a configuration perspective, the id and severity level of a log code can
 * be modified on a per-service basis, while the log message cannot.
 * <p>
 * In order to reference a log point, log codes must be defined within a class
 * and then used with the log methods. Log code messages can parametrize strings
 * using the same rules as {@link String#format(String, Object...)}.
 * <p>
 * There are 4 different entries for each log code: {@link #value()},
 * {@link #message()}, {@link #debugMessage()} and {@link #level()}
 *
 */
public interface ADSLogCode extends ILogCode {

    /**
     * Defines if this code logs applies to a service
     */
    public enum ServiceLogability {
        /**
         * Scope of service logging for a code. Codes that do not override appliesToService get
         * NONE.
         */
        NONE, RCS_ONLY, FL_ONLY, ALL
    }

    /**
     * Each log code is associated with a unique integer (possibly defined
     * within a range) in order to easily identify the instance of
     * information/exception.
     *
     * @return the log code as a number
     */
    @Override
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
    @Override
    String message();

    /**
     * Short message for debugging. Feel free to be lazy and not write
     * full sentences.
     *
     * @return short message for the instance (for quick debugging)
     */
    @Override
    String debugMessage();

    /**
     * If provided, the details would be appended to the parent log message.
     * Used for logging dynamic content.
     *
     * @param details parameters to fill the logging message with
     */
    @Override
    default void setDetails(String... details) {};

    /**
     * Defines the criteria on whether logging of this code will be
     * enabled for service logging.
     */
    default ServiceLogability appliesToService() {
        // A code stays out of service logging unless it overrides this method.
        return ServiceLogability.NONE;
    };

}
