/*
 * An ADSException that keeps the log code and detail strings it was built with and returns them
 * from its getters, reporting the same object as both error code and log code. Both constructors
 * also push the details onto the log code through setDetails, so the code's own message reflects
 * this exception.
 */
package com.esri.ads2.exceptions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ILogCode;

/**
 * An internal error has occurred
 * 
 * This is a ADSException which keeps its log code and error details
 */
public class ADSInternalException extends ADSException {

	private static final long serialVersionUID = -2153256823661407568L;

	private ADSLogCode errorCode;

	private String[] errorDetails;

	public ADSInternalException(ADSLogCode errorCode, Exception ex,
                                     String... errorDetails) {
		super(errorCode, ex, errorDetails);
		this.errorCode = errorCode;
		// This mutates the passed code object, so a later exception built with the same code
		// replaces these details on it.
		this.errorCode.setDetails(errorDetails);
		this.errorDetails = errorDetails;
	}

	public ADSInternalException(ADSLogCode errorCode, String... errorDetails) {
		super(errorCode,errorDetails);
		this.errorCode = errorCode;
		this.errorCode.setDetails(errorDetails);
		this.errorDetails = errorDetails;
	}

	@Override
	public String[] getErrorDetails() {
		return errorDetails;
	}

	@Override
	public ILogCode getErrorCode() {
		return errorCode;
	}

	@Override
	public ADSLogCode getLogCode() { return errorCode; }
}
