/*
 * Builds Tomcat JDBC pool data sources for the ArcGIS Data Store relational database registered
 * with the hosting server. The first managed EGDB item from that provider supplies the machine
 * list and JDBC connection info. For the insights-managed source, credentials for the insights
 * user are fetched from the primary machine's admin URL, and the schema search path is set. For
 * the SDS-managed source, the stored password is decrypted instead. Both sources get a query
 * timeout and an abandoned-timer reset interceptor.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.http.RequestImpl;
import com.esri.sds.core.util.SerializableDataSource;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

public class RDSDataSourceService {

    /**
     * Read once when the class loads and written into the interceptor string of every data source
     * built here.
     */
    private static final long QUERY_TIMEOUT = SettingsProvider.get(SettingsProvider.Setting.DATABASE_TIMEOUT).longValue();
    private static final Logger LOG = LoggerFactory.getLogger(RDSDataSourceService.class);

    private final SiteManager siteManager;

    public RDSDataSourceService(SiteManager siteManager) {
        this.siteManager = siteManager;
    }

    /**
     * The data source logs in as the insights user fetched from the data store admin endpoint.
     */
    public DataSource getInsightsManagedDataSource() {
        return getDataSource(true);
    }

    /**
     * The data source logs in with the credentials stored in the data item, after decrypting the
     * password.
     */
    DataSource getSdsManagedDataSource() {
        return getDataSource(false);
    }

    private DataSource getDataSource(boolean insightsUser) {
        try {
            DataItem dataItem = getRelationalDataStoreItem();

            JSONObject info = dataItem.getInfo();

            JSONArray machines = info.getJSONArray("machines");

            String adminUrl = null;
            // Picks the first machine whose role is PRIMARY, compared case-insensitively, and that
            // has an adminURL; a PRIMARY machine without an adminURL is skipped.
            for (int i = 0; i < machines.length(); i++) {
                JSONObject machine = machines.getJSONObject(i);
                if (machine.has("role") && "PRIMARY".equalsIgnoreCase(machine.getString("role"))) {
                    if (machine.has("adminURL")) {
                        adminUrl = machine.getString("adminURL");
                        break;
                    }
                }
            }

            // Covers both no PRIMARY machine with an adminURL (null) and an empty adminURL.
            if (StringUtils.isEmpty(adminUrl)) {
                throw new IllegalStateException("adminURL for data item not set: " + dataItem.getId());
            }

            String PW = "password";
            JSONObject jdbcConnection = info.getJSONObject("JDBCConnection");

            final SerializableDataSource dataSource;
            if (insightsUser) {
                JsonNode userInfo = requestUserInfo(adminUrl);
                // The stored username and password in the item's JSON are overwritten with the
                // login and password returned by getUserInfo.
                jdbcConnection.put("username", userInfo.get("login").asText());
                jdbcConnection.put("password", userInfo.get("password").asText());
                dataSource = new SerializableDataSource(new org.json.JSONObject(jdbcConnection.toString()));

                PoolConfiguration poolProperties = dataSource.getPoolProperties();
                // The query string is added to the pool URL, so for example "U" becomes
                // "U?currentSchema=insights,public,sde" and the insights schema is searched first.
                String url = poolProperties.getUrl() + "?currentSchema=insights,public,sde";
                poolProperties.setUrl(url);
            } else {
                String password = jdbcConnection.getString(PW);
                // decryptWithPrefix turns the stored encrypted password into clear text before the
                // pool is built.
                String clearTextPassword = new Cryptographer().decryptWithPrefix(password);
                jdbcConnection.put(PW, clearTextPassword);
                dataSource = new SerializableDataSource(new org.json.JSONObject(jdbcConnection.toString()));
            }

            // QueryTimeoutInterceptor sets the timeout on each statement, and ResetAbandonedTimer
            // resets a connection's abandoned timer when it is used, so long but active work is
            // not treated as abandoned.
            dataSource.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor(queryTimeout=" + QUERY_TIMEOUT + ");ResetAbandonedTimer");
            return dataSource;
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * The path is appended directly, so adminUrl must end with a slash to form ".../getUserInfo".
     * A new admin token is generated for every call. The caller reads "login" and "password" from
     * the returned JSON.
     */
    public JsonNode requestUserInfo(String adminUrl) {
        try {
            return new RequestImpl(
                    String.format("%sgetUserInfo", adminUrl),
                    true,
                    null)
                    .param("token", AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore(), "Insights"))
                    .header("referer", "Insights")
                    .param("storeType", "relational")
                    .param("userType", "insights")
                    .send();
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Keeps only managed items whose provider is "ArcGIS Data Store" and whose type is EGDB. It
     * throws when there are none, and logs a warning and uses the first one when there are
     * several.
     */
    private DataItem getRelationalDataStoreItem() throws AdminException {
        DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
        List<DataItem> dataItems = new ArrayList<>();
        for (DataItem dataItem : dataspaceManager.findItems(DataItemFilter.newManagedFilter(true))) {
            if ("ArcGIS Data Store".equals(dataItem.getProvider()) && DataItemType.EGDB.equals(dataItem.getType())) {
                dataItems.add(dataItem);
            }
        }

        if (dataItems.isEmpty()) {
            throw new IllegalStateException("Relational Data Store not registered with hosting server");
        }

        if (dataItems.size() > 1) {
            LOG.warn("Insights found more than 1 data item with provider '{}' and type '{}', the first one found [{}] will be used.", "ArcGIS Data Store", DataItemType.EGDB, dataItems.get(0).getId());
        }

        return dataItems.get(0);
    }
}
