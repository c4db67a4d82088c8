/*
 * Routes /{groupId} to a new Group, which reads groupId itself.
 */
package com.esri.insights.desktop.itemstore.rest;

import javax.ws.rs.Path;

@Path("/")
public class Groups extends Resource {

  @Path("/{groupId}")
  public Group group() {
    return new Group();
  }

}
