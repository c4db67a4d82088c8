// Stand-in for the application-server host's schema request, written for this project.
package com.esri.client;

public class AGSSchemaRequest {
}
