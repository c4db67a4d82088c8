/*
 * Exception that carries the Error of a failed result; from() lifts it out of an ErrorResult.
 */
package com.esri.insights.api;

public class InvalidResultException extends InsightsException {

    public InvalidResultException(Error error) {
        super(error);
    }

    public static InvalidResultException from(ErrorResult errorResult) {
        return new InvalidResultException(errorResult.getError());
    }
}
