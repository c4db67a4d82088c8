// Stand-in for the application-server host's schema response, written for this project.
package com.esri.client;

public class AGSSchemaResponse {
}
