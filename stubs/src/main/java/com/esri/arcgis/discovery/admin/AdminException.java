// Stand-in for the application-server host's AdminException, written for this project: a failed
// administrative operation.
package com.esri.arcgis.discovery.admin;

public class AdminException extends Exception {

    public AdminException(int code, String message) {
        super(message);
    }

    public AdminException(int code, String message, Throwable cause) {
        super(message, cause);
    }
}
