/*
 * Serves REST requests addressed to one desktop workspace. handle builds the per-request objects
 * that both branches share: a definition service, its data source, and a connector store that
 * resolves connectors from the item store. Admin requests then run an admin action. Other requests
 * get a WorkspaceService, query, insert and upload handling built around the named workspace, and
 * the split path is handed to WorkspaceResourceDesktop. Workspaces are loaded through a
 * WorkspaceStore lambda that first fetches the workspace's portal item, so portal failures surface
 * before any workspace object exists. The only admin action is deletion, which removes the
 * workspace data and then its definition.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.AsyncToolChainExecutor;
import com.esri.insights.ConnectorStore;
import com.esri.insights.Insert;
import com.esri.insights.Query;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.UploadedFile;
import com.esri.insights.WorkspaceService;
import com.esri.insights.WorkspaceStore;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.DesktopConnectorStore;
import com.esri.insights.desktop.DesktopFeatureServicePublisher;
import com.esri.insights.desktop.DesktopWorkspace;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.WorkspaceResourceDesktop;
import com.esri.insights.desktop.WorkspaceServiceDefinition;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.desktopagol.UploadedFileImpl;
import com.esri.insights.portal.PortalServiceItemFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public final class RequestHandlerWorkspace {
  private static final Logger LOG = LoggerFactory.getLogger(RequestHandlerWorkspace.class);

  private RequestHandlerWorkspace() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Fetches the portal item for a service item id with GET /content/items/{id}. A RequestException
   * whose code maps to an authentication error is rethrown as that error; every other code is
   * wrapped by InsightsException.propagate.
   */
  private static JsonNode getWorkspaceItem(String itemId, RequestService requestService) {
    String url = String.format("/content/items/%s", itemId);
    try {
      return requestService.portal().get(url).cache().send();
    } catch (RequestException e) {
      Optional<RequestException.AuthenticationError> authenticationError =
          RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      }
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Builds a workspace object from a stored definition, identified by the definition's UUID and
   * service item id, using the caller's data source and connector store.
   */
  private static DesktopWorkspace createWorkspace(
      ConnectorStore connectorStore,
      DataSource dataSource,
      WorkspaceServiceDefinition workspaceServiceDefinition) {
    return new DesktopWorkspace(
        workspaceServiceDefinition.getWorkspaceUUID(),
        dataSource,
        connectorStore,
        workspaceServiceDefinition.getServiceItemId());
  }

  static void handle(
      HttpServletRequest request,
      HttpServletResponse response,
      String workspaceName,
      String path,
      RequestServiceDesktop requestService,
      boolean isAdminRequest,
      RequestContext requestContext) {
    // These are built anew on every call and shared by the admin and workspace branches;
    // connectors are resolved by id as RCS items from the item store.
    WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
    DataSource dataSource = workspaceDefinitionService.getDatasource();
    DesktopConnectorStore connectorStore =
        new DesktopConnectorStore(
            dataSource,
            connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
            new DesktopServiceBundle(requestService));

    if (isAdminRequest) {
      handleAdminRequest(
          response, workspaceName, path, connectorStore, dataSource, workspaceDefinitionService);
    } else {
      WorkspaceStore workspaceStore =
          name -> {
            final WorkspaceServiceDefinition workspaceDefinition =
                workspaceDefinitionService.getWorkspaceDefinition(name);
            getWorkspaceItem(workspaceDefinition.getServiceItemId(), requestService);

            return createWorkspace(connectorStore, dataSource, workspaceDefinition);
          };

      ToolChainExecutor toolChainExecutor =
          new AsyncToolChainExecutor(connectorStore, null, requestContext);
      // The cast holds because this store only returns objects built by createWorkspace.
      DesktopWorkspace workspace = (DesktopWorkspace) workspaceStore.get(workspaceName);
      DesktopFeatureServicePublisher desktopFeatureServicePublisher =
          new DesktopFeatureServicePublisher(
              requestService, workspace, connectorStore, dataSource);
      WorkspaceService workspaceService =
          new WorkspaceService(
              toolChainExecutor,
              workspace,
              new PortalServiceItemFactory(requestService),
              workspaceStore,
              desktopFeatureServicePublisher);
      Query query = new Query(connectorStore, requestContext);
      Insert insert = new Insert<>(connectorStore, workspace::updateResult);
      UploadedFile uploadedFile = new UploadedFileImpl(request);
      WorkspaceResourceDesktop workspaceResource =
          new WorkspaceResourceDesktop(
              workspaceService,
              query,
              insert,
              request,
              response,
              uploadedFile,
              requestService,
              requestContext);
      // Segments come from String.split, which drops trailing empties: "a/b/" gives [a, b], "/a"
      // gives ["", a], and a null or empty path gives an empty list.
      workspaceResource.handle(
          StringUtils.isEmpty(path) ? new ArrayList<>() : Arrays.asList(path.split("/")));
    }
  }

  private static void handleAdminRequest(
      HttpServletResponse response,
      String workspaceName,
      String path,
      ConnectorStore connectorStore,
      DataSource dataSource,
      WorkspaceDefinitionService workspaceDefinitionService) {
    // Only the path "delete" is acted on; any other admin path returns without writing to the
    // response.
    if ("delete".equals(path)) {
      handleDeleteWorkspace(
          response, workspaceName, connectorStore, dataSource, workspaceDefinitionService);
    }
  }

  private static void handleDeleteWorkspace(
      HttpServletResponse response,
      String workspaceName,
      ConnectorStore connectorStore,
      DataSource dataSource,
      WorkspaceDefinitionService workspaceDefinitionService) {
    final WorkspaceServiceDefinition workspaceDefinition;
    // Any failure to load the definition is logged and answered with an error body carrying code
    // 400 instead of propagating.
    try {
      workspaceDefinition = workspaceDefinitionService.getWorkspaceDefinition(workspaceName);
    } catch (Exception e) {
      LOG.error("Failed to get workspace definition", e);
      RequestHandler.sendResponse(
          response, new Json().put("error", new Json().put("code", 400)));
      return;
    }

    // The workspace is rebuilt before the definition record is removed, because its id and service
    // item id come from that record.
    DesktopWorkspace workspace = createWorkspace(connectorStore, dataSource, workspaceDefinition);

    // Workspace data goes first, then its definition; if workspace.delete throws, the definition
    // stays and no success body is sent.
    workspace.delete();
    workspaceDefinitionService.delete(workspaceDefinition.getWorkspaceUUID());

    RequestHandler.sendResponse(response, new Json().put("success", true).toJsonNode());
  }
}
