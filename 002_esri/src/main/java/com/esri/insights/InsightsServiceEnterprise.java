package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.PublishFeatureServiceForUploadFile;
import com.esri.insights.connectors.portal.params.AddPortalFeatureLayer;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseImportInsightsPackage;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.EnterpriseWorkspaceStore;
import com.esri.insights.enterprise.PortalPropertiesProvider;
import com.esri.insights.enterprise.RequestServiceEnterprise;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.rf.RRequest;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * Enterprise implementation of the service hooks. Each hook builds its collaborators from the
 * current request instead of caching them.
 */
public class InsightsServiceEnterprise extends InsightsServiceImpl {

    private final RRequest rrequest;

    public InsightsServiceEnterprise(RRequest rrequest) {
        super(rrequest.getRequest(), rrequest.getResponse());
        this.rrequest = rrequest;
    }

    @Override
    protected ConnectorStore getConnectorStore(RequestService requestService) {
        return ConnectorStoreProvider.createConnectorStore(new EnterpriseServiceBundle(requestService));
    }

    @Override
    protected UploadedFile getUploadedFile() {
        return new UploadedFileEnterprise(rrequest);
    }

    /**
     * The token comes from the "token" query parameter and the referer from the header. Either may
     * be null when the client sends neither.
     */
    @Override
    protected RequestService createRequestService() {
        HttpServletRequest request = rrequest.getRequest();
        PortalPropertiesProvider portalProperties = new PortalPropertiesProvider();
        String portalSharingUrl = portalProperties.getPrivatePortalSharingUrl();                                                                             
        return new RequestServiceEnterprise(portalSharingUrl,
                request.getParameter("token"),
                request.getHeader("referer"),
                portalProperties.getWebgisServerTrustKey());
    }

    /**
     * Builds a new connector store and workspace store on each call. It is backed by the
     * Insights-managed data source, not the SDS one.
     */
    @Override
    protected Workspace getWorkspace(RequestService requestService, String workspaceName) {
        ConnectorStore connectorStore = getConnectorStore(requestService);
        DataSource dataSource = EnterpriseState.INSTANCE.getInsightsManagedDataSource();
        EnterpriseWorkspaceStore workspaceStore = new EnterpriseWorkspaceStore(dataSource, connectorStore);
        return workspaceStore.get(workspaceName);
    }

    @Override
    protected EnterpriseImportInsightsPackage getInsightsPackageImporter(UploadedFile file) {
        return new EnterpriseImportInsightsPackage(EnterpriseState.INSTANCE.getInsightsManagedDataSource(), file, getSelf());
    }

    /**
     * Lists the formats this deployment advertises for download, package import, scheduling and
     * upload. The trailing id matches the connector that EnterpriseFeatureServicePublisher sends
     * to SDS publishing.
     */
    @Override
    protected Self getSelf() {
        return new Self(new Self.Capabilities(
                new Self.DownloadCapability(new ExportFormat[]{ExportFormat.CSV, ExportFormat.SHAPEFILE, ExportFormat.GEOJSON}),
                new Self.ImportPackageCapability(new Self.ImportPackageCapability.ImportPackageFormat[]{Self.ImportPackageCapability.ImportPackageFormat.PAGE, Self.ImportPackageCapability.ImportPackageFormat.WORKBOOK}),
                new Self.SchedulerCapability(new Self.SchedulerCapability.SchedulerFormat[]{Self.SchedulerCapability.SchedulerFormat.UPDATE_PAGE}),
                new Self.UploadCapability(new ImportFileFormat[]{ImportFileFormat.CSV, ImportFileFormat.XLSX, ImportFileFormat.ZIP, ImportFileFormat.GEOJSON, ImportFileFormat.JSON})),
                "arcgis-relational-datastore");
    }

    @Override
    protected FeatureServicePublisherForFile getFeatureServicePublisher(RequestService requestService) {
        // Builds its own request service from the current request and does not use the one passed
        // in.
        return new PublishFeatureServiceForUploadFile(createRequestService(), EnterpriseState.INSTANCE.getSDSManagedDataSource(), EnterpriseState.INSTANCE.getSpatialReferenceService());
    }

    @Override
    protected LayerQueryServiceProvider getQueryServiceProvider() {
        // A single request service is created when the provider is built and shared by every query
        // service it returns. Each query gets its own connector store.
        RequestService requestService = createRequestService();
        return (layer, token) -> new LayerQueryServiceEnterprise(layer, token, getConnectorStore(requestService), requestService);
    }

    @Override
    protected List<ToolParameters> getAddFeatureLayerTools(List<ToolParameters> toolParameters) {
        // Keeps only AddPortalFeatureLayer parameters, in their original order.
        return toolParameters.stream().filter(params -> (Object) params instanceof AddPortalFeatureLayer).collect(Collectors.toList());
    }
}
