/*
 * Builds a relational-data-store workspace for one named workspace from the current admin request
 * and deletes it on demand. The constructor reads the portal token and referer from the admin
 * operation context and wraps them in a service request. It combines a relational data store
 * service with a feature service bound to the workspace's datasource, and deletion is delegated to
 * the resulting workspace. Construction needs an admin context to be present, because without one
 * it aborts.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.insights.workspace.RelationalDataStoreWorkspace;
import com.esri.insights.workspace.Workspace;
import com.google.common.base.Throwables;

public class WorkspaceManager {

	private final Workspace workspace;

	/**
	 * Create workspace manager
	 * @param workspaceName - used workspace name
	 */
	public WorkspaceManager(String workspaceName){
		try {
			SiteManager siteManager = Server.INSTANCE.getSiteManager();
			SiteSecurityManager securityManager = siteManager.getSecurityManager();
			RelationalDataStoreService relationalDataStoreService = new RelationalDataStoreService(workspaceName, false);
			AdminOperationContext appCtx = AdminOperationContextManager.getContext();
			// Without an admin context there is no token or referer to authenticate the feature
			// service, so construction fails with IllegalArgumentException rather than a null
			// dereference on the next line.
			if (appCtx == null) {
				throw new IllegalArgumentException("can't get admin context");
			}
			// The cast assumes these request properties are strings; a value of another type fails
			// here with ClassCastException.
			String portalToken = (String) appCtx.getAllRequestProperties().get("token");
			String referrer = (String) appCtx.getAllRequestProperties().get("referer");
			ServiceRequest serviceRequest = new ServiceRequest(portalToken, referrer, null, true);
			FeatureServiceServiceAGS featureServiceService = new FeatureServiceServiceAGS(ArcGISPortal.getArcGISPortal(securityManager.getSecurityConfig()), null,
					Server.INSTANCE.getDatasourceName(workspaceName), relationalDataStoreService, serviceRequest );
			workspace = new RelationalDataStoreWorkspace(workspaceName, relationalDataStoreService, featureServiceService, null, null);
		} catch (AdminException e) {
			// AdminException is checked, so it is rethrown unchecked to keep the constructor free
			// of a throws clause; runtime exceptions from the other steps pass through as they
			// are.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Delete the workspace
	 * @throws Exception on error
	 */
	public void deleteWorkspace() throws Exception {
		workspace.delete();
	}

}
