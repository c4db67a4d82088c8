/*
 * Enumerates log and error codes, each with a numeric value, a service scope, a flag for prefixing
 * its name, and detail strings that fill its message. message() looks up a pattern in the messages
 * resource bundle under the constant's name and fills it from the details, or falls back to a
 * bracketed name plus comma-joined details. debugMessage() fills a NAME_DEBUG entry with the
 * details left over after the main pattern. Each constant is one shared instance, so setDetails
 * must come before either message method, and the last call wins.
 */
package com.esri.ads2.logging;

import com.esri.ads.dialect.exceptions.ErrorCodes;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ILogCode;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum MessageCodes implements ADSLogCode, ILogCode{

    // Base message numbers
    ROUTER_REQUEST_RECIEVED(1),
    ROUTER_SUCCESS(2),

    // Generic messages
    GENERAL_DEBUG(999, false),
    GENERAL_INFO(998, false),
    GENERAL_WARN(997, false),
    GENERAL_TRACE(996, false),
    GENERAL_ERROR(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), true, ADSLogCode.ServiceLogability.ALL),

    //General service level errors
    ADS_INVALID_FIELD(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ADSLogCode.ServiceLogability.FL_ONLY),
    ADS_INVALID_ENTITY(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ADSLogCode.ServiceLogability.FL_ONLY),

    //SQL Errors
    ADS_SQL_INVALID_CREDENTIALS(ErrorCodes.DB_INVALID_CREDENTIALS.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_SQL_INVALID_HOST(ErrorCodes.DB_INVALID_HOST.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_SQL_INVALID_DATABASE_NAME(ErrorCodes.DB_INVALID_DATABASE_NAME.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_SQL_DATABASE_ERROR(ErrorCodes.DB_GENERIC_ERROR.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_SQL_INVALID_DB_RELEASE(ErrorCodes.DB_INVALID_DB_RELEASE.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_SQL_GEODATBASE_DETECTED(ErrorCodes.DB_GEODATABASE_DETECTED.value(), ADSLogCode.ServiceLogability.RCS_ONLY),
    ADS_INVALID_ADVANCED_VIEW_TYPE(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ADSLogCode.ServiceLogability.FL_ONLY),
    ADS_INVALID_ADVANCED_VIEW(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ADSLogCode.ServiceLogability.FL_ONLY),
    ADS_INVALID_ADVANCED_VIEW_PARAMETER(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ADSLogCode.ServiceLogability.FL_ONLY),
    ADS_SQL_QUERY_TIMEOUT(ErrorCodes.ADS_SQL_QUERY_TIMEOUT.value(), ADSLogCode.ServiceLogability.FL_ONLY);

    /**
     * Offset added to values below 1000, so ROUTER_SUCCESS(2) reports 112002 and
     * GENERAL_DEBUG(999) reports 112999.
     */
    private static final int BASE_VALUE = 112000;

    private final int value;

    /**
     * Defines which services this log code applies to.
     */
    private final ServiceLogability appliesTo;

    /**
     * If the name should be included with the message
     */
    private boolean includeName;

    /**
     * The dynamic details that need to be displayed in the log message
     */
    private String[] details;

    private static final ResourceBundle resourceBundle;

    static {
        // Loaded once when the enum is initialised; if the bundle cannot be found, getBundle
        // throws and the enum cannot be initialised.
        resourceBundle = ResourceBundle.getBundle("com.esri.ads2.logging.messages");
    }


    /**
     * private constructor, defaults applies to to ADSLogCode.ServiceLoggability.NONE
     */
    private MessageCodes(int value) {
        // Through the scope-taking constructor, single-argument codes end up with includeName set
        // to true.
        this(value, ServiceLogability.NONE);
    }

    /**
     * This message constructor sets applies to to ADSLogCode.ServiceLoggability.NONE
     */
    private MessageCodes(int value, boolean includeName) {
        this(value, includeName, ServiceLogability.NONE);
    }

    /**
     * Values lower than 1000 are offset by BASE_VALUE
     */
    private MessageCodes(int value, boolean includeName, ServiceLogability appliesTo) {
        // For example, 1 becomes 112001, while 1000 or any higher value is kept as given.
        if(value < 1000) {
            this.value = BASE_VALUE + value;
        } else this.value = value;
        this.includeName = includeName;
        this.appliesTo = appliesTo;
    }

    private MessageCodes(int value, ServiceLogability appliesTo) {
        this(value, true, appliesTo);
    }

    public int value() {
        return value;
    }

    public String message() {
        if (resourceBundle.containsKey(this.name())) {
            String pattern = resourceBundle.getString(this.name());
            // Details fill the pattern's {0}, {1} placeholders in order; any further details go
            // unused here and are what debugMessage uses.
            return MessageFormat.format(pattern, (Object[]) details);
        } else {
            StringBuilder sb = new StringBuilder();

            // With details the output is, for example, "[GENERAL_ERROR] a, b" when includeName is
            // set, or just "a, b"; without details the bracketed name is returned whatever
            // includeName is.
            if (details != null) {
                if (includeName) {
                    sb.append("[" + name() + "] ");
                }
                sb.append(String.join(", ", details));
            } else {
                sb.append("[" + name() + "] ");
            }
            return sb.toString();
        }
    }

    @Override
    public String debugMessage() {
        if (resourceBundle.containsKey(this.name() + "_DEBUG")) {
            String debugTemplate = resourceBundle.getString(this.name() + "_DEBUG");
            String template = resourceBundle.getString(this.name());
            Pattern regex = Pattern.compile("\\{\\d+\\}");
            Matcher matcher = regex.matcher(template);
            // Counts placeholder occurrences in the main pattern, so "{0} failed on {1}" gives 2
            // and the debug template is filled from details[2] onward; a repeated "{0}" counts
            // twice.
            int counter = 0;
            while (matcher.find()) {
                counter++;
            }
            // Needs details set with at least counter entries, and the plain-name key must also
            // exist in the bundle because it is read above.
            return MessageFormat.format(debugTemplate, Arrays.copyOfRange(details, counter, details.length));
        } else {
            return message();
        }
    }

    /**
     * Stored by reference on the shared constant, replacing earlier details for every user of this
     * code.
     */
    public void setDetails(String... details) {
        this.details = details;
    }

    @Override
    public ServiceLogability appliesToService() {
        return appliesTo;
    }
}
