// Stand-in for RendererException of the maker's com.esri.common.renderer library (not served by any
// registry): a failure of renderer generation, with its error code.
package com.esri.common.renderer;

public class RendererException extends Exception {

    public RendererException(RendererErrorCode errorCode, Throwable cause) {
        super(errorCode + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
    }
}
