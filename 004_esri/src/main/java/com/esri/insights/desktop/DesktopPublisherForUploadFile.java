/*
 * Publishes uploaded data files to a feature service item. It first creates a new workspace with
 * random names, then finds the portal workspace item behind the given service URL. Next it writes
 * each file into the database as one workspace result, with references to its table and layer.
 * Last, it stores a DesktopFeatureServer description listing those result ids as the item's data.
 * The workspace must exist before any file is written, and all files are written before the item
 * is updated, so every dataset id is known.
 */
package com.esri.insights.desktop;

import com.esri.insights.ConnectorStore;
import com.esri.insights.FeatureServicePublisherForFile;
import com.esri.insights.PortalServices;
import com.esri.insights.Workspace;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.esri.insights.desktop.connector.AdminFeatureServiceInfoProviderDesktop;
import com.esri.insights.desktop.connector.DesktopConnector;
import com.esri.insights.desktop.connector.DesktopFeatureServer;
import com.esri.insights.desktop.connector.tools.UploadFileDesktop;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.responses.WorkspaceItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Writes uploaded data files into a new workspace and links them to a feature service item
 *
 */
public class DesktopPublisherForUploadFile implements FeatureServicePublisherForFile {
  /**
   * Length of the generated workspace item id. That id is made of digits only, since letters are
   * turned off and numbers on.
   */
  private static final int LENGTH = 32;

  private final RequestService requestService;
  private final ConnectorStore connectorStore;
  private final WorkspaceDefinitionService workspaceDefinitionService;
  private final DataSource dataSource;
  private final InsertService<PostgresDataset> insertService;
  private final String username;

  public DesktopPublisherForUploadFile(RequestService requestService,
                                       ConnectorStore connectorStore,
                                       WorkspaceDefinitionService workspaceDefinitionService,
                                       InsertService<PostgresDataset> insertService,
                                       String username) {
    this.requestService = requestService;
    this.connectorStore = connectorStore;
    this.workspaceDefinitionService = workspaceDefinitionService;
    // The data source comes from the definition service, so workspace storage and uploaded tables
    // share one database.
    this.dataSource = workspaceDefinitionService.getDatasource();
    this.insertService = insertService;
    this.username = username;
  }

  /**
   * The workspace is bound to the UUID and service item id of the definition and shares this
   * publisher's data source and connector store.
   */
  protected Workspace makeWorkspace(WorkspaceServiceDefinition definition) {
    return new DesktopWorkspace(definition.getWorkspaceUUID(),
            dataSource,
            connectorStore,
            definition.getServiceItemId()
    );
  }

  @Override
  public void publish(List<DataFile> tables, String serviceItemUrl, CancellationService cancellationService) {
    // An 8-character alphanumeric name is the key used to read the definition back just after it
    // is created.
    String workspaceName = RandomStringUtils.randomAlphanumeric(8);
    String workspaceItemId = RandomStringUtils.random(LENGTH, false, true);
    workspaceDefinitionService.createWorkspace(workspaceName, workspaceItemId);
    WorkspaceServiceDefinition wsdef = workspaceDefinitionService.getWorkspaceDefinition(workspaceName);
    Workspace workspace = makeWorkspace(wsdef);

    // Look up the feature service item
    AdminFeatureServiceInfoProviderDesktop adminFsProvider = new AdminFeatureServiceInfoProviderDesktop(requestService);
    // The service URL is resolved to its admin info, whose service item id is then used to load
    // the portal workspace item.
    AdminFeatureServiceInfo adminFSInfo = adminFsProvider.getInfo(serviceItemUrl);
    WorkspaceItem workspaceItem = PortalServices.getWorkspaceItem(requestService, adminFSInfo.getServiceItemId());

    // Insert data files into database
    List<String> datasetIds = tables.stream()
            .map(f -> writeDataFileToDatabase(workspace, f, cancellationService))
            .collect(Collectors.toList());

    // Update feature service item data
    DesktopFeatureServer fds = new DesktopFeatureServer(workspaceItem.getTitle(),
            workspaceItem.getId(),
            wsdef.getWorkspaceUUID(),
            workspaceName,
            datasetIds,
            false);

    // The feature server description is turned into a JSON string and stored as the workspace
    // item's data.
    String data = JsonUtils.toJsonNode(fds).toString();
    PortalServices.updateWorkspaceItem(requestService, username, workspaceItem.getId(), null, data);
  }

  private String writeDataFileToDatabase(Workspace workspace, DataFile f, CancellationService cancellationService) {
    // Checked only when assertions are enabled; the handler below is built with
    // DesktopConnector.SPATIAL_TYPE.
    assert DesktopConnector.SPATIAL_TYPE == SpatialType.SDE;
    // A new upload handler, with its own SDE spatial reference service, is made for each file.
    UploadFile uploadHandler = new UploadFileDesktop(dataSource,
            new SdeSpatialReferenceService(dataSource),
            DesktopConnector.SPATIAL_TYPE,
            "desktop-connector");
    // The file's rows are passed as an iterator, together with the cancellation service.
    UploadFile.Result result = uploadHandler.insertValuesToDatabase(
            insertService,
            f.getTable(),
            f.getGeometryFormat(),
            f.values().iterator(),
            cancellationService
    );
    // A new result id is made first, then filled with the inserted dataset. It is then linked to
    // both the created table id and the layer name, so the feature service can find each one.
    String datasetId = workspace.newResult();
    workspace.updateResult(datasetId, result.dataset);
    workspace.addReference(datasetId, new Reference(Reference.Type.TABLE, result.tableId));
    workspace.addReference(datasetId, new Reference(Reference.Type.INSIGHTS_FS, result.layerName));
    return datasetId;
  }
}
