/*
 * Plugs Insights workspace services into the server's service management. Creating a service
 * records it in the config store, bound to the managed relational data store, and deleting one
 * tears down the backing workspace. initialize must run first, because createService uses both the
 * store and the dataspace manager it receives. Creation looks up the managed EGDB item, writes it
 * as the service datasource, and fixes capabilities, upload file types and started state before
 * persisting. On failure it restores the store's entry for that service, and edit and start do
 * nothing.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.log.AGSLoggerFactory;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;

import java.util.Map;

public class WorkspaceServiceProvider implements ServiceManagementProvider  {
	private static final Logger logger;

	static {
		// The Insights logger factory must be bound to the server's factory before getLogger is
		// called, so both steps sit in one static block.
		InsightsLoggerFactory.init(AGSLoggerFactory.getInstance());
		logger = InsightsLoggerFactory.getLogger(WorkspaceServiceProvider.class);
	}

	private ConfigStore store = null;
	private DataspaceManager dataspaceManager;

	@Override
	public void initialize(ConfigStore store, DataspaceManager dataspaceManager) {
		this.store = store;
		this.dataspaceManager = dataspaceManager;
	}

	@Override
	public void createService(String folderName, Service service) throws Exception {
		createService(folderName, service, null);
	}

	@Override
	public void createService(String folderName, Service service, Map<String, Object> params) throws Exception {
		Service currentService = null;
		// The stored copy is captured only when the caller flags that the service already exists,
		// so that a failure can write it back instead of removing it; a missing or false flag
		// counts as a new service.
		if ((params != null && params.containsKey("SERVICE_ALREADY_EXISTS")) && (Boolean) params.get("SERVICE_ALREADY_EXISTS")) {
			currentService = store.getService(folderName, service.getName(), service.getType());
		}
		try {
			// use the managed relational data store as the service datasource
			JSONObject dataSource = null;
			// The first managed item provided by ArcGIS Data Store with type EGDB is chosen, and
			// its path becomes the datasource, as in {"name": path}.
			for (DataItem dataItem : dataspaceManager.findItems(DataItemFilter.newManagedFilter(true))) {
				if (dataItem.getProvider().equals("ArcGIS Data Store") && dataItem.getType().equals(DataItemType.EGDB)) {
					dataSource = new JSONObject().put("name", dataItem.getPath());
					break;
				}
			}
			// If no such item exists, nothing relational can back the service, so creation fails
			// and is rolled back below.
			if (dataSource == null) {
				throw new InsightsException(LogCode.NO_RELATIONAL_DATA_STORE);
			}
			JSONObject jsonProperties = service.getJsonProperties();
			jsonProperties.put("datasource", dataSource);
			// These defaults overwrite whatever capabilities and upload types the incoming service
			// carried, so each service stored here allows only uploads of xlsx and csv files.
			service.setCapabilities(DEFAULT_INSIGHTS_CAPABILITIES);
			service.setAllowedUploadFileTypes(DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES);
			service.setConfiguredState(State.STARTED);
			store.putService(folderName, service);
		} catch (Exception e) {
			// A new service is removed and an existing one is written back; either way the error
			// is logged and rethrown.
			if (currentService == null) {
				try {
					store.removeService(folderName, service.getName(), service.getType());
				} catch (Exception rmException) {
					// If the removal itself fails, the original error becomes the cause of the
					// AdminException, and the logging below is skipped.
					throw new AdminException(rmException.getLocalizedMessage(), e);
				}
			} else {
				store.putService(folderName, currentService);
			}
			// An InsightsException carries its own log code and arguments; any other error is
			// logged as UNKNOWN_ERROR.
			if (e instanceof InsightsException) {
				InsightsException ae = (InsightsException) e;
				logger.error(ae.getLogCode(), ae.getArgs(), e);
			} else {
				logger.error(LogCode.UNKNOWN_ERROR, e);
			}
			throw e;
		}
	}

	@Override
	public void deleteService(FQServiceName fqsn) throws Exception {
		// Both delete paths use only the service name, so the folder plays no part in finding the
		// workspace.
		deleteWorkspace(fqsn.getServiceName());
	}

	@Override
	public void deleteService(String folderName, Service service) throws Exception {
		deleteWorkspace(service.getName());
	}

	@Override
	public void editService(String folderName, Service service) throws Exception {

	}

	@Override
	public void startService(String folderName, Service service) throws Exception {

	}

	/**
	 * Building the WorkspaceManager needs the current admin context, so deletion fails outside an
	 * admin request.
	 */
	private void deleteWorkspace(String serviceName) throws Exception {
		WorkspaceManager workspaceManager = new WorkspaceManager(serviceName);
		workspaceManager.deleteWorkspace();
	}

	public static final String DEFAULT_INSIGHTS_CAPABILITIES = "Upload";
	public static final String DEFAULT_INSIGHTS_ALLOWEDUPLOADFILETYPES = "xlsx,csv";
}
