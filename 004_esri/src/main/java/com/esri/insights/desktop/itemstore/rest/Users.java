/*
 * Resolves the username path segment to a new user content resource on each request.
 */
package com.esri.insights.desktop.itemstore.rest;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/")
public class Users extends Resource {

    @Path("/{username}")
    public User user(@PathParam("username") String username) {
        return new User(username);
    }

}
