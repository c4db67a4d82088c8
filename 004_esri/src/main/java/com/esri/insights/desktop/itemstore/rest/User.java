/*
 * Content endpoints for one user: listing and creating that user's folders, moving items between
 * folders, and resolving a folder id to a folder resource. It extends the folder resource with a
 * null folder, so item operations on the user path act on the root.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.folders.Folders;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/")
public class User extends Folder {

    User(String username) {
        super(username, null);
    }

    @GET
    @Path("/")
    public String userContent() {
        // The username field comes from the folder base class, set by the constructor.
        List<Json> folders = Folders.listAllFolders(username);
        return new Json()
                .put("folders", folders).toString();
    }

    @POST
    @Path("/createFolder")
    public String createFolder(@FormParam("title") String title) {
        Json folder = Folders.createFolder(username, title);
        return Rest.success().put(Rest.FOLDER_PROP, folder).toString();
    }

    @POST
    @Path("/moveItems")
    public static String moveItems(@PathParam("username") String username, @FormParam("items") String itemsParam, @FormParam("folder") String folder) {
        List<String> items = itemsParam == null ? List.of() : Arrays.asList(itemsParam.split(","));
        folder = folder == null || "/".equals(folder) ? null : folder;
        return new Json()
                .put(Rest.RESULTS_PROP, ItemStore.moveItems(items, folder)).toString();
    }

    @Path("/{folderId}")
    public Folder folder(@PathParam("folderId") String folderId) {
        return new Folder(username, folderId);
    }

}
