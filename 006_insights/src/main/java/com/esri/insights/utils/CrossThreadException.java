/*
 * Checked exception carrying a cause with a caller-supplied stack trace, such as one captured on
 * another thread.
 */
package com.esri.insights.utils;

public class CrossThreadException extends Exception {

    public CrossThreadException(Throwable cause, StackTraceElement[] originalStackTrace) {
        // There is no message and suppression is off, while the stack trace stays writable so the
        // next line can replace it.
        super(null, cause, false, true);
        this.setStackTrace(originalStackTrace);
    }
}
