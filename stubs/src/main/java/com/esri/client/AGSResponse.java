// Stand-in for the application-server host's service response, written for this project: the body
// a service returns (no host reads the extra response properties here, so they are not kept).
package com.esri.client;

public final class AGSResponse {

    private final byte[] body;

    private AGSResponse(byte[] body, String responseProperties) {
        this.body = body;
    }

    public static AGSResponse newInstance(byte[] body, String responseProperties) {
        return new AGSResponse(body, responseProperties);
    }

    public byte[] getBody() {
        return body;
    }
}
