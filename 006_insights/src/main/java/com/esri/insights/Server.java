/*
 * Turns a named workspace service, stored in the hosted config store, into pooled JDBC connections
 * and cached settings. Most lookups go through getWorkspace, which caches a WorkspaceConfig per
 * name, and then through getDataSource, which builds and caches one data source per data source
 * name and user kind. The insights-user pool gets its credentials from the data store's primary
 * machine admin endpoint, while the managed pool decrypts the stored password. Writes go through
 * setWorkspaceProperty, which persists the service and then drops both caches. The stored session
 * id lets only the session that opened a workspace keep editing it.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.LRUMap;
import com.esri.insights.client.DataStoreAdmin;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.workspace.AGSConnection;
import com.esri.sds.core.util.SerializableDataSource;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Enum singleton: the constructor runs once, on first access to INSTANCE, and any setup failure is
 * rethrown unchecked, so class initialisation fails with it.
 */
public enum Server {
    INSTANCE;

    /**
     * Written as the version property by upgradeWorkspaceService; its presence is what marks a
     * service as upgraded.
     */
    private static final int CURRENT_SERVICE_VERSION = 2;

    private static final String SERVICE_TYPE = "WorkspaceServer";
    private static final String SERVICE_FOLDER_NAME = "Hosted";
    private static final String SESSION_PROP = "lastSession";
    private static final String RESULTS_FOLDER = "resultsFolder";
    private static final String RESULTS_FOLDER_NAME = "Insights Workspace";
    private static final String VERSION_PROPERTY = "version";

    private Cryptographer cryptographer;
    private ConfigStore configStore;
    private SiteManager siteManager;
    private DataspaceManager dataspaceManager;
    /**
     * Keys are the data source name plus "_insights" or "_managed"; it is only touched inside the
     * synchronized getDataSource, and this class never removes entries.
     */
    private Map<String, SerializableDataSource> dataSourceCache;
    /**
     * Guarded by synchronizing on the map itself; setWorkspaceProperty evicts an entry so that the
     * next getWorkspace reloads it from the config store.
     */
    private LRUMap<String, WorkspaceConfig> workspaceCache;

    Server() {
        try {
            cryptographer = new Cryptographer();
            configStore = ConfigStoreFactory.getConfigStore();
            siteManager = SiteManager.getInstance();
            dataspaceManager = siteManager.getDataspaceManager();
            dataSourceCache = new HashMap<>();
            workspaceCache = new LRUMap<>();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Connects with the insights user credentials fetched from the data store admin endpoint.
     */
    public AGSConnection getConnection(String workspaceName) {
        return getConnection(workspaceName, true);
    }

    /**
     * Connects with the user and decrypted password stored in the data item's JDBC settings.
     */
    public AGSConnection getManagedUserConnection(String workspaceName) {
        return getConnection(workspaceName, false);
    }

    /**
     * Resolves workspace, then data source, then a pooled connection; any failure, including
     * InsightsException, reaches callers wrapped in RuntimeException.
     */
    private AGSConnection getConnection(String workspaceName, boolean useInsightsUser) {
        try {
            javax.sql.DataSource ds = getDataSource(getWorkspace(workspaceName).dataSourceName, useInsightsUser);
            Connection connection = ds.getConnection();
            return new AGSConnection(connection);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null, rather than throwing, when the security configuration cannot be read.
     */
    public AuthenticationMode getAuthMode() {
        try {
            return siteManager.getSecurityManager().getSecurityConfig().getAuthMode();
        } catch (AdminException e) {
            return null;
        }
    }

    public String getWorkspaceSchema() {
        //for workspaces there is only one schema which is insights.
        return "insights";
    }

    /**
     * The managed user's login name doubles as its schema name, so this builds or reuses the
     * managed data source to read it.
     */
    public String getManagedUserSchema(String workspaceName) {
        try {
            return getDataSource(getWorkspace(workspaceName).dataSourceName, false).getUsername();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a static String field by reflection; throws if the class or field is absent.
     */
    public String getBuildVersion() throws Exception {
        Class<?> cl = Class.forName("com.esri.arcgis.discovery.Version");
        java.lang.reflect.Field f = cl.getDeclaredField("RELEASE_VERSION");
        return (String) f.get(null);
    }

    public String getServiceFolderName() {
        return SERVICE_FOLDER_NAME;
    }

    public String getDatasourceName(String workspaceName) {
        return getWorkspace(workspaceName).dataSourceName;
    }

    public SiteManager getSiteManager() {
        return siteManager;
    }

    public String getResultsFolder(String workspaceName) {
        return getWorkspace(workspaceName).resultsFolder;
    }

    public String getResultsFolderName() {
        return RESULTS_FOLDER_NAME;
    }

    public void setResultsFolder(String workspaceName, String resultsFolder) throws Exception {
        setWorkspaceProperty(workspaceName, RESULTS_FOLDER, resultsFolder);
    }

    /**
     * Synchronized so that each cache key is built once. For example, data source "ds1" with
     * useInsightsUser true is cached under "ds1_insights" and with false under "ds1_managed", so
     * both pools can coexist for one data item.
     */
    private synchronized SerializableDataSource getDataSource(String dataSourceName, boolean useInsightsUser) {
        String key = dataSourceName + (useInsightsUser ? "_insights" : "_managed");
        SerializableDataSource dataSource = dataSourceCache.get(key);
        if (dataSource == null) {
            try {
                DataItem dataItem = dataspaceManager.findItemByPath(dataSourceName);
                JSONObject info = dataItem.getInfo();
                JSONObject jdbcConnection = info.getJSONObject("JDBCConnection");
                if (useInsightsUser) {
                    // Uses the first machine that has role PRIMARY, compared case-insensitively,
                    // and an adminURL; later machines are not examined.
                    JSONArray machines = info.getJSONArray("machines");
                    String adminUrl = null;
                    for (int i = 0; i < machines.length(); i++) {
                        JSONObject machine = machines.getJSONObject(i);
                        if (machine.has("role") && "PRIMARY".equalsIgnoreCase(machine.getString("role"))
                                && machine.has("adminURL")) {
                            adminUrl = machine.getString("adminURL");
                        }
                        if (!StringUtils.isEmpty(adminUrl)) {
                            break;
                        }
                    }
                    DataStoreAdmin dataStoreAdmin = getDataStoreAdmin(adminUrl);
                    // Asks the data store for the relational "insights" user and places its login
                    // and password into the JDBC settings before the pool is built.
                    DataStoreAdmin.UserInfo userInfo = dataStoreAdmin.getUserInfo("relational", "insights");
                    jdbcConnection.put("password", userInfo.password);
                    jdbcConnection.put("username", userInfo.login);
                    
                    // SerializableDataSource takes an org.json object, so the platform JSON is
                    // copied across by serialising it to text.
                    org.json.JSONObject poolConfiguration = new org.json.JSONObject(jdbcConnection.toString());
                    try {
                        dataSource = new SerializableDataSource(poolConfiguration);
                    } catch (Exception e) {
                        throw new InsightsException(LogCode.FAILED_TO_CREATE_DATA_SOURCE, ImmutableMap.of("dataSourceName", dataSourceName), e);
                    }
                } else {
                    String password = jdbcConnection.getString("password");
                    // The stored password carries an encryption prefix and must be decrypted
                    // before the pool can log in.
                    String clearTextPassword = cryptographer.decryptWithPrefix(password);
                    jdbcConnection.put("password", clearTextPassword);
                    org.json.JSONObject poolConfiguration = new org.json.JSONObject(jdbcConnection.toString());
                    dataSource = new SerializableDataSource(poolConfiguration);
                }
                // Only a data source that was built successfully is cached, so a failed attempt is
                // retried on the next call.
                dataSourceCache.put(key, dataSource);
            } catch (Exception e) {
                // An InsightsException, including the one thrown above, passes through unchanged;
                // any other failure is wrapped with the data source name.
                Throwables.propagateIfInstanceOf(e, InsightsException.class);
                throw new InsightsException(LogCode.FAILED_TO_CREATE_DATA_SOURCE, ImmutableMap.of("dataSourceName", dataSourceName), e);
            }
        }
        return dataSource;
    }

    /**
     * Looks the service up by name and type in the Hosted folder; a missing service becomes a
     * RuntimeException and an AdminException is rethrown unchecked.
     */
    private Service getWorkspaceService(String workspaceName) {
        try {
            Service service = configStore.getService(SERVICE_FOLDER_NAME, workspaceName, SERVICE_TYPE);
            if (service == null) {
                throw new RuntimeException("workspace service does not exist");
            }
            return service;
        } catch (AdminException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * The cache is checked under its lock, but loading runs outside it, so two threads may both
     * load the same workspace; the later put simply replaces the earlier entry.
     */
    private WorkspaceConfig getWorkspace(String workspaceName) {
        synchronized (workspaceCache) {
            WorkspaceConfig cached = workspaceCache.get(workspaceName);
            if (cached != null) {
                return cached;
            }
        }
        Service workspaceService = getWorkspaceService(workspaceName);
        JSONObject jsonProperties = workspaceService.getJsonProperties();
        WorkspaceConfig workspaceConfig = new WorkspaceConfig();
        // The datasource.name property is required; lastSession and resultsFolder are optional and
        // become null when absent.
        workspaceConfig.dataSourceName = jsonProperties.getJSONObject("datasource").getString("name");
        workspaceConfig.portalItemId = workspaceService.getPortalItemId();
        workspaceConfig.sessionId = jsonProperties.has(SESSION_PROP) ? jsonProperties.getString(SESSION_PROP) : null;
        workspaceConfig.resultsFolder = jsonProperties.has(RESULTS_FOLDER) ? jsonProperties.getString(RESULTS_FOLDER) : null;
        synchronized (workspaceCache) {
            workspaceCache.put(workspaceName, workspaceConfig);
        }
        return workspaceConfig;
    }

    public String getWorkspaceItemId(String workspaceName) {
        return getWorkspace(workspaceName).portalItemId;
    }

    /**
     * The first request records the caller's session id, which also evicts the cached config.
     * Later requests must present that same id or get WORKSPACE_CONCURRENT_MODIFICATION.
     */
    public void checkOrSetSession(String workspaceName, String sessionId, boolean isFirstRequest) throws Exception {
        if (isFirstRequest) {
            setWorkspaceProperty(workspaceName, SESSION_PROP, sessionId);
        } else {
            WorkspaceConfig workspace = getWorkspace(workspaceName);
            if (!sessionId.equals(workspace.sessionId)) {
                throw new InsightsException(LogCode.WORKSPACE_CONCURRENT_MODIFICATION);
            }
        }
    }

    public String getSession(String workspaceName) throws Exception {
        WorkspaceConfig workspace = getWorkspace(workspaceName);
        return workspace.sessionId;
    }

    /**
     * Reads straight from the service object, bypassing workspaceCache, and yields empty when the
     * property is absent.
     */
    private Optional<Object> getWorkspaceProperty(Service workspaceService, String property) {
        JSONObject jsonProperties = workspaceService.getJsonProperties();
        if (jsonProperties.has(property)) {
            return Optional.of(jsonProperties.get(property));
        }
        return Optional.empty();
    }

    /**
     * A null value removes the property. The order matters: persist the service first, then evict
     * the cached config, then clear the REST cache, so that the next read reloads the saved
     * values.
     */
    private void setWorkspaceProperty(String workspaceName, String property, Object value) throws AdminException {
        Service service = getWorkspaceService(workspaceName);
        JSONObject jsonProperties = service.getJsonProperties();
        if (value == null) {
            jsonProperties.remove(property);
        } else {
            jsonProperties.put(property, value);
        }
        configStore.putService(SERVICE_FOLDER_NAME, service);
        //drop the cached workspace config and the rest cache for this service
        synchronized (workspaceCache) {
            workspaceCache.remove(workspaceName);
        }
        RestConfigManager.clearRestCache(SERVICE_FOLDER_NAME, workspaceName, SERVICE_TYPE);
    }

    /**
     * Any lookup failure, such as an unknown path, yields false rather than an exception.
     */
    public boolean isRelationalDatastore(String dataSourceName) {
        try {
            DataItem dataItem = dataspaceManager.findItemByPath(dataSourceName);
            return dataItem.getType() == DataItemType.EGDB;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isNoSqlDatastore(String dataSourceName) {
        try {
            DataItem dataItem = dataspaceManager.findItemByPath(dataSourceName);
            return dataItem.getType() == DataItemType.NOSQL;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Acts only when the version property is absent; once it has been written, later calls do
     * nothing.
     */
    public void upgradeWorkspaceService(String workspaceName) throws AdminException {
        Service service = getWorkspaceService(workspaceName);
        Optional<Object> version = getWorkspaceProperty(service, VERSION_PROPERTY);
        if (!version.isPresent()) {
            // This is the first upgrade
            // Modify the service properties
            service.setAllowedUploadFileTypes("xlsx,csv");
            setWorkspaceProperty(workspaceName, VERSION_PROPERTY, CURRENT_SERVICE_VERSION);
        }
    }

    /**
     * Inner class, so instances belong to the Server instance; it holds connection details for the
     * insights user.
     */
    public class DatastoreProperty {
        public String username;
        public String password;
        public String server;
        public String database;
        public String port;

        /**
         * A copy of the stored JDBC settings whose url is cut down to the scheme prefix, while
         * server, port and database are kept separately.
         */
        public org.json.JSONObject JDBCConnection;
    }

    /**
     * Uses the first WorkspaceServer service in Hosted. An AdminException yields null, and any
     * other failure is rethrown as RuntimeException.
     */
    public DatastoreProperty getDatastoreProperty() throws AdminException {
        Service services[] = configStore.getAllServices("Hosted");
        Optional<Service> workspaceService = Arrays.asList(services).stream().filter(service -> "WorkspaceServer".equals(service.getType())).findFirst();
        String dataSourceName = "";
        if (workspaceService.isPresent()) {
            dataSourceName = workspaceService.get().getJsonProperties().getJSONObject("datasource").getString("name");
        }
        try {
            DataItem dataItem = dataspaceManager.findItemByPath(dataSourceName);
            JSONObject info = dataItem.getInfo();
            JSONArray machines = info.getJSONArray("machines");
            String adminUrl = null;
            for (int i = 0; i < machines.length(); i++) {
                JSONObject machine = machines.getJSONObject(i);
                if (machine.has("role") && "PRIMARY".equalsIgnoreCase(machine.getString("role"))
                        && machine.has("adminURL")) {
                    adminUrl = machine.getString("adminURL");
                }
                if (!StringUtils.isEmpty(adminUrl)) {
                    break;
                }
            }
            DataStoreAdmin dataStoreAdmin = getDataStoreAdmin(adminUrl);
            DataStoreAdmin.UserInfo userInfo = dataStoreAdmin.getUserInfo("relational", "insights");
            DatastoreProperty property = new DatastoreProperty();
            property.username = userInfo.login;
            property.password = userInfo.password;
            property.JDBCConnection = new org.json.JSONObject(info.getJSONObject("JDBCConnection").toString());
            property.JDBCConnection.put("url", "jdbc:postgresql://");
            property.server = info.getJSONObject("JDBCConnection").getString("url");
            Pattern postgresURLPattern = Pattern.compile("jdbc:postgresql://(.*):(\\d+)/(.*)");
            Matcher matcher = postgresURLPattern.matcher(property.server);
            // With no match, server keeps the full URL and port and database stay null.
            if (matcher.find()) {
                property.server = matcher.group(1);
                property.port = matcher.group(2);
                property.database = matcher.group(3);
            }
            return property;
        } catch (AdminException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an admin client for the data store machine, authenticated with an admin token
     * generated for "insights".
     */
    private DataStoreAdmin getDataStoreAdmin(String adminUrl) throws Exception {
        ServiceEndPoint endPoint = new ServiceEndPoint(adminUrl, adminUrl, AdminTokenUtil.generateAdminToken(configStore, "insights"), "insights", null, true, false, null);
        return new DataStoreAdmin(endPoint);
    }

    /**
     * The per-workspace values read from the service properties; resultsFolder and sessionId are
     * null when those properties are absent.
     */
    static class WorkspaceConfig {
        String resultsFolder;
        String dataSourceName;
        String portalItemId;
        String sessionId;
    }
}
