// Stand-in for the application-server host's app request handler interface, written for this
// project: what the host calls for each request to the app's own paths.
package com.esri.client.app.insights;

import com.esri.rf.RRequest;

import java.io.IOException;

public interface InsightsHandler {

    void service(RRequest request) throws IOException;
}
