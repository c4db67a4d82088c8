/*
 * Catalogues the service's error and warning kinds, each with a numeric code and an optional
 * message template holding ${name} placeholders. The constructors shift small codes up by 111000,
 * so getCode reports the shifted value. buildError fills the template from a parameter map with
 * StringSubstitutor and wraps the code, the text and the parameters in an Error. The two- and
 * four-argument overloads build that map first and turn null values into "<null>". Most exception
 * methods wrap such an Error in an InsightsException, and buildWarning makes a Warning from the
 * same template and code.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.MoreObjects;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Each constant's number is a local code: the constructors turn it into the public one. An entry
 * without a message reports its constant name as text, and an entry with a message uses that text
 * as a template whose ${...} keys must match the keys callers pass in.
 */
public enum Errors {
    /**
     * 999 is below 1000, so the reported code becomes 111999.
     */
    UNKNOWN(999),
    NO_RELATIONAL_DATA_STORE(0),
    WORKSPACE_CONCURRENT_MODIFICATION(1),
    FAILED_TO_GET_GP_RESULT_LAYER_DEFINITION(2),
    UNEXPECTED_RESPONSE_FROM_GP_SERVICE(3),
    /**
     * With a parameter map holding job, ${job} is replaced by that value; with buildError() and no
     * map the placeholder text stays in the message as is.
     */
    GP_JOB_FAILED(4, "GPService job failed. Details: ${job} "),
    SPATIAL_ANAYSIS_SERVICE_NOT_AVAILABLE(5),
    INVALID_PARAMETER(6),
    REJECTED_EXECUTION(7),
    FAILED_TO_CREATE_DATA_SOURCE(8),
    EMPTY_DATASET(9),
    TOOL_EXECUTION_FAILED_UNKNOWN_REASON(10),
    UPLOAD_TABLE_PARSE_FAILED(11, "parsing of table ${table} has failed"),
    UPLOAD_FAILED(12, "Failed to upload file"),
    UNKNOWN_ERROR(13),
    ERROR_GENERATING_DATASET_FROM_RCS(14),
    COPY_REMOTE_FAILED(15),
    ERROR_IN_REQUEST(16),
    UPLOAD_TABLE_MAX_COLUMNS(17, "Upload table exceeds maximum columns per Table 250 - 1600 depending on " +
            "column type"),
    UPLOAD_TIMEOUT(18),
    DATA_STORE_IN_READ_ONLY_MODE(19),
    FAILED_TO_CLONE_DATASET(20),
    UPLOAD_TABLE_MISSING(21, "Upload file does not have any table or range defined"),
    GE_NOT_AVAILABLE(22),
    NA_SERVICE_NOT_AVAILABLE(23),
    ST_TRANSFORM_FAILED(24),
    GC_UNAVAILABLE(25),
    SQL_TIMEOUT(26, "Query timed out"),
    PERSIST_FALSE_GEOMETRY_UNSUPPORTED(27),
    RESULT_NOT_FOUND(28, "Result not found: ${id}"),
    /**
     * For example, failed=3 and total=10 give "3 out of 10 addresses failed to geocode".
     */
    GEOCODE_WARNING(29, "${failed} out of ${total} addresses failed to geocode"),
    PROJECTION_ERROR(30),
    PROJECTION_WARNING(31),
    ST_GEOMETRY_ERROR(32),
    NO_COMMON_KEY_FIELD(33),

    ADS_UNSUPPORTED_FILTER_FIELD(35),
    ADS_UNSUPPORTED_JOIN_FIELD(36),
    ADS_UNSUPPORTED_AGGREGATE_FIELD(37),
    ADS_UNSUPPORTED_CALCULATE_FIELD(38),
    ADS_UNSUPPORTED_DATASET(64),

    INSIGHTS_IDX_EXISTS(39),
    GEOCODE_ERROR(40),
    FAILED_TO_SNAPSHOT_DATASET(42),
    FAILED_TO_CONVERT_TO_HOSTED(43),
    DATATYPE_MISMATCH(44),
    DELETE_REFERENCE_FAILED(45),
    PERMISSION_DENIED(46),
    JOIN_WARNING(47),
    FAILED_TO_CREATE_INDEX(48),
    TOKEN_REQUIRED(50),
    RCS_NOT_EXISTS(51, "Relational Catalog Service does not exist"),
    BDFS_METADATA_INVALID(52),
    GEO_ANALYTICS_UNAVAILABLE(53),
    EXCEEDS_MAX_FEATURE_COPY_LIMIT(55, "Dataset has more than ${exceededLimit} records " +
            "(${actual}), aborting copy operation."),
    DATE_FORMAT_REQUIRED(56),
    TOKEN_INVALID(57),
    LOCATE_GEOCODE_MAX_FEATURES(58, "Exceeded maximum number of features allowed for LocateParameters " +
            "Geography (${exceededLimit})"),
    BUFFER_NETWORK_MAX_FEATURES(59, "Exceeded maximum number of features allowed for Network BufferParameters " +
            "(${exceededLimit})"),
    ENRICH_MAX_FEATURES(54, "Exceeded maximum number of features allowed for EnrichParameters (${exceededLimit})"),
    LAYER_NOT_OWNED_BY_ORG(60),
    UNSUPPORTED_LAYER(61),
    UPLOAD_FILE_MISSING(62, "Upload file not found"),
    UPLOAD_CSV_FILE_EMPTY(63, "Uploaded CSV file does not have any record"),
    BDS_GROUP_BY_ERROR(65),
    GA_JOIN_UNSUPPORTED(66),
    UNSUPPORTED_DATASET_TYPE(67),
    SCHEMA_NOT_WRITABLE(68),
    FIELD_NOT_FOUND(69, "Field '${name}' not found"),
    EXP_TRENDLINE_Y_NEGATIVE(70, "Cannot calculate trendline on dataset containing" +
            " Y values less than or equal to 0"),
    GA_NOT_CONTAINS_WITHIN_UNSUPPORTED(71),
    ADS_KEY_FIELDS_NOT_UNIQUE(72),

    @SuppressWarnings("squid:S00115") ADS_INVALID_DATABASE_VERSION(73),
    @SuppressWarnings("squid:S00115") ADS_GEODATABASE_NOT_SUPPORTED(74),
    @SuppressWarnings("squid:S00115") ADS_DB_INVALID_CREDENTIALS(75),
    @SuppressWarnings("squid:S00115") ADS_DB_INVALID_HOST(76),
    @SuppressWarnings("squid:S00115") ADS_DB_INVALID_DATABASE_NAME(77),

    PARAMETER_MISSING(78),
    UPLOAD_MAX_SIZE(79),
    INVALID_GEOMETRY(80, "${invalid} out of ${total} invalid geometries found during enrich"),
    DEFINITIONQUERY_NOT_SUPPORTED(81, "Feature Layers with definitionQuery not supported"),
    QUERY_BY_OTHERS_NOT_SUPPORTED(82, "Feature Layer doesn't support querying features by others"),
    NO_QUERY_CAPABILITY(83, "Feature Layers without query capability not supported"),

    @SuppressWarnings("squid:S00115") ADS_UNSUPPORTED_SPATIAL_JOIN(84),

    FEATURE_LAYER_NOT_OWNED(85, "Feature Layer ${url} not owned by system"),
    UNKNOWN_FILE_EXTENSION(86, "Unknown file extension"),
    UNEXPECTED_RESULT(87, "Unexpected result: ${resultJson}"),
    MORE_THAN_ONE_GEOMETRY_FIELD(89, "Multiple geometry fields found, expected at most one"),
    /**
     * The outer braces are literal, so fields "a,b" render as "{a,b}".
     */
    NO_QUERYABLE_ENTITY_TYPE_FOUND(90, "No queryable entity type found for fields {${fields}}"),
    RESULT_UPGRADE_FAILED(91, "Failed to upgrade '${type}' (${id})"),
    ALL_FIELDS_ARE_HIDDEN(92, "All fields in the dataset are hidden"),
    DECPRECATED_REST_API(93, "Requested resource is no longer supported by this service"),
    MIXED_SPATIAL_EXTENSIONS(94, "Operations between two different spatial extensions are not supported"),
    UNKNOWN_SPATIAL_REFERENCE(95, "Unknown spatial reference: ${wkt}"),
    UNSUPPORTED_SPATIAL_REFERENCE(96, "Unsupported spatial reference: ${wkid}"),
    GEOMETRIC_FIELD_NOT_FOUND(97, "no shape field found"),
    INVALID_TABLE(98, "Invalid table [${table}]"),
    UNKNOWN_CONNECTOR(99, "Unknown connector: ${connector}"),
    UNSUPPORTED_EXECUTION_MODE(100, "Unexpected execution mode: ${mode}"),
    NO_KEY_FIELDS(101, "No set of fields to use as key for table [${table}]"),
    NO_EXTRACT_CAPABILITY(102, "FeatureLayers without export capability can not be exported by non owner"),
    UNKNOWN_EXPORT_FORMAT(103, "Unknown export format"),
    EXPORT_FAILED(104, "Failed to export ${service}"),
    PACKAGE_ITEM_FAILED(105, "Packaging the item failed ${reason}"),
    PACKAGE_IMPORTER_FAILED(106, "Importing the Insights Package failed ${reason}"),
    INVALID_SHAPE_FILE(107, "Error while analyzing Shapefile. No '${missingFileName}' file found"),
    AUTO_UPDATE_FAILED(109, "Auto-update of ${itemId} failed: ${reason}"),
    AUTO_UPDATE_TIMED_OUT(110, "Auto-update of ${itemId} timed out after ${timeout} ${units}"),
    MISSING_GEOMETRIC_FIELD(111, "Missing Geometry field in feature ${id}"),
    UNSUPPORTED_GEOMETRY_TYPE(112, "Cannot build a geometry for type: ${geometry}"),
    INVALID_GEO_JSON_FILE(113, "Error in analyzing GeoJson File"),
    INVALID_GEO_JSON_COLLECTION_TYPE(114, "Error in analyzing Feature Collection type"),
    MULTI_SPATIAL_REFERENCE_ID_FOUND(115, "Doesn't support multiple spatial reference Id's for one feature"),
    LICENSE_EXPIRED(116, "Insights license has expired"),
    NOT_ACTIVATED(117, "Insights license is not activated"),
    NON_QUERYABLE_RESULT(118, "Non-queryable result (type=${resultType})"),
    SINGULAR_MATRIX(119, "Error in regression calculation: singular matrix"),
    OPERATION_CANCELLED(120, "Operation cancelled"),
    INVALID_CSV_FILE(121, "Error in parsing CSV file"),
    PACKAGE_IMPORTER_UNSUPPORTED_VERSION(122, "Unsupported Insights Package version"),
    PACKAGE_IMPORTER_UNSUPPORTED_CONNECTIONS(123, "Unsupported Insights Package contains database connections"),
    DATABASE_MISSING_PERMISSION(124, "Insufficient permissions: ${permissions}"),
    UPLOADED_ZIP_FILE_INVALID(125, "Cannot decode zip file: ${reason}"),
    NO_VALID_KEY_FIELD_COLUMNS(126, "No columns of type STRING or INT exist for key field [${table}]"),
    NO_KEY_FIELD_CANDIDATE(127, "No key field candidate column exists (non-null, unique values) [${table}]"),
    INVALID_FGDB(128, "Error in analyzing File Based Geodatabase"),
    NOT_ENOUGH_DATA(129, "There is not enough data (${size}), expect at least ${min}"),
    STL_NA_SUBSERIES(130, "There is at least one subseries (${subseries}) for which all values are missing when " +
            "calculating ${type}ly seasonality"),
    PACKAGE_IMPORTER_ERROR_STATE(131, "Insights Package is in an Error state and cannot be imported"),
    ERROR_TO_TIMESTAMP(132, "There are invalid values or formats during date/time conversion. ${detail}"),
    FEATURE_LAYER_QUERY_PAGING_OVERFLOW(133, "Layer does not support paging but has more features than maxRecordCount"),
    /**
     * The template is just the placeholder, so the whole message comes from the msg parameter;
     * without it the text stays "${msg}".
     */
    SQL_CONNECTION_FAILED(134, "${msg}"),
    GENERIC_SQL_ERROR(135, "${msg}"),
    INVALID_CALC_EXPRESSION(136, "Invalid expression in the calculation."),
    INVALID_OPERATIONS_ON_MIXED_SRIDS(137, "Invalid spatial operations on mixed SRIDs"),
    SSL_HANDSHAKE_FAILED(138, "SSL handshake failed. ${url}"),
    INVALID_OPERATIONS_ON_MIXED_DATESETS(139, "Datasets must belong to the same connector"),
    MISSING_DATASOURCE(140, "${detail}"),
    PUBLISH_FAILED(141),

    EMPTY_BY_REF_USER_MANAGED_DATASET(151, "Disconnected dataset. Page/workbook needs to be refreshed."),

    FEATURE_LAYER_NOT_OWNED_BY_ORG(500),

    MISSING_SETTING(300),
    WRITE_ENABLE_REQUIRED(301, "Write enabled connector required for ${name}"),
    ACCESS_FORBIDDEN(302, "Operation only allowed by owner ${code} ${phrase}"),
    WORKSPACE_NOT_EXISTS(303, "Workspace does not exist"),
    UNSIGNED_REQUEST(304, "Not a valid signed request"),
    UPLOAD_SIZE_LIMIT_EXCEEDED(305,
            "The request was rejected because its size (${actual}) exceeds the configured maximum (${limit})"),
    UNSUPPORTED_FUNCTIONALITY(306, "connector does not support: ${name}"),
    REQUEST_BLOCKED(307, "Blocked request to host [${address}]"),
    REQUEST_PORT_BLOCKED(308, "Blocked request to host [${address}]"),

    UPLOAD_MISSING_DRIVER(400, "uploaded file does not contain the required JDBC Driver"),
    UPLOAD_UNSUPPORTED_DRIVER_VERSION(401, "uploaded JDBC driver version is not supported by Insights"),
    RDT_NOT_EXISTS(402, "Relational Datastore Type ${rdt} does not exist"),
    INVALID_OR_MISSING_CONFIG_FILE_CONNECTION_PROPERTIES(403, "connection property config file is invalid"),
    TOO_MANY_CONFIG_FILE_CONNECTION_PROPERTIES(404, "more than one connection properties config file are uploaded"),

    MISSING_CONFIG_FILE_SQL_FUNCTIONS(405, "sql dialect config file is missing"),
    INVALID_CONFIG_FILE_SQL_FUNCTIONS(406, "sql dialect config file is invalid (${error})"),
    TOO_MANY_CONFIG_FILE_SQL_FUNCTIONS(407, "more than one sql dialect config file are uploaded"),

    INVALID_OR_MISSING_CONFIG_FILE_CAPABILITIES(408, "capabilities config file is invalid"),
    SQL_DIALECT_SUPER_CLASS_UNKNOWN(409, "Could not find SQLDialect Super Class: ${superClass}"),
    UNSUPPORTED_CAPABILITY(410, "sql dialect: capability ${name} is not supported"),
    UNCONFIGURED_AGGREGATE_FUNCTION(411, "sql dialect: aggregate function ${name} is not configured"),
    UNCONFIGURED_STRING_BINARY_FUNCTION(412, "sql dialect: string and binary function ${name} is not configured"),
    UNCONFIGURED_DATE_TIME_FUNCTION(413, "sql dialect: date and time function ${name} is not configured"),
    UNCONFIGURED_CONDITIONAL_FUNCTION(414, "sql dialect: conditional function ${name} is not configured"),
    UNCONFIGURED_LOGICAL_OPERATOR(415, "sql dialect: logical operator ${name} is not configured"),
    UNCONFIGURED_NUMERIC_FUNCTION(416, "sql dialect: numeric function ${name} is not configured"),
    UNCONFIGURED_CONVERSION_FUNCTION(417, "sql dialect: conversion function ${name} is not configured"),
    UNCONFIGURED_DATETIME_TOKEN(418, "sql dialect: date and time format tokens (${name}) are not configured"),

    RDT_ALREADY_EXISTS(419, "Relational Datastore Type ${rdt} already exists"),

    SQL_DIALECT_ERROR(498, "sql dialect configuration error: ${name}"),
    UNKNOWN_RDT_ERROR(499, "unknown rdt error"),

    /**
     * Codes of 1000 or more are kept as given by the one-argument constructor, so this reports
     * 112004 unchanged.
     */
    INVALID_CREDENTIALS(112004),
    INVALID_DATABASE_HOST(112005),
    INVALID_DATABASE_NAME(112006),
    INVALID_INSTANCE_NAME(112011),
    INVALID_VERSION(112008),
    DATABASE_ERROR(112007),
    ORACLE_UNABLE_TO_RESOLVE_TNS_ALIAS(112012),
    ORACLE_TNS_INVALID_HOST(112013),
    ORACLE_TNS_INVALID_INSTANCE_NAME(112014),
    ERROR_LOADING_STGEOMETRY_LIBRARY(1120012);

    /**
     * Offset added to local codes. For example, local code 16 becomes 111016.
     */
    private static final int BASE = 111000;
    private static final int ONE_THOUSAND = 1000;

    private final int code;
    private final String message;

    /**
     * Adds BASE only below 1000, so local codes map into 111000–111999 while full codes pass
     * through. The message stays null, and getMessage then falls back to the constant name.
     */
    Errors(int code) {
        this.code = code < ONE_THOUSAND ? code + BASE : code;
        this.message = null;
    }

    /**
     * Always adds BASE, with no threshold check. Every templated entry here uses a code below
     * 1000.
     */
    Errors(int code, String message) {
        this.code = code + BASE;
        this.message = message;
    }

    /**
     * Map.of rejects null values with a NullPointerException, so nulls are replaced by the literal
     * "<null>" before the map is built.
     */
    private static String getValueAsString(String value) {
        return MoreObjects.firstNonNull(value, "<null>");
    }

    /**
     * Exposes the shifted code as the JSON property "code" in the RestApi.Visible view.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("code")
    public int getCode() {
        return code;
    }

    /**
     * Uses the template or name without substitution, so any ${...} placeholders appear verbatim,
     * and the parameters are null.
     */
    public Error buildError() {
        return new Error(code, getMessage(), null);
    }

    /**
     * StringSubstitutor replaces each ${key} found in the map and leaves keys missing from the map
     * untouched. The same map is kept in the Error alongside the text.
     */
    public Error buildError(Map<String, Object> params) {
        String formattedMessage = StringSubstitutor.replace(getMessage(), params);
        return new Error(code, formattedMessage, params);
    }

    /**
     * Convenience form for single-placeholder templates such as FIELD_NOT_FOUND with key "name".
     */
    public Error buildError(String key, String value) {
        return buildError(Map.of(key, getValueAsString(value)));
    }

    /**
     * Map.of throws IllegalArgumentException if key1 equals key2, so the two keys must differ.
     */
    public Error buildError(String key1, String value1, String key2, String value2) {
        return buildError(Map.of(key1, getValueAsString(value1), key2, getValueAsString(value2)));
    }

    /**
     * Prefers the explicit template and otherwise uses the constant name, which has no
     * placeholders, so substitution leaves it unchanged.
     */
    private String getMessage() {
        if (message != null) {
            return message;
        }
        return name();
    }

    public InsightsException exception() {
        return new InsightsException(buildError());
    }

    /**
     * Uses the caller's text in place of the template and passes only the code, so no Error object
     * or parameter substitution is involved.
     */
    public InsightsException exception(String message) {
        return new InsightsException(message, code);
    }

    public InsightsException exception(String key, String value) {
        return new InsightsException(buildError(key, value));
    }

    public InsightsException exception(String key1, String value1, String key2, String value2) {
        return new InsightsException(buildError(key1, value1, key2, value2));
    }

    /**
     * Same substitution as buildError(Map), but the code, text and parameters go into a Warning
     * for results that continue despite the issue.
     */
    public Warning buildWarning(Map<String, Object> params) {
        String formattedMessage = StringSubstitutor.replace(getMessage(), params);
        return new Warning(code, formattedMessage, params);
    }
}
