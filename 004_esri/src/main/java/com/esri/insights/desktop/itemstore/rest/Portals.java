/*
 * Portal endpoints. "self" is handed off to the self resource, and service-name availability is
 * answered by looking the name up in the item store for the given service type.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/")
public class Portals extends Resource {

    @Path("/self")
    public Self self() {
        return new Self();
    }
    
    @GET
    @Path("/{orgId}/isServiceNameAvailable")
	public String isServiceNameAvailable(@QueryParam("name") String name, @QueryParam("type") String type) {
    	ItemType serviceType = ItemType.fromText(type);
        // A name is available when the store finds no service of that name and type.
        boolean available = ItemStore.findService(name, serviceType) == null;
        Json json = new Json().put("available", available);
        return json.toJsonNode().toString();
    }
}
