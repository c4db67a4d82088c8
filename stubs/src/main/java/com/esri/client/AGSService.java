// Stand-in for the application-server host's service interface, written for this project: what
// the host calls for each request to a service.
package com.esri.client;

public interface AGSService {

    AGSResponse handleRequest(AGSRequest request);

    AGSSchemaResponse getSchema(AGSSchemaRequest request);
}
