/*
 * Carries failures as an unchecked exception holding an ADSLogCode and optional detail strings,
 * with the constructor used deciding which of these are set. The ErrorCodes constructors build an
 * anonymous ADSLogCode whose value comes from the enum and whose message and debug message both
 * return the given text. getErrorCode and getLogCode return the same object.
 */
package com.esri.ads.dialect.exceptions;

import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ILogCode;

public class ADSException extends RuntimeException {
    private ADSLogCode errorCode;
    private String[] errorDetails;

    public ADSException() {
    }

    public ADSException(ADSLogCode errorCode, Throwable t, String... errorDetails) {
        super(t);
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    /**
     * errorCode.message() runs first, so a null errorCode fails here. The details are passed to
     * the log code through setDetails and are also kept on this exception.
     */
    public ADSException(ADSLogCode errorCode, String... errorDetails) {
        super(errorCode.message());
        this.errorCode = errorCode;
        this.errorCode.setDetails(errorDetails);
        this.errorDetails = errorDetails;
    }

    public ADSException(final ErrorCodes code, final String message) {
        super(message);
        this.errorCode = new ADSLogCode() {
            @Override
            public int value() {
                return code.value();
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
    }

    public ADSException(final ErrorCodes code, final String message, Throwable t) {
        super(t);
        this.errorCode = new ADSLogCode() {
            @Override
            public int value() {
                return code.value();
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
    }

    public ADSException(String message) {
        super(message);
    }

    /**
     * This is null unless one of the ADSLogCode constructors was used.
     */
    public String[] getErrorDetails() {
        return this.errorDetails;
    }

    public ILogCode getErrorCode() {
        return this.errorCode;
    }

    public ADSLogCode getLogCode() {
        return this.errorCode;
    }
}
