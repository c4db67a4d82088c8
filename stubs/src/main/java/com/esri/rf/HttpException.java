// Stand-in for the application-server host's HttpException, written for this project: a failure
// that the host answers with the given HTTP status and message.
package com.esri.rf;

public class HttpException extends RuntimeException {

    private final int status;

    public HttpException(String message) {
        this(500, message);
    }

    public HttpException(int status, String message) {
        this(status, status, message);
    }

    public HttpException(int status, int code, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
