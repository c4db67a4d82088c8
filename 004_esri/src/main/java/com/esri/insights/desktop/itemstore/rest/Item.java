/*
 * REST endpoints for a single stored item, reached under an item id and bound to an optional
 * folder given at construction. Each endpoint looks the item up through the item store with that
 * folder, then reads, updates, shares, unshares or deletes it, and returns a JSON string built
 * with the shared success and error helpers. Deleting a workspace-service or feature-service item
 * also removes the workspace behind it. Updating an item with no type, or a workspace-service
 * type, also pushes its text into the workspace definition.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.Workspace;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.DesktopConnectorStore;
import com.esri.insights.desktop.DesktopUser;
import com.esri.insights.desktop.DesktopWorkspace;
import com.esri.insights.desktop.WorkspaceServiceDefinition;
import com.esri.insights.desktop.connector.DesktopFeatureServer;
import com.esri.insights.desktop.itemstore.itemgroup.ItemGroup;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.itemstore.itemstore.Update;
import com.esri.insights.desktop.itemstore.services.URLService;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.sql.DataSource;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.commons.lang3.StringUtils;

@Path("/")
public class Item extends Resource {

    /**
     * Folder passed to every item store call, so lookups, updates and deletes only see items in
     * that folder; null is allowed.
     */
    private final String folder;

    public Item(@Nullable String folder) {
        this.folder = folder;
    }

    /**
     * Returns the clear marker only when the flag is set and the value is non-null but blank. With
     * the flag true, "  " gives CLEAR_VALUE while null stays null; with the flag false, "  " is
     * passed through unchanged.
     */
    private static Object handleClearEmptyFields(boolean clearEmptyFields, String value) {
        return clearEmptyFields && (value != null && StringUtils.isBlank(value)) ? Update.CLEAR_VALUE : value;
    }

    private static Json createItemNotFoundError(String itemId) {
        return Rest.error(InsightsException.invalidParameters("itemId", "Item not found:" + itemId));
    }

    /**
     * Item-store delete must succeed before any workspace is touched. If the workspace cleanup
     * then throws, the item is already gone and the error reply still carries the id.
     */
    static Json handleDeleteItem(String id, @Nullable String folder) {
        Json item = ItemStore.findItem(id, folder);
        // A missing item maps to the invalid-parameter error, which the error helper reports with
        // code 400.
        if (item == null) {
            return Rest.error(Errors.INVALID_PARAMETER.exception());
        }
        JsonNode itemJson = item.toJsonNode();
        ItemType type = ItemType.fromText(itemJson.get("type").asText());
        JsonNode itemData = null;
        if (type == ItemType.FEATURESERVICE) {
            // Feature-service data is read before the delete, because the workspace name it holds
            // is needed once the item is removed.
            itemData = ItemStore.findItemData(id, folder);
        }
        if (!ItemStore.delete(id, folder)) {
            return Rest.error("Could not delete item" + (folder == null ? "." : " from folder."));
        }
        try {
            if (type == ItemType.WORKSPACESERVICE) {
                String workspaceName = itemJson.get("name").asText();
                // Workspace-service items name their workspace directly in the item's "name"
                // field.
                handleDeleteWorkspace(workspaceName);
            } else if (type == ItemType.FEATURESERVICE) {
                DesktopFeatureServer featureServer = JsonUtils.fromJson(itemData, DesktopFeatureServer.class);
                handleDeleteWorkspace(featureServer.getWorkspaceName());
            }
            return Rest.success().put("id", id);
        } catch (Exception e) {
            return Rest.error(e).put("id", id);
        }
    }

    /**
     * Resolves the workspace definition by name, then deletes the workspace's own data through a
     * desktop workspace built on the definition service's data source. Only after that does it
     * remove the definition by its UUID.
     */
    private static void handleDeleteWorkspace(String workspaceName) {
        // delete the workspace after the item succeeds the deletion
        WorkspaceDefinitionService workspaceDefService = new WorkspaceDefinitionService();
        WorkspaceServiceDefinition workspaceDef = workspaceDefService.getWorkspaceDefinition(workspaceName);
        DataSource dataSource = workspaceDefService.getDatasource();
        DesktopConnectorStore connectorStore = new DesktopConnectorStore(dataSource, null, null);
        String workspaceId = workspaceDef.getWorkspaceUUID();
        Workspace workspace = new DesktopWorkspace(workspaceId, dataSource, connectorStore, null);
        workspace.delete();
        workspaceDefService.delete(workspaceId);
    }

    /**
     * The id comes from the "id" form field or the itemId path segment. The last update argument
     * is passed as null. A failed update returns the invalid-parameter error (code 400) without
     * touching any workspace.
     */
    @POST
    @Path("/update")
    public String update(@FormParam("id") @PathParam("itemId") String id, @FormParam("title") String title,
                         @FormParam("type") String type, @FormParam("tags") String tags, @FormParam("text") String text,
                         @FormParam("description") String description, @FormParam("licenseInfo") String licenseInfo,
                         @FormParam("clearEmptyFields") @DefaultValue("false") boolean clearEmptyFields) {
        boolean itemWasUpdated = ItemStore.update(id, folder, handleClearEmptyFields(clearEmptyFields, title),
                handleClearEmptyFields(clearEmptyFields, tags), handleClearEmptyFields(clearEmptyFields, text),
                handleClearEmptyFields(clearEmptyFields, description), handleClearEmptyFields(clearEmptyFields, licenseInfo), null);
        if (!itemWasUpdated) {
            return Rest.error(Errors.INVALID_PARAMETER.exception()).toString();
        } else {
            // A missing type is treated like a workspace-service item, so the workspace definition
            // is updated with the new text.
            if (type == null || ItemType.fromText(type) == ItemType.WORKSPACESERVICE) {
                WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
                workspaceDefinitionService.updateWorkspace(id, text);
            }
        }
        return Rest.success().put("id", id).toString();
    }

    /**
     * With the flag set, a blank status becomes null; otherwise the status is stored as given.
     * This endpoint always reports success.
     */
    @POST
    @Path("/setContentStatus")
    public static String setContentStatus(@PathParam("itemId") String id, @FormParam("status") String status,
                         @FormParam("clearEmptyFields") @DefaultValue("false") boolean clearEmptyFields) {
        ItemStore.setContentStatus(id, (clearEmptyFields && StringUtils.isBlank(status)) ? null : status);
        return Rest.success().put("id", id).toString();
    }

    @POST
    @Path("/delete")
    public String delete(@PathParam("itemId") String id) {
        return handleDeleteItem(id, folder).toString();
    }

    /**
     * The groups parameter is a comma-separated list, de-duplicated by the set. Only groups the
     * item currently belongs to are deleted, so unknown names are skipped. The reply holds only
     * the item id, with no success flag.
     */
    @POST
    @Path("/unshare")
    public String unshare(@FormParam("items") @PathParam("itemId") String itemId, @FormParam("groups") String groups) {
        if (ItemStore.findItem(itemId, folder) == null) {
            return createItemNotFoundError(itemId).toString();
        }
        Set<String> currentGroups = ItemGroup.searchGroups(itemId);
        Set<String> groupsToRemove = new HashSet<>(Arrays.asList(groups.split(",")));
        for (String group : groupsToRemove) {
            if (currentGroups.contains(group)) {
                ItemGroup.delete(group, itemId);
            }
        }
        return new Json().put("itemId", itemId).toString();
    }

    /**
     * Only groups not already linked to the item are inserted. With current groups {a} and groups
     * "a,b,b", a single link to b is added.
     */
    @POST
    @Path("/share")
    public String share(@FormParam("items") @PathParam("itemId") String itemId, @FormParam("groups") String groups) {
        if (ItemStore.findItem(itemId, folder) == null) {
            return createItemNotFoundError(itemId).toString();
        }
        Set<String> currentGroups = ItemGroup.searchGroups(itemId);
        Set<String> newGroups = new HashSet<>(Arrays.asList(groups.split(",")));
        for (String newGroup : newGroups) {
            if (!currentGroups.contains(newGroup)) {
                ItemGroup.insert(newGroup, itemId);
            }
        }
        return new Json().put("itemId", itemId).toString();
    }

    @GET
    @Path("/")
    public String item(@PathParam("itemId") String itemId) {
        Json result = ItemStore.findItem(itemId, folder);
        if (result == null) {
            return createItemNotFoundError(itemId).toString();
        }
        String type = result.toJsonNode().get("type").asText();
        String name = result.toJsonNode().get("name").asText();
        ItemType itemType = ItemType.fromText(type);
        if (ItemType.hasURL(itemType)) {
            URLService urlService = new URLService();
            result.put("url", urlService.buildUrl(type, name));
        }
        result.put("owner", DesktopUser.INSTANCE.getName());
        return result.toJsonNode().toString();
    }

    @GET
    @Path("/data")
    public String data(@PathParam("itemId") String itemId) {
        // Returns the item's stored data node as is, or the not-found error when the item store
        // has none.
        JsonNode result = ItemStore.findItemData(itemId, folder);
        if (result == null) {
            return createItemNotFoundError(itemId).toString();
        }
        return result.toString();
    }

}
