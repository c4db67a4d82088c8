// Stand-in for the application-server host's request handler interface, written for this project:
// what the host calls for each request to a handler's paths.
package com.esri.rf;

public interface RHandler {

    void service(RRequest request);
}
