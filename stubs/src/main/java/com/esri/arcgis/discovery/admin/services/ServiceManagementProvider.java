// Stand-in for the application-server host's ServiceManagementProvider, written for this project:
// the hook through which the host tells a plug-in about its services' lifecycle.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

public interface ServiceManagementProvider {

    void initialize(ConfigStore configStore, DataspaceManager dataspaceManager);

    void createService(String folderName, Service service) throws Exception;

    void createService(String folderName, Service service, Map<String, Object> properties) throws Exception;

    void editService(String folderName, Service service) throws Exception;

    void startService(String folderName, Service service) throws Exception;

    void stopService(String folderName, Service service) throws Exception;

    void warmupService(String folderName, Service service) throws Exception;

    void deleteService(String folderName, Service service) throws Exception;
}
