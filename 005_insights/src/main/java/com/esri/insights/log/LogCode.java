/*
 * Defines the catalogue of Insights log and error codes as enum constants, each holding a numeric
 * code offset by a shared base. A constant becomes a localized message by looking up its name in
 * the messages resource bundle and filling SLF4J-style {} placeholders. Numbers can be resolved
 * back to constants, and a fixed table translates ADS error numbers into the matching constants.
 */
package com.esri.insights.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public enum LogCode {

    /**
     * The number in parentheses is an offset, not the final code: the constructor adds base, so
     * UNKNOWN becomes 111999 and NO_RELATIONAL_DATA_STORE becomes 111000. Offsets need not follow
     * declaration order or be contiguous, so lookups compare values rather than ordinals.
     */
    UNKNOWN(999),
    NO_RELATIONAL_DATA_STORE(0),
    WORKSPACE_CONCURRENT_MODIFICATION(1),
    FAILED_TO_GET_GP_RESULT_LAYER_DEFINITION(2),
    UNEXPECTED_RESPONSE_FROM_GP_SERVICE(3),
    GP_JOB_FAILED(4),
    SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE(5),
    INVALID_PARAMETER(6),
    REJECTED_EXECUTION(7),
    FAILED_TO_CREATE_DATA_SOURCE(8),
    EMPTY_DATASET(9),
    TOOL_EXECUTION_FAILED_UNKNOWN_REASON(10),
    UPLOAD_TABLE_PARSE_FAILED(11),
    UPLOAD_PARSE_FAILED(12),
    UNKNOWN_ERROR(13),
    ERROR_GENERATING_DATASET_FROM_RCS(14),
    COPY_REMOTE_FAILED(15),
    ERROR_IN_REQUEST(16),
    UPLOAD_TABLE_MAX_COLUMNS(17),
    UPLOAD_TIMEOUT(18),
    DATA_STORE_IN_READ_ONLY_MODE(19),
    FAILED_TO_CLONE_DATASET(20),
    UPLOAD_TABLE_MISSING(21),
    GE_NOT_AVAILABLE(22),
    NA_SERVICE_NOT_AVAILABLE(23),
    ST_TRANSFORM_FAILED(24),
    GC_UNAVAILABLE(25),
    SQL_TIMEOUT(26),
    PERSIST_FALSE_GEOMETRY_UNSUPPORTED(27),
    DATASET_NOT_EXISTS(28),
    GEOCODE_WARNING(29),
    PROJECTION_ERROR(30),
    PROJECTION_WARNING(31),
    ST_GEOMETRY_ERROR(32),
    NO_COMMON_KEY_FIELD(33),
    UNKNOWN_ENRICH_VARIABLE(34),
    ADS_UNSUPPORTED_FILTER_FIELD(35),
    ADS_UNSUPPORTED_JOIN_FIELD(36),
    ADS_UNSUPPORTED_AGGREGATE_FIELD(37),
    ADS_UNSUPPORTED_CALCULATE_FIELD(38),
    ADS_UNSUPPORTED_DATASET(64),
    INSIGHTS_IDX_EXISTS(39),
    GEOCODE_ERROR(40),
    ENRICH_VARIABLE_ERROR(41),
    FAILED_TO_SNAPSHOT_DATASET(42),
    FAILED_TO_CONVERT_TO_HOSTED(43),
    DATATYPE_MISMATCH(44),
    DELETE_REFERENCE_FAILED(45),
    PERMISSION_DENIED(46),
    JOIN_WARNING(47),
    FAILED_TO_CREATE_INDEX(48),
    ENRICH_MAX_FEATURES(49),
    TOKEN_REQUIRED(50),
    RCS_NOT_EXISTS(51),
    BDFS_METADATA_INVALID(52),
    GEO_ANALYTICS_UNAVAILABLE(53),
    EXCEEDS_MAX_FEATURE_COPY_LIMIT(55),
    DATE_FORMAT_REQUIRED(56),
    TOKEN_INVALID(57),
    LOCATE_GEOCODE_MAX_FEATURES(58),
    BUFFER_NETWORK_MAX_FEATURES(59),
    LAYER_NOT_OWNED_BY_ORG(60),
    UNSUPPORTED_LAYER(61),
    UPLOAD_FILE_MISSING(62),
    UPLOAD_FILE_EMPTY(63),
    BDS_GROUP_BY_ERROR(65),
    GA_JOIN_UNSUPPORTED(66),
    UNSUPPORTED_DATASET_TYPE(67),
    SCHEMA_NOT_WRITABLE(68),
    FIELD_NOT_FOUND(69),
    EXP_TRENDLINE_Y_NEGATIVE(70),
    GA_NOT_CONTAINS_WITHIN_UNSUPPORTED(71),
    ADS_KEY_FIELDS_NOT_UNIQUE(72),
    ADS_INVALID_DATABASE_VERSION(73),
    ADS_GEODATABASE_NOT_SUPPORTED(74),
    ADS_DB_INVALID_CREDENTIALS(75),
    ADS_DB_INVALID_HOST(76),
    ADS_DB_INVALID_DATABASE_NAME(77),
    PARAMETER_MISSING(78),
    UPLOAD_MAX_SIZE(79),
    INVALID_GEOMETRY(80),
    DEFINITIONQUERY_NOT_SUPPORTED(81),
    QUERY_BY_OTHERS_NOT_SUPPORTED(82),
    NO_QUERY_CAPABILITY(83),
    ADS_UNSUPPORTED_SPATIAL_JOIN(84),
    FAILED_TO_GENERATE_WKT(85),
    FEATURE_LAYER_NOT_OWNED_BY_ORG(500),
    ;

    private final int code;
    /**
     * This is a compile-time constant, so the constructor can read it even though enum constants
     * are built before ordinary static fields are initialized.
     */
    private static final int base = 111000;

    /**
     * The bundle is loaded once when the class initializes, and its keys are the constant names.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.insights.messages");

    // maps error codes reported by ADS to the matching Insights codes
    private static Map<Integer, LogCode> adsToInsightsErrorCodes = new HashMap<>();

    static {
        // Keys are raw ADS codes compared as full numbers with no base adjustment; for example
        // 112010 maps to SQL_TIMEOUT, whose own code is 111026.
        adsToInsightsErrorCodes.put(112004, ADS_DB_INVALID_CREDENTIALS);
        adsToInsightsErrorCodes.put(112005, ADS_DB_INVALID_HOST);
        adsToInsightsErrorCodes.put(112006, ADS_DB_INVALID_DATABASE_NAME);
        adsToInsightsErrorCodes.put(112008, ADS_INVALID_DATABASE_VERSION);
        adsToInsightsErrorCodes.put(112009, ADS_GEODATABASE_NOT_SUPPORTED);
        adsToInsightsErrorCodes.put(112010, SQL_TIMEOUT);
    }

    LogCode(int code) {
        this.code = code + base;
    }

    public String getResourceString() {
        // The enum name is the bundle key, so a constant without an entry makes getString throw
        // MissingResourceException.
        return resourceBundle.getString(this.toString());
    }

    public int getCode() {
        return code;
    }

    public String toMessage(Object... args) {
        return toMessage(false, args);
    }

    public String toMessage(boolean includeThrowable, Object... args) {
        // arrayFormat substitutes args into the {} placeholders in order; a trailing Throwable
        // left over after the placeholders are filled is returned separately as the tuple's
        // throwable rather than printed into the text.
        FormattingTuple fmt = MessageFormatter.arrayFormat(getResourceString(), args);
        String msg = fmt.getMessage();
        if (includeThrowable) {
            Throwable throwable = fmt.getThrowable();
            if (throwable != null) {
                // The stack trace is appended in brackets only when it was requested and a
                // throwable was extracted.
                return msg + " [" + ExceptionUtils.getStackTrace(throwable) + "]";
            }
        }
        return msg;
    }

    /**
     * A linear scan compares the full code, so valueOf(111026) returns SQL_TIMEOUT while
     * valueOf(26) matches nothing and falls back to UNKNOWN.
     */
    public static LogCode valueOf(int code) {
        for (LogCode logCode : values()) {
            if (logCode.getCode() == code) {
                return logCode;
            }
        }
        return UNKNOWN;
    }

    public static Optional<LogCode> adsToInsightsCode(int code) {
        // Any ADS code missing from the table gives an empty result, and the caller chooses the
        // fallback.
        return Optional.ofNullable(adsToInsightsErrorCodes.get(code));
    }
}
