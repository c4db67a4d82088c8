/*
 * Builds OracleConnector instances from a settings map through two Guava caches. The first cache
 * turns each distinct settings map into one pooled Tomcat JDBC data source, wrapped with its
 * spatial type and TNS flag, and keeps it for the life of the class. The second cache keeps the
 * probed ConnectionDetails for each wrapper for ten minutes. create consults the caches in that
 * order, rejects unsupported database versions and unwraps loader failures into Insights
 * exceptions. validate checks that the Oracle classes are present, and jdbcSettings supplies
 * default JDBC settings.
 */
package com.esri.insights.oracle;

import com.esri.insights.RelationalDatabaseConnectorFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.jdbc.JDBCSettings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class OracleConnectorFactory implements RelationalDatabaseConnectorFactory {
    public static final String SDE_GEOMETRY = "Esri Geodatabase";
    private final static Logger LOG = LoggerFactory.getLogger(OracleConnectorFactory.class);
    private static final String ID = "esri.oracle";
    /**
     * Keys are whole settings maps, so any differing entry, including the password, produces a
     * separate pool. These entries never expire.
     */
    private static final LoadingCache<Map<String, String>, DataSourceWrapper> datasources = CacheBuilder.newBuilder()
            .build(new DataSourceLoader());
    /**
     * DataSourceWrapper keeps Object equality, so this cache is keyed by wrapper identity. That
     * key stays stable because the datasource cache hands back the same wrapper for equal
     * settings.
     */
    private static final LoadingCache<DataSourceWrapper, ConnectionDetails> details = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new DetailsLoader());


    @Override
    public String getFactoryId() {
        return ID;
    }

    @Override
    public OracleConnector create(String id, Map<String, String> settings, ServiceBundle services) {
        try {
            // The order matters because the details probe needs the pooled data source from the
            // first cache.
            DataSourceWrapper dataSourceWrapper = datasources.get(settings);
            ConnectionDetails connectionDetails = details.get(dataSourceWrapper);
            // Version support is checked on every create, including cache hits.
            if (!Version.isSupported(connectionDetails.getVersion())) {
                throw InsightsException.unsupportedVersion();
            }
            SpatialType spatialType = getSpatialType(settings);
            return new OracleConnector(id, dataSourceWrapper.getDataSource(),
                    connectionDetails, services, spatialType, !settings.containsKey("fuzzyMatch") || Boolean.parseBoolean(settings.get("fuzzyMatch")));
        } catch (ExecutionException e) {
            throw InsightsException.unknown(e);
        } catch (UncheckedExecutionException e) {
            LOG.error("could not create Oracle datasource", e);
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            throw InsightsException.propagate(rootCause);
        }
    }

    /**
     * Only the value "Esri Geodatabase", in any case, selects ST_GEOMETRY; a missing or any other
     * value gives SDO_GEOMETRY.
     */
    public static SpatialType getSpatialType(Map<String, String> settings) {
        SpatialType spatialType;
        if (settings.get("spatialType") != null) {
            spatialType = SDE_GEOMETRY.equalsIgnoreCase(settings.get("spatialType")) ? SpatialType.ST_GEOMETRY : SpatialType.SDO_GEOMETRY;
        } else {
            spatialType = SpatialType.SDO_GEOMETRY;
        }
        return spatialType;
    }

    @Override
    public boolean validate() {
        try {
            // Classes are looked up without being initialized, so this only checks that the driver
            // and the Oracle spatial classes can be found by this class loader.
            Class.forName("oracle.jdbc.OracleDriver", false, getClass().getClassLoader());
            Class.forName("oracle.spatial.geometry.JGeometry", false, getClass().getClassLoader());
            Class.forName("oracle.spatial.util.WKB", false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            LOG.error("Class not found " + e);
        }
        return false;
    }

    @Override
    public Map<String, String> jdbcSettings() {
        // The copy lets the Oracle entries be added without writing into the map that
        // commonJDBCSettings returns. The url holds only the thin-driver prefix, which
        // makeConnectionString later completes.
        Map<String, String> adminProperties = new HashMap<>(JDBCSettings.commonJDBCSettings());
        adminProperties.put("url", "jdbc:oracle:thin:@");
        adminProperties.put("driverClassName", "oracle.jdbc.OracleDriver");
        return adminProperties;
    }

    private static class DataSourceLoader extends CacheLoader<Map<String, String>, DataSourceWrapper> {
        private static String makeConnectionString(String url, Map<String, String> settings) {

            if (useTNSAlias(settings)) {
                String tnsAlias = settings.get("tnsName");
                String tnsAdmin = settings.get("tnsAdmin");
                tnsAdmin = FilenameUtils.separatorsToUnix(tnsAdmin);
                return String.format("%s%s?TNS_ADMIN=\"%s\"", url, tnsAlias, tnsAdmin);
            }

            return url + String.format("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%s)))(CONNECT_DATA=(SERVICE_NAME=%s)))",
                    settings.get("serverName"),
                    settings.getOrDefault("portNumber", "1521"),
                    settings.get("instanceName"));
        }

        @Override
        public DataSourceWrapper load(Map<String, String> settings) throws Exception {
            PoolProperties poolProperties = new PoolProperties();
            poolProperties.setConnectionProperties("oracle.jdbc.timezoneAsRegion=false");
            poolProperties.setDriverClassName("oracle.jdbc.OracleDriver");
            // The raw url is set first and replaced below when present; with no url key the pool
            // url stays null.
            poolProperties.setUrl(settings.get("url"));
            poolProperties.setUsername(settings.get("username"));
            poolProperties.setPassword(settings.get("password"));

            if (settings.containsKey("url")) {
                String urlTemplate = settings.get("url");
                String url = makeConnectionString(urlTemplate, settings);
                poolProperties.setUrl(url);
            }

            // Each new physical connection runs this statement, so date and number formatting do
            // not follow the server's locale defaults.
            poolProperties.setInitSQL("ALTER SESSION SET NLS_LANGUAGE = 'AMERICAN' NLS_TERRITORY = 'AMERICA'");
            poolProperties.setValidationQuery("SELECT SYSDATE FROM DUAL");
            // No connections are opened up front. Idle connections are checked every 10 seconds
            // and closed after 20 idle seconds, and each borrowed connection is first validated
            // with the SYSDATE query.
            poolProperties.setInitialSize(0);
            poolProperties.setMinIdle(0);
            poolProperties.setTimeBetweenEvictionRunsMillis(10000);
            poolProperties.setMinEvictableIdleTimeMillis(20000);
            poolProperties.setTestOnBorrow(true);

            Properties dbProperties = poolProperties.getDbProperties();
            if (settings.containsKey("instanceName")) {
                dbProperties.setProperty("instanceName", settings.get("instanceName"));
            }

            dbProperties.setProperty("url.vendor", "oracle");
            dbProperties.setProperty("pool.factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");

            // ResetAbandonedTimer follows the timeout interceptor in the same semicolon-separated
            // list.
            poolProperties.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor(queryTimeout=" + SettingsProvider.get(SettingsProvider.Setting.DATABASE_TIMEOUT) + ");ResetAbandonedTimer"); // cancel after N seconds of query execution
            poolProperties.setDbProperties(dbProperties);

            SpatialType spatialType = getSpatialType(settings);
            // The TNS flag travels with the wrapper so that DetailsLoader can pass it on to error
            // conversion.
            return new DataSourceWrapper(new DataSource(poolProperties), spatialType, useTNSAlias(settings));
        }

        private static boolean useTNSAlias(Map<String, String> settings) {
            return settings.containsKey("tnsName") && settings.containsKey("tnsAdmin");
        }

    }

    /**
     * Immutable holder for one pool and its spatial type. It does not override equals or hashCode,
     * so two wrappers are equal only when they are the same object.
     */
    protected final static class DataSourceWrapper {
        private final javax.sql.DataSource dataSource;
        private final SpatialType spatialType;
        private final boolean isTNSAlias;

        DataSourceWrapper(javax.sql.DataSource dataSource, SpatialType spatialType, boolean isTNSAlias) {
            this.dataSource = dataSource;
            this.spatialType = spatialType;
            this.isTNSAlias = isTNSAlias;
        }

        public javax.sql.DataSource getDataSource() {
            return dataSource;
        }

        public SpatialType getSpatialType() {
            return spatialType;
        }

        public boolean isTNSAlias() {
            return isTNSAlias;
        }

    }
}
