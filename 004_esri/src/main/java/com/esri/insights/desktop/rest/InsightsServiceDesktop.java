/*
 * Serves the desktop variant of the Insights REST service by plugging desktop-specific stores,
 * publishers and datasources into the inherited InsightsService request flow. handle picks a
 * handler from the path part, either a local RCS handler, the inherited list-based dispatch, or
 * the inherited single-part dispatch. Most handlers read servlet parameters, build a fresh
 * DesktopConnectorStore over the workspace datasource, and reply with JSON through
 * HttpServletResponseUtils. Endpoints the desktop build does not support throw
 * UnsupportedOperationException. The RequestServiceDesktop given to the constructor is shared by
 * every connector store, publisher and query service this instance creates.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.ConnectorStore;
import com.esri.insights.DownloadFileFormat;
import com.esri.insights.ExportLayer;
import com.esri.insights.FeatureServiceExporter;
import com.esri.insights.FeatureServicePublisherForFile;
import com.esri.insights.HttpResponseHeader;
import com.esri.insights.HttpServletResponseUtils;
import com.esri.insights.InsightsFileUpload;
import com.esri.insights.InsightsService;
import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.Workspace;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.connector.jdbc.ConnectorJDBC;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfos;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.desktop.DesktopConnectorStore;
import com.esri.insights.desktop.DesktopImportInsightsPackage;
import com.esri.insights.desktop.DesktopPublisherForUploadFile;
import com.esri.insights.desktop.DesktopWorkspace;
import com.esri.insights.desktop.InsightsFileUploadDesktop;
import com.esri.insights.desktop.RequestServiceDesktop;
import com.esri.insights.desktop.WorkspaceServiceDefinition;
import com.esri.insights.desktop.connector.DesktopConnector;
import com.esri.insights.desktop.connector.DesktopServiceBundle;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.esri.insights.desktop.services.RelationalCatalogServerService;
import com.esri.insights.desktop.services.RelationalDatastoreTypeServiceDesktop;
import com.esri.insights.desktop.services.WorkspaceDefinitionService;
import com.esri.insights.desktopagol.UploadedFileImpl;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.responses.WorkspaceItem;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class InsightsServiceDesktop extends InsightsService {
  private static final Logger LOG = LoggerFactory.getLogger(InsightsServiceDesktop.class);

  /**
   * Returned by createRequestService and passed straight to connector stores, so all work in one
   * request goes through the same request service.
   */
  private final RequestServiceDesktop requestService;

  InsightsServiceDesktop(
      HttpServletRequest request,
      HttpServletResponse response,
      RequestServiceDesktop requestService,
      RequestContext requestContext) {
    super(request, response, requestContext);
    this.requestService = requestService;
  }

  // CHECKSTYLE:OFF
  @Override
  protected void handle(String pathPart) {
    // Named RCS actions match regardless of case, but the relationalDatastoreType prefix test is
    // case-sensitive.
    if ("findRCS".equalsIgnoreCase(pathPart)) {
      handleFindRCS();
    } else if ("testkeyfieldsRCS".equalsIgnoreCase(pathPart)) {
      handleTestKeyFieldsRCS();
    } else if ("editRCS".equalsIgnoreCase(pathPart)) {
      handleEditRCS();
    } else if ("listSchemasRCS".equalsIgnoreCase(pathPart)) {
      handleListSchemaRCS();
    } else if ("checkSchemaPermission".equalsIgnoreCase(pathPart)) {
      handleCheckSchemaPermission();
    } else if (pathPart.startsWith("relationalDatastoreType")) {
      try {
        // Splits on "/" so the inherited handler sees each segment, for example
        // "relationalDatastoreType/register" becomes ["relationalDatastoreType", "register"].
        super.handle(List.of(pathPart.split("/")));
      } catch (IOException e) {
        throw InsightsException.propagate(e);
      }
    }
    else {
      super.handle(pathPart);
    }
  }
  // CHECKSTYLE:ON

  private void handleListSchemaRCS() {
    String connectorId = request.getParameter("connectorId");
    // List the schemas using the provided connectorId
    DesktopConnectorStore connectorStore = getConnectorStore(createRequestService());
    // The connector is built by id from the RCS items in the item store, through the lookup wired
    // in getConnectorStore.
    Connector<?> connector = connectorStore.create(connectorId);
    if (connector instanceof CatalogServiceProvider) {
      CatalogService<? extends com.esri.insights.api.catalog.Column> catalogService =
          ((CatalogServiceProvider) connector).getCatalogService();
      // Only connectors that also provide a catalog can list schemas; any other connector type
      // gets an exception instead of an empty list.
      HttpServletResponseUtils.sendResponseJson(request, response, catalogService.getSchemas());
    } else {
      throw new UnsupportedOperationException("connector does not support schema metadata");
    }
  }

  private void handleCheckSchemaPermission() {
    // Check write permission using the provided connectorId
    String connectorId = request.getParameter("connectorId");
    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    Connector<?> connector = connectorStore.create(connectorId);
    if (connector instanceof ConnectorJDBC) {
      // The reply is {"canWrite": true|false}, taken from the JDBC connection details of the RCS.
      boolean hasWritePermission = ((ConnectorJDBC) connector).getConnectionDetails().hasWritePermission();
      HttpServletResponseUtils.sendResponseJson(request, response, new Json().put("canWrite", hasWritePermission));
    } else {
      throw new UnsupportedOperationException("connector does not support schema metadata");
    }
  }

  @Override protected Self getSelf() {
    // Advertises what this build supports: download as CSV, shapefile or GeoJSON, import of page
    // and workbook packages, and upload of CSV, XLSX, ZIP, GeoJSON and JSON files. The third
    // capability slot is null. The same "desktop-connector" label is also handed to the package
    // importer.
    return new Self(new Self.Capabilities(
      new Self.DownloadCapability(
        ExportFormat.CSV,
        ExportFormat.SHAPEFILE,
        ExportFormat.GEOJSON), new Self.ImportPackageCapability(
      Self.ImportPackageCapability.ImportPackageFormat.PAGE,
      Self.ImportPackageCapability.ImportPackageFormat.WORKBOOK),
     null,
      new Self.UploadCapability(
        ImportFileFormat.CSV,
        ImportFileFormat.XLSX,
        ImportFileFormat.ZIP,
        ImportFileFormat.GEOJSON,
        ImportFileFormat.JSON)
    ), "desktop-connector"
    );
  }

  @Override protected UploadedFile getUploadedFile() {
    return new UploadedFileImpl(request);
  }

  @Override protected RequestService createRequestService() {
    return this.requestService;
  }

  @Override
  protected DesktopConnectorStore getConnectorStore(RequestService requestService) {
    // Each call makes a new definition service and connector store, so nothing is cached between
    // calls; RCS ids resolve through ItemStore.findService with type RCS.
    WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
    final DataSource dataSource = workspaceDefinitionService.getDatasource();
    return new DesktopConnectorStore(dataSource,
      connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
      new DesktopServiceBundle(requestService)
    );
  }

  @Override
  protected DesktopImportInsightsPackage getInsightsPackageImporter(UploadedFile uploadedFile) {
    WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();

    final DataSource dataSource = workspaceDefinitionService.getDatasource();
    // Imported package data goes through the insert and index services of the store's fallback
    // connector.
    DesktopConnector connector = getConnectorStore(requestService).fallback();
    return new DesktopImportInsightsPackage(dataSource, uploadedFile, getSelf(),
                                            connector.getInsertService(), connector.getIndexSerivce(), "desktop-connector");
  }

  @Override
  protected Workspace getWorkspace(WorkspaceItem item) {
    final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
    final DataSource dataSource = workspaceDefinitionService.getDatasource();
    // Built the same way as getConnectorStore, but inline, over the same datasource that is later
    // given to the workspace.
    DesktopConnectorStore connectorStore = new DesktopConnectorStore(dataSource,
      connectorId -> ItemStore.findService(connectorId, ItemType.RCS),
      new DesktopServiceBundle(requestService)
    );
    // The workspace UUID and service item id both come from the stored definition found under the
    // item's service name.
    WorkspaceServiceDefinition workspaceDefinition = workspaceDefinitionService.getWorkspaceDefinition(item.getServiceName());
    return new DesktopWorkspace(
      workspaceDefinition.getWorkspaceUUID(),
      dataSource, connectorStore, workspaceDefinition.getServiceItemId()
    );
  }

  @Override protected void handleDataset() {
    throw new UnsupportedOperationException("dataset");
  }

  @Override protected void handleQuery() {
    throw new UnsupportedOperationException("query");
  }

  @Override protected void handleCanQuery() {
    throw new UnsupportedOperationException("canQuery");
  }

  @Override protected void handleExecuteSync() {
    throw new UnsupportedOperationException("executeSync");
  }

  @Override protected void handleDownload() {
    // Requires a named user before headers are set or any data is read.
    final RequestContext.NamedUser namedUser = requireNamedUser();
    final String filename = Objects.requireNonNull(request.getParameter("name"));
    // The attachment header must be set before writing starts on the output stream below.
    HttpResponseHeader.setResponseFileDownload(response, filename, DownloadFileFormat.ZIP);
    final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
    final ConnectorStore connectorStore = getConnectorStore(requestService);
    // A query service is created per layer and token; each one fetches the workspace datasource
    // when it is made and shares the connector store built above.
    final LayerQueryServiceProvider queryServiceProvider =
      (layer, token) -> new LayerQueryServiceDesktop(layer, token, connectorStore,
                                                     requestService,
                                                     workspaceDefinitionService.getDatasource()
      );
    // A no-op cancellation service, so a download cannot be stopped once it starts.
    final CancellationService cancellationService = CancellationService.noop();
    try {
      new FeatureServiceExporter(
        request.getParameter("itemId"),
        JsonUtils.listFromJson(request.getParameter("layers"), ExportLayer.class),
        ExportFormat.fromString(request.getParameter("exportFormat")),
        createRequestService(),
        request.getParameter("serviceToken"),
        namedUser,
        request.getParameter("errorMessage"),
        queryServiceProvider).writeDataToStream(response.getOutputStream(), cancellationService);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override protected void handleUpload() {
    // Requires a named user first, because the user's name is passed to the publisher.
    final RequestContext.NamedUser namedUser = requireNamedUser();
    // Try-with-resources closes the uploaded file when this method leaves, and any failure, the
    // missing-file case included, is rethrown through InsightsException.propagate.
    try (UploadedFile uploadedFile = new UploadedFileImpl(request)) {
      if (!uploadedFile.isValid()) {
        throw new IllegalStateException("no file uploaded");
      }
      final Stopwatch uploadTime = Stopwatch.createStarted();
      HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON,
                                                   (outputStream, cancellationServiceFactory) -> {
         // Starts as null so the finally block can still call cleanUpAfterUpload if analysis fails
         // before any data files exist.
         List<FeatureServicePublisherForFile.DataFile> dataFiles = null;
         try {
           final InsightsFileUpload insightsFileUpload = new InsightsFileUploadDesktop(uploadedFile);

           final Stopwatch analysisTime = Stopwatch.createStarted();
           // One cancellation service covers both analysis and publishing, so cancelling the
           // response stops whichever step is running.
           final CancellationService cancellationService = cancellationServiceFactory.build(null);
           dataFiles = insightsFileUpload.analyze(cancellationService);
           analysisTime.stop();
           LOG.trace("Analysis of {} took {}.", uploadedFile.getFileName(), analysisTime);

           final WorkspaceDefinitionService workspaceDefinitionService = new WorkspaceDefinitionService();
           final DesktopConnectorStore connectorStore = getConnectorStore(requestService);
           final FeatureServicePublisherForFile featureServicePublisher =
             new DesktopPublisherForUploadFile(requestService, connectorStore, workspaceDefinitionService,
                                               connectorStore.fallback().getInsertService(), namedUser.getName());
           final Stopwatch publishTime = Stopwatch.createStarted();
           // The target comes from the serviceUrl parameter; publishing only runs after analysis
           // has produced the data files.
           featureServicePublisher.publish(dataFiles, request.getParameter("serviceUrl"),
                                           cancellationService);
           publishTime.stop();
           LOG.trace("Publishing {} took {}.", uploadedFile.getFileName(), publishTime);

           // {"success": true} is written only when analysis and publishing both finish without an
           // exception.
           RestApi.toJsonSilent(new Json().put("success", true), outputStream);
           response.setStatus(HttpServletResponse.SC_OK);
         } finally {
           // Runs on success, failure or cancellation, so temporary data from the upload is
           // cleaned up and the total time is always logged.
           cleanUpAfterUpload(uploadedFile, dataFiles);
           uploadTime.stop();
           LOG.trace("Uploading {} took {}.", uploadedFile.getFileName(), uploadTime);
         }
       });
    } catch (Exception e) {
      throw InsightsException.propagate(e);
    }
  }

  private void handleEditRCS() {

    String serviceName = request.getParameter("id");
    // The "id" parameter is the RCS service name; an unknown name ends with RCS_NOT_EXISTS before
    // anything is changed.
    Json rcsJson = ItemStore.findService(serviceName, ItemType.RCS);

    if (rcsJson == null)
      throw Errors.RCS_NOT_EXISTS.exception();

    String itemId = rcsJson.toJsonNode().get("id").asText();

    // Encrypt the user defined properties sent with the request
    ConnectionProperties connectionProperties = JsonUtils.fromJson(
      rcsJson.toJsonNode().get("text").toString(), ConnectionProperties.class);
    // Builds new properties that keep only the stored datastore type and take all user-defined
    // properties from the request, so stored properties missing from the request are dropped.
    ConnectionProperties cleartextJson = JsonUtils.fromJson(
      new Json()
        .put("relationalDatastoreType", connectionProperties.getRelationalDatastoreType())
        .put("userDefinedProperties", JsonUtils.toJsonNode(request.getParameter("properties")))
        .toString(),
      ConnectionProperties.class);
    ConnectionProperties encryptedJson = RelationalCatalogServerService.encryptConnectionProperties(cleartextJson);

    // Writes the encrypted properties back as the item's text; the reply reports success.
    ItemStore.update(itemId, ItemStore.ANY_FOLDER, null, null, JsonUtils.toJsonNode(encryptedJson).toString(), null, null, null);
    HttpServletResponseUtils.sendResponseJson(request, response, new Json().put("status", "success"));
  }

  private void handleFindRCS() {
    // The filter properties arrive as a JSON object; Jackson maps its numbers to Integer, Long or
    // Double and its strings to String.
    Map<String, Object> props = JsonUtils.fromJson(request.getParameter("props"),
                                                   new TypeReference<HashMap<String, Object>>() {});
    String relationalDatastoreType = request.getParameter("type");

    // Keeps only RCS items whose stored datastore type equals the "type" parameter exactly, then
    // checks their user-defined properties.
    final List<Json> services = ItemStore.search(ItemType.RCS);
    final List<String> itemIds =
      services.stream()
              .map(Json::toJsonNode)
              .filter(j -> relationalDatastoreType.equals(
                j.at("/text/relationalDatastoreType").asText()))
              .filter(j -> {
                // Stored properties are an array of {name, value} pairs, flattened here into a
                // map; a pair without a value is skipped, and a non-numeric, non-text value maps
                // to null.
                JsonNode node = j.at("/text/userDefinedProperties");
                Map<String, Object> userDefinedProperties = new HashMap<>();
                for (JsonNode n : node) {
                  String name = n.get("name").asText();
                  JsonNode valueNode = n.get("value");
                  if (valueNode != null) {
                    if (valueNode.isNumber()) {
                      userDefinedProperties.put(name, valueNode.numberValue());
                    } else {
                      userDefinedProperties.put(name, valueNode.textValue());
                    }
                  }
                }
                // Every requested property must exist with an equal value. For example,
                // {"port":5432} matches a stored 5432 (both Integer) but not the string "5432". An
                // empty props object matches every RCS of the type.
                return props.entrySet().stream()
                            .allMatch(p -> userDefinedProperties.containsKey(p.getKey()) && Objects.equals(
                              userDefinedProperties.get(p.getKey()),
                              p.getValue()
                            ));
              })
              .map(j -> j.at("/id").asText())
              .collect(Collectors.toList());
    HttpServletResponseUtils.sendResponseJson(request, response, itemIds);
  }

  @Override protected void handleRunTask() {
    throw new UnsupportedOperationException();
  }

  private void handleTestKeyFieldsRCS() {
    // Test the candidate key fields of the table using the provided connectorId
    final String connectorId = request.getParameter("connectorId");
    final String tableId = request.getParameter("tableId");
    // The set drops duplicate candidate field ids before testing.
    final Set<String> candidates = new HashSet<>(JsonUtils.listFromJson(
      request.getParameter("candidates"), String.class));

    final DesktopConnectorStore connectorStore = getConnectorStore(createRequestService());
    final Connector<?> connector = connectorStore.create(connectorId);
    if (connector instanceof CatalogServiceProvider) {
      CatalogService<? extends com.esri.insights.api.catalog.Column> catalogService =
        ((CatalogServiceProvider) connector).getCatalogService();
      // The table id comes from the request, so it is parsed through the catalog's
      // untrusted-source path.
      Table table = catalogService.createTableFromUntrustedSource(tableId);
      // A missing or non-"true" analyzed parameter gives false, so the key test does not assume
      // the columns are free of nulls.
      boolean guaranteedNoNulls = Boolean.parseBoolean(request.getParameter("analyzed"));
      boolean validKeys =
        catalogService.testKeyFieldIds(table, candidates, guaranteedNoNulls, CancellationService.todo());
      HttpServletResponseUtils.sendResponseJson(request, response, new Json().put("valid", validKeys));
    } else {
      throw new IllegalArgumentException("Unexpected connector type: " + connectorId);
    }
  }

  @Override protected void handleRegisterRelationalDatastoreType() {
    try (UploadedFile uploadedFile = new UploadedFileImpl(request)) {
      final String typeId = request.getParameter("id");
      final RelationalDatastoreTypes type =
        RelationalDatastoreTypes.fromId(typeId);
      // Only datastore types marked generic may be registered; any other type is refused before
      // the file is read.
      if (!type.isGenericInternally()) {
        throw new UnsupportedOperationException("Can only register generic RDTs");
      }

      // Registers the uploaded file, taken from its path on disk, for the type and returns the
      // resulting type info as the JSON reply.
      final RelationalDatastoreTypeInfo rdtInfo = RelationalDatastoreTypeServiceDesktop.getInstance()
                                                                                       .register(type, new File(
                                                                                         uploadedFile.getFilePath()));
      HttpServletResponseUtils.sendResponseJson(request, response, rdtInfo);
    } catch (Exception e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override protected void handleUnregisterRelationalDatastoreType() {
    String id = request.getParameter("id");
    RelationalDatastoreTypeServiceDesktop.getInstance().unregister(id);
    HttpServletResponseUtils.sendResponseJson(request, response, new Json().put("success", true));
  }

  @Override protected void handleListRelationalDatastoreTypes() {
    // Replies with the current list of registered relational datastore types, wrapped in a
    // RelationalDatastoreTypeInfos.
    HttpServletResponseUtils.sendResponseJson(request, response,
                                              new RelationalDatastoreTypeInfos(
                                                RelationalDatastoreTypeServiceDesktop.getInstance()
                                                                                     .getRelationalDatastoreTypes()));
  }
}
