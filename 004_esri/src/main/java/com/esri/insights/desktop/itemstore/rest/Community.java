package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.json.Json;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/")
public class Community extends Resource {

  @GET
  @Path("/groups")
  public String group(@QueryParam("q") final String q) {
    // Answers the basemap gallery group query with a fixed, successful group search result
    if ("BasemapGalleryGroupQuery".equals(q)) {
      // The response is a single fixed group with start 1 and total 1.
      final Json result = new Json().put("id", "BasemapGalleryGroup");
      final List<Json> results = new ArrayList<>();
      results.add(result);
      Json response = new Json().put("start", 1).put("total", 1).put("results", results);
      return response.toJsonNode().toString();
    } else {
      // Any other query gets an empty body. A null q gets the same.
      return "";
    }
  }

}
