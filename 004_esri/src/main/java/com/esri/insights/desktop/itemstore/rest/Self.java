/*
 * Portal self-description for the desktop app: one local user with fixed profile fields and two
 * publishing privileges, the default basemap and extent, and app info. A second endpoint lists one
 * hosted server under the desktop portal's host and port.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.DesktopPortal;
import com.esri.insights.desktop.DesktopUser;
import com.esri.insights.desktop.itemstore.services.Basemaps;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.commons.lang3.RandomStringUtils;

@Path("/")
public class Self extends Resource {

    @GET
    @Path("/")
    public String self() {
        String favGroupId = "LocalUserFavGroup";
        String orgId = "LocalOrgId";
        List<String> privileges = Arrays.asList(
                "portal:publisher:publishFeatures",
                "portal:user:createItem"
        );
        Json user = new Json()
                .put("username", DesktopUser.INSTANCE.getName())
                .put("firstName", "Firstname")
                .put("lastName", "Lastname")
                .put("fullName", "Firstname Lastname")
                .put("email", "user@portal.example")
                .put("favGroupId", favGroupId)
                .put("orgId", orgId)
                .putStrings("privileges", privileges)
                ;
        // Eight random letters and digits, generated anew on every call, so the app item id
        // changes between requests.
        String itemId = RandomStringUtils.random(8, true, true);
        Json appInfo = new Json().put("appId", "arcgisInsights").put("itemId", itemId);
        String basemapGalleryGroupQuery = "BasemapGalleryGroupQuery";
        JsonNode defaultBasemap = Basemaps.getDefaultBasemap();
        Json defaultExtent = Basemaps.DEFAULT_EXTENT;
        Json json = new Json()
                .put("portalHostName", DesktopPortal.HOST_AND_PORT)
                .put("id", "jetty")
                .put("user", user)
                .put("defaultExtent", defaultExtent)
                .put("defaultBasemap", defaultBasemap)
                .put("basemapGalleryGroupQuery", basemapGalleryGroupQuery)
                .put("appInfo", appInfo);
        return json.toJsonNode().toString();
    }

    @GET
    @Path("/servers")
    public String servers() {
        String url = DesktopPortal.HOST_AND_PORT + "/server/desktop";
        // One entry with id 1, whose url and adminUrl are both the same desktop server path.
        Json server = new Json().put("id", 1).put("isHosted", true).put("url", url).put("adminUrl", url);
        Json json = new Json().put("servers", Arrays.asList(server));
        return json.toJsonNode().toString();
    }
}
