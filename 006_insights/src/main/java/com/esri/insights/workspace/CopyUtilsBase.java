/*
 * Holds the source and target relational data store contexts, their workspaces, and the target
 * service item and its item type, for copy operations. The name-based constructors open the source
 * context; init then asks the subclass's createService for the target item, takes the service name
 * from that item's URL and opens the target context under it. The context-based constructor takes
 * both contexts ready-made and never calls createService.
 */
package com.esri.insights.workspace;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceRequest;
import com.esri.insights.ServiceUrl;
import com.esri.insights.client.Portal;

import java.util.concurrent.ExecutionException;

public abstract class CopyUtilsBase {
    protected final ArcGISServerRelationalDataStoreContext sourceContext;
    protected final Workspace sourceWorkspace;
    protected ArcGISServerRelationalDataStoreContext targetContext;
    protected Workspace targetWorkspace;
    protected ServiceItem serviceItem;
    protected final ItemType itemType;

    /**
     * Leaves serviceItem null and fixes itemType to WORKBOOK before init runs createService.
     */
    protected CopyUtilsBase(String sourceWorkspaceName, String targetWorkspaceName, ServiceRequest serviceRequest) throws Exception{
        this.sourceContext = ArcGISServerRelationalDataStoreContext.create(sourceWorkspaceName, serviceRequest, false);
        sourceWorkspace = sourceContext.workspace;
        this.itemType = ItemType.WORKBOOK;
        init(targetWorkspaceName, serviceRequest);
    }

    protected CopyUtilsBase(String sourceWorkspaceName, String targetWorkspaceName, ServiceRequest serviceRequest, ServiceItem serviceItem, ItemType itemType) throws Exception {
        this.sourceContext = ArcGISServerRelationalDataStoreContext.create(sourceWorkspaceName, serviceRequest, false);
        sourceWorkspace = sourceContext.workspace;
        // Assigned before init so that createService can read serviceItem and itemType.
        this.serviceItem = serviceItem;
        this.itemType = itemType;
        init(targetWorkspaceName, serviceRequest);
    }

    protected CopyUtilsBase(ArcGISServerRelationalDataStoreContext sourceContext, ArcGISServerRelationalDataStoreContext targetContext, ServiceItem serviceItem, ItemType itemType) {
        this.sourceContext = sourceContext;
        this.sourceWorkspace = sourceContext.workspace;
        this.targetContext = targetContext;
        this.targetWorkspace = targetContext.workspace;
        this.serviceItem = serviceItem;
        this.itemType = itemType;
    }

    private void init(String targetWorkspaceName, ServiceRequest serviceRequest) throws ExecutionException, InterruptedException {

        Portal portal = sourceContext.portal;
        serviceItem = createService(targetWorkspaceName,  portal);
        ServiceUrl serviceUrl = new ServiceUrl(serviceItem.url);
        // The target context is opened under the name taken from the item URL rather than under
        // the requested targetWorkspaceName.
        String finalName = serviceUrl.getName();
        this.targetContext = ArcGISServerRelationalDataStoreContext.create(finalName, serviceRequest, false);
        targetWorkspace = targetContext.workspace;
    }

    /**
     * Called from the constructor, so implementations run before subclass fields are set and may
     * rely only on base fields assigned beforehand.
     */
    protected abstract ServiceItem createService(String targetWorkspaceName, Portal portal);

    public enum ItemType {
        WORKBOOK, PAGE;
    }
}
