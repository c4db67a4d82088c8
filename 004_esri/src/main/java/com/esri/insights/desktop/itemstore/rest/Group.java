/*
 * Returns the items of the group named by the groupId path parameter, taken from the Groups route,
 * as JSON with an items array and a total equal to its size.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/")
public class Group extends Resource {

  @GET
  @Path("/")
  public String group(@PathParam("groupId") final String groupId) {
    final List<Json> items = ItemStore.findGroupMembers(groupId);
    Json json = new Json().put("items", JsonUtils.toJsonNode(items)).put("total", items.size());
    return json.toJsonNode().toString();
  }

}
