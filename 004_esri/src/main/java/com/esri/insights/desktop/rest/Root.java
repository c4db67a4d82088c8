/*
 * Readiness endpoint: GET /ready initializes the hosted data store fail-fast and returns no body.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.desktop.services.HostedDataStore;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/")
public class Root {
  @GET
  @Path("/ready")
  public Void content() {
    HostedDataStore.INSTANCE.init(true);
    return null;
  }
}
