/*
 * Static helpers that assemble enterprise workspace objects. createConnectorStore delegates to
 * ConnectorStoreProvider, and its result is what createWorkspaceService needs to build a workspace
 * store over the managed data source held by EnterpriseState. The named workspace is looked up in
 * that store, and the same workspace instance goes to both the feature service publisher and the
 * WorkspaceService. The nested supplier and service item factory throw NotImplementedException
 * from every method.
 */
package com.esri.insights.legacy;

import com.esri.insights.AsyncToolChainExecutor;
import com.esri.insights.ConnectorStore;
import com.esri.insights.EnterpriseFeatureServicePublisher;
import com.esri.insights.ToolChainExecutor;
import com.esri.insights.Workspace;
import com.esri.insights.WorkspaceService;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.EnterpriseWorkspaceStore;
import com.esri.insights.portal.ServiceItem;
import com.esri.insights.portal.ServiceItemFactory;
import com.esri.insights.portal.WorkspaceServiceItem;

import java.util.function.Supplier;

import org.apache.commons.lang.NotImplementedException;

public final class WorkspaceFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private WorkspaceFactory() {
    }

    public static ConnectorStore createConnectorStore(final ServiceBundle services, final RequestContext requestContext) {
        return ConnectorStoreProvider.createConnectorStore(services, requestContext);
    }

    public static WorkspaceService createWorkspaceService(final ConnectorStore connectorStore, final String workspaceName,
                                                          final RequestService requestService, final RequestContext requestContext) {
        final EnterpriseWorkspaceStore workspaceStore = getWorkspaceStore(connectorStore);
        final Workspace workspace = workspaceStore.get(workspaceName);
        final ToolChainExecutor toolChainExecutor = new AsyncToolChainExecutor(connectorStore,
                new EnterpriseFeatureServicePublisher(requestService, workspace), requestContext);
        // The service item factory passed here throws NotImplementedException on every call. Any
        // WorkspaceService path that reaches it fails.
        return new WorkspaceService(toolChainExecutor, workspace, new NotImpementedServiceItemFactory(),
                workspaceStore);
    }

    /**
     * Builds a new store on each call, reading the managed data source from the EnterpriseState
     * singleton at that moment.
     */
    private static EnterpriseWorkspaceStore getWorkspaceStore(final ConnectorStore connectorStore) {
        return new EnterpriseWorkspaceStore(EnterpriseState.INSTANCE.getInsightsManagedDataSource(), connectorStore);
    }

    /**
     * Calling get on this supplier throws NotImplementedException instead of returning a user
     * name.
     */
    private final static class NotImplementedUsernameSupplier implements Supplier<String> {

        @Override
        public String get() {
            throw new NotImplementedException();
        }
    }

    private final static class NotImpementedServiceItemFactory implements ServiceItemFactory {

        @Override
        public WorkspaceServiceItem createWorkbook(final String name, final RequestContext.NamedUser namedUser) {
            throw new NotImplementedException();
        }

        @Override
        public WorkspaceServiceItem createPage(final String name, final RequestContext.NamedUser namedUser) {
            throw new NotImplementedException();
        }

        @Override
        public ServiceItem getItem(final String itemId) {
            throw new NotImplementedException();
        }
    }
}
