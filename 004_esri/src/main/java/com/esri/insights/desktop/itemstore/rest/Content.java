/*
 * Routes JAX-RS content sub-paths to new Users, Listings, Groups and Items resources; the items
 * route gets an Items with no folder id.
 */
package com.esri.insights.desktop.itemstore.rest;

import javax.ws.rs.Path;

@Path("/")
public class Content extends Resource {

  @Path("/users")
  public Users users() {
    return new Users();
  }

  @Path("/listings")
  public Listings listings() {
    return new Listings();
  }

  @Path("/groups")
  public Groups groups() {
    return new Groups();
  }

  @Path("/items")
  public Items items() {
    return new Items(null);
  }

}
