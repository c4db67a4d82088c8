// Stand-in for the application-server host's service response, written for this project: the body
// a service returns and the extra response properties (JSON text, e.g. headers) for the host.
package com.esri.client;

public final class AGSResponse {

    private final byte[] body;
    private final String responseProperties;

    private AGSResponse(byte[] body, String responseProperties) {
        this.body = body;
        this.responseProperties = responseProperties;
    }

    public static AGSResponse newInstance(byte[] body, String responseProperties) {
        return new AGSResponse(body, responseProperties);
    }

    public byte[] getBody() {
        return body;
    }

    public String getResponseProperties() {
        return responseProperties;
    }
}
