// Stand-in for the application-server host's AdminException, written for this project: a failed
// administrative operation, with its code (an HTTP-like status).
package com.esri.arcgis.discovery.admin;

public class AdminException extends Exception {

    private final int code;

    public AdminException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AdminException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
