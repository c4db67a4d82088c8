/*
 * Carries one log record to the platform logger as a name, a numeric code and finished text, all
 * fixed at construction. Format-based records use SLF4J's {} substitution and get the UNKNOWN
 * code; code-based records take both number and text from the LogCode.
 */
package com.esri.insights.log;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

class LogCodeImpl implements com.esri.arcgis.discovery.logging.LogCode {
    private final String name;
    private String message;
    private final int code;

    public LogCodeImpl(String name, String format, Object... args) {
        this.name = name;
        this.code = LogCode.UNKNOWN.getCode();
        FormattingTuple fmt = MessageFormatter.arrayFormat(format, args);
        String msg = fmt.getMessage();
        Throwable throwable = fmt.getThrowable();
        // A trailing Throwable that no {} consumes comes back as the tuple's throwable, so
        // error("load failed", ex) yields "load failed [" plus ex's full stack trace plus "]".
        if(throwable != null) {
            message = msg + " [" + ExceptionUtils.getStackTrace(throwable) + "]";
        } else {
            message = msg;
        }
    }

    public LogCodeImpl(String name, LogCode logCode, Object... args) {
        this.name = name;
        this.code = logCode.getCode();
        this.message = logCode.toMessage(true, args);
    }

    public String getName() {
        return name;
    }

    public int value() {
        return code;
    }

    public String message() {
        return message;
    }
}
