/*
 * Supplies the enterprise-platform pieces that InsightsServiceImpl asks for. These are the
 * connector store, workspace, uploaded file, package importer, file publisher, layer query
 * services, capability description and scheduled page-refresh tasks. One instance wraps one
 * request, and its request context holds the pre-authenticated user taken from the RRequest. Many
 * factory methods build a fresh RequestServiceEnterprise through createRequestService, so a single
 * call can create several request services and connector stores. Data sources, the heartbeat
 * executor and the task runner are shared and come from the EnterpriseState singleton.
 */
package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.enterprise.hosted.EnterpriseHostedConnector;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.PublishFeatureServiceForUploadFile;
import com.esri.insights.connectors.portal.params.AddPortalFeatureLayer;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseConnectorStore;
import com.esri.insights.enterprise.EnterpriseImportInsightsPackage;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.EnterpriseWorkspaceStore;
import com.esri.insights.enterprise.PortalPropertiesProvider;
import com.esri.insights.enterprise.RequestServiceEnterprise;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.responses.WorkspaceItem;
import com.esri.insights.tasks.RefreshPageTask;
import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.rf.RRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class InsightsServiceEnterprise extends InsightsServiceImpl {

    /**
     * Joined to the portal URL by plain string concatenation; it begins with a slash.
     */
    private static final String REFRESH_PAGE_SCRIPT = "/apps/insights/tasks/refreshPage.html";
    /**
     * Platform name placed in the arguments of every refresh-page task.
     */
    private static final String PLATFORM = "enterprise";

    private final RRequest rrequest;

    public InsightsServiceEnterprise(RRequest rrequest) {
        // The request context must be built inside the super call, because the superclass
        // constructor takes it before this field is set.
        super(rrequest.getRequest(), rrequest.getResponse(), new RequestContext(PreAuthenticatedUserProvider.getUser(rrequest)));
        this.rrequest = rrequest;
    }

    @Override
    protected EnterpriseConnectorStore getConnectorStore(RequestService requestService) {
        // Builds a new connector store on every call, using the request context that the
        // superclass holds.
        return ConnectorStoreProvider.createConnectorStore(new EnterpriseServiceBundle(requestService), requestContext);
    }

    @Override
    protected UploadedFile getUploadedFile() {
        // Reads the multipart "file" part again each time it is called.
        return new UploadedFileEnterprise(rrequest);
    }

    /**
     * The token and referer are those of the request's user; an anonymous user sends neither.
     */
    @Override
    protected RequestService createRequestService() {
        PortalPropertiesProvider portalProperties = new PortalPropertiesProvider();
        // Uses the portal's private sharing URL, together with the web GIS server trust key from
        // the same portal properties.
        String portalSharingUrl = portalProperties.getPrivatePortalSharingUrl();                                                                             
        return new RequestServiceEnterprise(portalSharingUrl,
                requestContext.getUser(),
                portalProperties.getWebgisServerTrustKey());
    }

    @Override
    protected Workspace getWorkspace(WorkspaceItem workspaceItem) {
        // Builds its own request service and connector store, then looks the workspace up by the
        // item's service name in the Insights managed data source.
        ConnectorStore connectorStore = getConnectorStore(createRequestService());
        DataSource dataSource = EnterpriseState.INSTANCE.getInsightsManagedDataSource();
        EnterpriseWorkspaceStore workspaceStore = new EnterpriseWorkspaceStore(dataSource, connectorStore);
        return workspaceStore.get(workspaceItem.getServiceName());
    }

    @Override
    protected EnterpriseImportInsightsPackage getInsightsPackageImporter(UploadedFile file) {
        // The hosted fallback connector supplies the insert and index services handed to the
        // importer, along with its connector id.
        EnterpriseHostedConnector connector = getConnectorStore(createRequestService()).fallback();
        return new EnterpriseImportInsightsPackage(EnterpriseState.INSTANCE.getInsightsManagedDataSource(), file, getSelf(),
                connector.getInsertService(), connector.getIndexSerivce(), EnterpriseHostedConnector.ID);
    }

    @Override
    protected Self getSelf() {
        // Advertises three download formats, page and workbook package import, page-update
        // scheduling and five upload formats. The last argument is the same connector id that
        // EnterpriseFeatureServicePublisher routes to the SDS publisher.
        return new Self(new Self.Capabilities(
                new Self.DownloadCapability(new ExportFormat[]{ExportFormat.CSV, ExportFormat.SHAPEFILE, ExportFormat.GEOJSON}),
                new Self.ImportPackageCapability(new Self.ImportPackageCapability.ImportPackageFormat[]{Self.ImportPackageCapability.ImportPackageFormat.PAGE, Self.ImportPackageCapability.ImportPackageFormat.WORKBOOK}),
                new Self.SchedulerCapability(new Self.SchedulerCapability.SchedulerFormat[]{Self.SchedulerCapability.SchedulerFormat.UPDATE_PAGE}),
                new Self.UploadCapability(new ImportFileFormat[]{ImportFileFormat.CSV, ImportFileFormat.XLSX, ImportFileFormat.ZIP, ImportFileFormat.GEOJSON, ImportFileFormat.JSON})),
                "arcgis-relational-datastore");
    }

    @Override
    protected FeatureServicePublisherForFile getFeatureServicePublisherForFile(RequestService requestService) {
        // Publishes uploaded files into the SDS managed data source through the fallback
        // connector's SDS insert service, the hosted spatial type and the shared spatial reference
        // service.
        return new PublishFeatureServiceForUploadFile(createRequestService(), getConnectorStore(createRequestService()).fallback().getSdsInsertService(),
                EnterpriseState.INSTANCE.getSDSManagedDataSource(), EnterpriseHostedConnector.SPATIAL_TYPE, EnterpriseState.INSTANCE.getSpatialReferenceService());
    }

    @Override
    protected LayerQueryServiceProvider getQueryServiceProvider() {
        // One request service is created here and captured by the lambda, so every query service
        // from this provider shares it. Each lambda call still builds its own connector store.
        RequestService requestService = createRequestService();
        return (layer, token) -> new LayerQueryServiceEnterprise(layer, token, getConnectorStore(requestService), requestService);
    }

    protected List<ToolParameters> getAddFeatureLayerTools(List<ToolParameters> toolParameters) {
        // Keeps only the parameters that add a portal feature layer, in their original order.
        return toolParameters.stream().filter(params -> params instanceof AddPortalFeatureLayer).collect(Collectors.toList());
    }

    /**
     * The task script is the web app's page-refresh script on the site's portal, at the portal URL
     * that the task runner's network allowlist holds (the private one when it is configured).
     */
    @Override
    protected TaskDefinition<RefreshPageTask.RefreshPageArgs, RefreshPageTask.RefreshPageResult> createRefreshPageTask(String taskId, String runId, String pageItemId, String token) {
        try {
            // The task arguments carry the platform name, the page item id and the token. A
            // malformed URL is rethrown as an InsightsException through propagate.
            return new RefreshPageTask(new URL(new PortalPropertiesProvider().getPrivateOrPublicPortalUrl() + REFRESH_PAGE_SCRIPT), taskId, runId,
                    new RefreshPageTask.RefreshPageArgs(PLATFORM, pageItemId, token));
        } catch (MalformedURLException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    protected ScheduledExecutorService getTaskHeartbeatExecutor() {
        // Returns the one executor shared through the enterprise state, not one per request.
        return EnterpriseState.INSTANCE.getTaskHeartbeatExecutor();
    }

    @Override
    protected <A, R> Task<A, R> startTask(String accessToken, TaskDefinition<A, R> taskDefinition) {
        // Starts the task on the shared task runner, with a newly built request service for the
        // current user.
        return EnterpriseState.INSTANCE.getTaskRunner().start(createRequestService(), taskDefinition);
    }
}
