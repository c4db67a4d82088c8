/*
 * Every instance carries an Error built from its message and a numeric code, falling back to
 * UNKNOWN's code when none is given. Static factories build the common cases with fixed messages
 * and codes. propagate rethrows any throwable, unwrapping one level to reach an InsightsException
 * cause.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

/**
 * Runtime exception carrying an Insights {@link Error}.
 */
@SuppressWarnings("squid:S110")
public class InsightsException extends RuntimeException {

    /**
     * Because the field is transient, Java serialization skips it, and the error is null in a
     * deserialized copy.
     */
    private final transient Error error;

    protected InsightsException(String message) {
        super(message);
        error = new Error(Errors.UNKNOWN.getCode(), message, null);
    }

    protected InsightsException(String message, int code) {
        super(message);
        error = new Error(code, message, null);
    }

    protected InsightsException(String message, Throwable cause) {
        super(message, cause);
        error = new Error(Errors.UNKNOWN.getCode(), message, null);
    }

    protected InsightsException(String message, Throwable cause, int code) {
        super(message, cause);
        error = new Error(code, message, null);
    }

    /**
     * Takes the message from error and keeps that Error object as it is, code included.
     */
    public InsightsException(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    public InsightsException(final Error error, final Throwable throwable) {
        super(error.getMessage(), throwable);
        this.error = error;
    }

    public static InsightsException unknown(String message) {
        return new InsightsException(message);
    }

    public static InsightsException unknown(String message, Throwable t) {
        return new InsightsException(message, t);
    }

    /**
     * The new exception takes e's message and uses e.getCause() as its cause; e itself is not
     * attached.
     */
    public static InsightsException unknown(Throwable e) {
        return new InsightsException(e.getMessage(), e.getCause());
    }

    public static InsightsException invalidParameters(String parameter) {
        return invalidParameters(parameter, "");
    }

    /**
     * For example, ("limit", "must be positive") gives "invalid parameter: limit, must be
     * positive". A blank or null detail gives just "invalid parameter: limit". The code is
     * INVALID_PARAMETER.
     */
    public static InsightsException invalidParameters(String parameter, String detailMessage) {
        String msg = "invalid parameter: " + parameter;
        if (StringUtils.isNotBlank(detailMessage)) {
            msg += ", " + detailMessage;
        }
        return new InsightsException(msg, Errors.INVALID_PARAMETER.getCode());
    }

    /**
     * A null exception message counts as blank, so only the parameter name appears.
     */
    public static InsightsException invalidParameters(String parameter, Exception e) {
        return invalidParameters(parameter, e.getMessage());
    }

    public static InsightsException toolChainCycle() {
        return new InsightsException("invalid tool chain - cycle detected");
    }

    public static InsightsException noSuchConnector() {
        return new InsightsException("no such connector");
    }

    public static InsightsException keyFieldsNotUnique() {
        return new InsightsException("key fields not unique");
    }

    public static InsightsException invalidIndexType() {
        return new InsightsException("invalid Index Type");
    }

    public static InsightsException invalidConnectorType(final String name) {
        return new InsightsException("missing required vendor files, could not validate connector type :" + name);
    }

    public static InsightsException invalidConnectorType(final Throwable e) {
        return new InsightsException("invalid Connector Type :" + e.getMessage());
    }

    public static InsightsException unsupportedVersion() {
        return Errors.INVALID_VERSION.exception();
    }

    public static InsightsException differentSpatialTypes() {
        return new InsightsException("Spatial Types do not match", Errors.ADS_UNSUPPORTED_SPATIAL_JOIN.getCode());
    }

    public static InsightsException fromError(final Error error) {
        return new InsightsException(error);
    }

    /**
     * This method never returns normally, and its return type lets callers write "throw
     * propagate(e)". An ExecutionException wrapping an InsightsException rethrows the inner
     * exception. A checked exception whose cause is not an InsightsException is wrapped in
     * RuntimeException. A null e throws NullPointerException.
     */
    public static RuntimeException propagate(Throwable e) {
        if (e instanceof InsightsException) {
            throw (InsightsException) e;
        } else if (e.getCause() instanceof InsightsException) {
            throw (InsightsException) e.getCause();
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof java.lang.Error) {
            throw (java.lang.Error) e;
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * Kept out of Jackson output, so serializing the exception never includes the Error.
     */
    @JsonIgnore
    public Error getError() {
        return error;
    }

}
