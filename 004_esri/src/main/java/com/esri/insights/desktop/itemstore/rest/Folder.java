/*
 * Serves REST actions for one user folder, with a null folderId standing for the root. Handlers
 * rename or delete the folder, add plain items, delete items by id, list items and create service
 * items, and they return JSON strings. The checked bad-input cases get an error JSON rather than
 * an exception. createService reads targetType and the createParameters JSON and inserts the item
 * through ItemStore via one of four creators. It then moves the new item into this folder. New
 * items get a random alphanumeric name from makeRandomItemName.
 */
package com.esri.insights.desktop.itemstore.rest;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.connector.DesktopFeatureServer;
import com.esri.insights.desktop.itemstore.folders.Folders;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.itemstore.rest.parameters.CreateParametersFeatureService;
import com.esri.insights.desktop.itemstore.rest.parameters.CreateParametersRelationalCatalogService;
import com.esri.insights.desktop.itemstore.rest.parameters.CreateParametersWorkspace;
import com.esri.insights.desktop.itemstore.services.URLService;
import com.esri.insights.desktop.services.RelationalCatalogServerService;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.rcs.ConnectionProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.lang3.RandomStringUtils;

@Path("/")
public class Folder extends Resource {

  protected static final int NAME_LENGTH = 8;

  /**
   * Unused by the handlers here except delete, which passes it to Folders.deleteFolder.
   */
  protected final String username;
  private final String folderId;

  Folder(final String username, final String folderId) {
    this.username = username;
    this.folderId = folderId;
  }

  static String makeRandomItemName() {
    // Letters and digits, NAME_LENGTH long; nothing here checks for an existing item with the same
    // name.
    return RandomStringUtils.random(NAME_LENGTH, true, true);
  }

  /**
   * delete and updateFolder refuse the root, and addItem skips the move for it.
   */
  public boolean isRoot() {
    return folderId == null; // FIXME have a root folder in data, then get rid of this odd check
  }

  /**
   * POST /content/users/{OWNER_USERNAME}/{OWNER_FOLDER}/delete
   */
  @POST
  @Path("delete")
  public String delete() {
    if (isRoot()) {
      return Rest.error(Errors.INVALID_PARAMETER.exception("Cannot delete root folder")).toString();
    }

    final Json folder = Folders.deleteFolder(username, folderId);
    // A null result from Folders.deleteFolder is reported as success false.
    return new Json().put("success", folder != null).put("folder", folder).toString();
  }

  /**
   * POST /content/users/{OWNER_USERNAME}/{OWNER_FOLDER}/updateFolder
   */
  @POST
  @Path("updateFolder")
  public String updateFolder(@FormParam("newTitle") final String title) {
    if (isRoot()) {
      return Rest.error(Errors.INVALID_PARAMETER.exception("Cannot update root folder title")).toString();
    }

    Folders.updateFolderTitle(folderId, title);
    return Rest.success().toString();
  }

  /**
   * "urlPath": "/content/users/{OWNER_USERNAME}/{OWNER_FOLDER}/addItem"
   */
  @POST
  @Path("/addItem")
  public String addItem(@FormParam("type") final String itemType, @FormParam("title") final String title,
          @FormParam("tags") final String tags, @FormParam("text") final String text,
          @FormParam("description") final String description, @FormParam("licenseInfo") final String licenseInfo) {
    final ItemType type = ItemType.fromText(itemType);
    // Only model, theme and ArcGIS connection items can be added here; any other resolved type
    // yields an error response.
    if (type != ItemType.MODEL && type != ItemType.THEME && type != ItemType.ARCGISCONNECTION) {
      return Rest.error(InsightsException.unknown(itemType + " cannot be added as an item")).toString();
    }

    final String name = makeRandomItemName();
    // Inserted without a folder argument, then moved only when this folder is not the root.
    final String id = ItemStore.insertItem(type, title, tags, text, description, licenseInfo, name, null);

    if (!isRoot()) {
      ItemStore.moveItems(List.of(id), folderId);
    }

    return Rest.success().put("id", id).toString();
  }

  /**
   * POST {ItemStore Service}/content/users/{OWNER_USERNAME}/{OWNER_FOLDER}/deleteItems
   * Takes a comma separated list of item ids.
   *
   * @return json with a "results" list of { "success" : { false, true }, "itemId" : {string} }
   */
  @POST
  @Path("/deleteItems")
  public String deleteItems(@FormParam("items") final String items) {
    final String[] itemIds = items.split(",");
    final List<Json> results = new ArrayList<>(itemIds.length);

    for (final String id : itemIds) {
      // Each id is handled on its own in the given order, and its outcome is paired with the id in
      // the results list.
      final Json result = Item.handleDeleteItem(id, folderId).put("itemId", id);
      results.add(result);
    }

    return new Json().put("results", results).toString();
  }

  /**
   * /content/users/{USERNAME}/{FOLDER}/items
   */
  @Path("/items")
  public Items items() {
    // Lists items scoped to this folder's id, null for root.
    return new Items(folderId);
  }

  @POST
  @Path("/createService")
  public String createService(@FormParam("targetType") final String targetType, @FormParam("createParameters") final String createParameters) {
    final ItemType serviceType = ItemType.fromText(targetType);
    final URLService urlService = new URLService();
    ItemType internalItemType = null;

    // internalItemType comes only from an optional itemType field in createParameters and is used
    // only for workspace services.
    if (createParameters != null) {
      JsonNode paraJsonNode = JsonUtils.toJsonNode(createParameters);
      boolean hasItemType = paraJsonNode.has("itemType");

      if (hasItemType) {
        String typeString = paraJsonNode.get("itemType").asText();
        internalItemType = ItemType.fromText(typeString);
      }
    }

    final Json serviceItemResp;
    if (serviceType == ItemType.RCS) {
      serviceItemResp = createRelationalCatalogService(createParameters, serviceType, urlService);
    } else if (serviceType == ItemType.WORKSPACESERVICE) {
      serviceItemResp = createWorkspaceService(createParameters, serviceType, urlService, internalItemType);
    } else if (serviceType == ItemType.ARCGISCONNECTION) {
      serviceItemResp = createArcGISConnection(serviceType);
    } else if (serviceType == ItemType.FEATURESERVICE) {
      serviceItemResp = createFeatureService(createParameters, urlService);
    } else {
      return Rest.error(Errors.INVALID_PARAMETER.exception("unsupported service type")).toString();
    }

    // Every creator's response carries itemId, which is then moved into this folder (null id for
    // root).
    final String itemId = serviceItemResp.toJsonNode().get("itemId").asText();
    ItemStore.moveItems(List.of(itemId), folderId);
    return serviceItemResp.toString();
  }

  /**
   * The same id fills itemId and serviceItemId, and the url is repeated unchanged under serviceurl
   * and encodedServiceURL.
   */
  private static Json serviceResponseJson(final String id, final String name, final String url, final ItemType serviceType) {
    return Rest.success().
            put("itemId", id).
            put("name", name).
            put("serviceItemId", id).
            put("type", serviceType.itemStoreType()).
            put("serviceurl", url).
            put("encodedServiceURL", url);
  }

  private static Json createRelationalCatalogService(final String createParameters, final ItemType serviceType, final URLService urlService) {
    final CreateParametersRelationalCatalogService params = JsonUtils.fromJson(createParameters, CreateParametersRelationalCatalogService.class);

    final ConnectionProperties cleartextProperties = params.getConnectionProperties();
    // Only the encrypted properties are passed to ItemStore; the cleartext ones stay in params.
    final ConnectionProperties encryptedConnection = RelationalCatalogServerService.encryptConnectionProperties(cleartextProperties);

    final String name = params.getName();
    final String id = ItemStore.insertRCS(name, encryptedConnection);
    final String url = urlService.buildUrl(serviceType.itemStoreType(), name);

    return serviceResponseJson(id, name, url, serviceType);
  }

  private static Json createWorkspaceService(final String createParameters, final ItemType serviceType,
          final URLService urlService, final ItemType internalItemType) {

    final CreateParametersWorkspace params = JsonUtils.fromJson(createParameters, CreateParametersWorkspace.class);

    final String name = params.getName();
    // The row is inserted first so its id can key the workspace definition created next.
    final String id = ItemStore.insertWorkspace(name, internalItemType);

    final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
    workspaceDefinitionService.createWorkspace(params.getName(), id);

    final String url = urlService.buildUrl(serviceType.itemStoreType(), name);

    return serviceResponseJson(id, name, url, serviceType);
  }

  private static Json createFeatureService(final String createParameters, final URLService urlService) {
    final ItemType serviceType = ItemType.FEATURESERVICE;

    final CreateParametersFeatureService params = JsonUtils.fromJson(createParameters, CreateParametersFeatureService.class);

    final String name = params.getName();

    final String title = params.getTitle();

    // Inserted first to obtain the id that DesktopFeatureServer needs; its JSON is then written as
    // the item's text, along with the title, through ItemStore.update with ANY_FOLDER.
    final String id = ItemStore.insertFeatureService(name);

    final String url = urlService.buildUrl(serviceType.itemStoreType(), name);

    final DesktopFeatureServer featureServer = new DesktopFeatureServer(name, id, params.getWorkspaceId(),
            params.getWorkspaceName(), params.getDatasetIds(), params.islimitSingleLayer());

    ItemStore.update(id, ItemStore.ANY_FOLDER, title, null,
            JsonUtils.toJsonNode(featureServer).toString(), null, null, null);

    return serviceResponseJson(id, name, url, serviceType);
  }

  private static Json createArcGISConnection(final ItemType serviceType) {
    // Uses no create parameters: a random name, other fields null, and a response without name or
    // url.
    final String name = makeRandomItemName();
    final String id = ItemStore.insertItem(serviceType, null, null, null, null, null, name, null);
    return Rest.success().put("itemId", id).put("serviceItemId", id).put("type", serviceType.itemStoreType());
  }

}
