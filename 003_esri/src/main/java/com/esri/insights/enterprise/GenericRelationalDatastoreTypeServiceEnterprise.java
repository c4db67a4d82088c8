/*
 * Bridges the generic relational datastore type service to the site's admin layer: uploaded driver
 * bundles are stored as files in the config store, and registrations live in the relational
 * datastore type manager. register validates the upload and stores the bundle. It then records a
 * type entry and reads the details back, undoing the registration if that fails. Reads go the
 * other way: getBundle copies a stored bundle into a temp file, and getRelationalDatastoreTypes
 * lists registered types from the manager. A static block adds the zipped jars URL handler to
 * Tomcat when the class loads, and one lazily created instance is handed out.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;
import com.esri.insights.connector.jdbc.rdt.RdtFileExtractor;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.connector.jdbc.services.RelationalDatastoreTypeConfigStore;
import com.esri.insights.jdbc.loader.ZippedJarsProtocolHandler;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.io.FileUtils;

/**
 * Process-wide singleton whose config store and type manager are looked up from SiteManager on
 * first use and then reused.
 */
public class GenericRelationalDatastoreTypeServiceEnterprise extends GenericRelationalDatastoreTypeService {

    private static final Logger LOG = LoggerFactory.getLogger(GenericRelationalDatastoreTypeServiceEnterprise.class);
    /**
     * Prefix for the temp files getBundle creates, followed by the type id and a dash, so leftover
     * files can be matched to their type.
     */
    private static final String TEMP_PREFIX = "arcgis-insights-connection-type-";
    /**
     * Read once when the class loads; getQueryTimeout returns this value, so later setting changes
     * are not seen.
     */
    private static final int DATABASE_TIMEOUT = SettingsProvider.get(SettingsProvider.Setting.DATABASE_TIMEOUT).intValue();

    private static GenericRelationalDatastoreTypeServiceEnterprise instance;

    private ConfigStore configStore;
    private RelationalDatastoreTypeResourceManager rdtManager;

    /*
     Registering the zipped jars protocol handler with Tomcat's URL stream handler factory
    */
    static {
        // Any Throwable is caught and logged only at debug level, so a failed handler registration
        // never stops the class from initializing.
        try {
            TomcatURLStreamHandlerFactory.getInstance().addUserFactory(new ZippedJarsProtocolHandler());
        } catch (Throwable e) {
            LoggerFactory.getLogger(GenericRelationalDatastoreTypeServiceEnterprise.class)
                    .debug("Failed to register ZippedJarsProtocolHandler", e);
        }
    }

    /**
     * Synchronized so that threads racing on the first call still end up sharing one instance.
     */
    public static synchronized GenericRelationalDatastoreTypeServiceEnterprise getInstance() {
        if (instance == null) {
            instance = new GenericRelationalDatastoreTypeServiceEnterprise();
        }

        return instance;
    }

    @VisibleForTesting
    ConfigStore getConfigStore() {
        // Not synchronized; concurrent first calls may each look up the store, but they all assign
        // the same site-wide store.
        if (configStore == null) {
            configStore = SiteManager.getInstance().getConfigStore();
        }
        return configStore;
    }

    @VisibleForTesting
    RelationalDatastoreTypeResourceManager getRdtManager() {
        if (rdtManager == null) {
            try {
                rdtManager = SiteManager.getInstance().getRelationalDatastoreTypeManager();
            } catch (AdminException e) {
                // The field stays null when the lookup fails, so the next call tries again.
                throw InsightsException.propagate(e);
            }
        }
        return rdtManager;
    }

    @Override
    protected long getLastEditDate(String relationalDatastoreType) {
        try {
            // A null result means nothing is stored under that id; that case is reported as
            // RDT_NOT_EXISTS with the id as the "rdt" argument.
            RelationalDatastoreType rdt = getConfigStore().getRelationalDatastoreType(relationalDatastoreType);
            if (rdt == null) {
                throw Errors.RDT_NOT_EXISTS.exception("rdt", relationalDatastoreType);
            }
            // The value is the timestamp that register stored as "lastEditDate".
            return rdt.getLong("lastEditDate");
        } catch (AdminException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    protected boolean isRelationalDatastoreTypeRegistered(String id) {
        try {
            RelationalDatastoreType[] types = getRdtManager().getRegisteredRelationalDatastoreTypes();
            // A type counts as registered only if its id is an exact, case-sensitive match for one
            // of the manager's registered ids.
            return Arrays.stream(types).anyMatch(type -> id.equals(type.getId()));
        } catch (AdminException e) {
            // The admin failure is logged here, and the caller gets only the generic
            // UNKNOWN_RDT_ERROR.
            LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
            throw Errors.UNKNOWN_RDT_ERROR.exception();
        }
    }

    @Override
    protected void invalidate(String relationalDatastoreType, @Nullable RelationalDataStoreTypeDetails relationalDataStoreTypeDetails) {
        // Details may be null when nothing was loaded; when present, the extracted bundle file is
        // deleted before the base class drops its cached state.
        if (relationalDataStoreTypeDetails != null) {
            FileUtils.deleteQuietly(relationalDataStoreTypeDetails.bundleLocation);
        }
        super.invalidate(relationalDatastoreType, relationalDataStoreTypeDetails);
    }

    @Override
    protected int getQueryTimeout() {
        return DATABASE_TIMEOUT;
    }

    @Override
    public synchronized void unregister(String relationalDatastoreType) {
        // Local state is cleared first; a failure in the manager call afterwards is rethrown as an
        // InsightsException.
        super.unregister(relationalDatastoreType);

        try {
            getRdtManager().unregisterRelationalDatastoreType(relationalDatastoreType);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public RelationalDatastoreTypeInfo register(RelationalDatastoreTypes type, File uploadedFile) {
        // The repackaged bundle is a local file that this method owns; every path below deletes
        // it.
        File bundle = RdtFileExtractor.repackageAndValidate(uploadedFile, type);
        ConnectionProperties connectionProperties;
        try {
            // Properties already stored for a known type win; otherwise they are read from the
            // bundle itself. If either step throws, the bundle is deleted before the exception is
            // rethrown.
            connectionProperties = RelationalDatastoreTypeConfigStore.getProperties(type).orElseGet(() -> RdtFileExtractor.getConnectionProperties(bundle));
        } catch (RuntimeException e) {
            FileUtils.deleteQuietly(bundle);
            throw e;
        }

        try (FileInputStream fis = new FileInputStream(bundle)) {
            // The bundle is stored under the name derived from the connection id, the same name
            // getBundle uses to read it back.
            getConfigStore().putRelationalDatastoreTypeFile(getBundleName(connectionProperties.getId()), fis);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        } finally {
            FileUtils.deleteQuietly(bundle);
        }

        // The dialect entry carries only the id, name and driver class, with empty arrays for the
        // user-defined properties and the library files.
        JSONObject dialectInfo = new JSONObject();
        dialectInfo.put("id", connectionProperties.getId());
        dialectInfo.put("name", connectionProperties.getName());
        dialectInfo.put("driverClassName", connectionProperties.getDriverClassName());
        dialectInfo.put("userDefinedProperties", new JSONArray());

        JSONObject info = new JSONObject();
        info.put("dialectInfo", dialectInfo);
        info.put("libraryFiles", new JSONArray());

        RelationalDatastoreType rdt = new RelationalDatastoreType();
        rdt.put("info", info);
        // The current time in milliseconds becomes the edit date that getLastEditDate reads back.
        rdt.put("lastEditDate", System.currentTimeMillis());

        try {
            getRdtManager().putRelationalDatastoreType(rdt);
            // Loads the details of the new type right away, so a bundle that cannot be used fails
            // here and triggers the rollback below.
            getRelationalDataStoreTypeDetails(rdt.getId());
            return RelationalDatastoreTypeUtils.toRelationalDatastoreTypeInfo(rdt);
        } catch (Exception e) {
            try {
                // Rollback: the half-made registration is removed. If removal also fails, that
                // error is attached as suppressed to the original one.
                getRdtManager().unregisterRelationalDatastoreType(rdt.getId());
            } catch (Exception exception) {
                e.addSuppressed(exception);
            }
            throw InsightsException.propagate(e);
        }
    }

    @Override
    protected File getBundle(String relationalDatastoreType) {
        try {
            // A new temp file is made on every call and marked for deletion when the JVM exits;
            // invalidate deletes it sooner through the details' bundle location.
            File tempFile = File.createTempFile(TEMP_PREFIX + relationalDatastoreType + "-", null);
            tempFile.deleteOnExit();
            try (InputStream is = getConfigStore().getRelationalDatastoreTypeFile(getBundleName(relationalDatastoreType))) {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file, and without it Files.copy would throw FileAlreadyExistsException.
                Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return tempFile;
        } catch (AdminException | IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    protected List<RelationalDatastoreTypeInfo> getRelationalDatastoreTypes() {
        List<RelationalDatastoreTypeInfo> rdts = new ArrayList<>();
        try {
            for (RelationalDatastoreType type : getRdtManager().getRegisteredRelationalDatastoreTypes()) {
                RelationalDatastoreTypes rdtType = RelationalDatastoreTypes.fromId(type.getId());
                // Only types that fromId marks as generic internally are listed. Each one costs a
                // copy of its bundle into a new temp file.
                if(rdtType.isGenericInternally()) {
                    File bundle = getBundle(type.getId());
                    RelationalDatastoreTypeInfo relationalDatastoreTypeInfo = getGenericRelationalDatastoreTypeInfo(type.getId(), type.getName(), bundle);
                    rdts.add(relationalDatastoreTypeInfo);
                }
            }
            return rdts;
        } catch (AdminException e) {
            LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
            throw Errors.UNKNOWN_RDT_ERROR.exception();
        }
    }

}
