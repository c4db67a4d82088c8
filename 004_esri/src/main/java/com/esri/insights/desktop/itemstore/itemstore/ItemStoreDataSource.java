/*
 * Singleton that opens the item store's H2 database under the user data directory and hands out
 * one shared SQL runner for it. On first use of INSTANCE, construction reads the directory from an
 * environment variable and the stored version, then builds the connection pool. Any IOException
 * there is logged and rethrown. init() must then set up folders, items and item groups in that
 * order, and finally bring the version file up to date.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.desktop.EnvVariables;
import com.esri.insights.desktop.itemstore.Version;
import com.esri.insights.desktop.itemstore.folders.Folders;
import com.esri.insights.desktop.itemstore.itemgroup.ItemGroup;
import com.esri.insights.jdbc.SQLRunner;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.h2.jdbcx.JdbcConnectionPool;

public enum ItemStoreDataSource {
    INSTANCE;

    private Version existingVersion;
    private ItemStoreSQLRunner sqlRunner;
    private Path userdataPath;

    private static final String DB_NAME = "ItemStore";

    ItemStoreDataSource() {
        try {
            initInternal();
        } catch (IOException e) {
            LoggerFactory.getLogger(ItemStoreDataSource.class).error("Failed to init item store", e);
            throw InsightsException.propagate(e);
        }
    }

    private void initInternal() throws IOException {
        userdataPath = Paths.get(EnvVariables.USERDATA.get());
        existingVersion = Version.read(userdataPath);

        // With a user data directory of /data/u, the URL is jdbc:h2:/data/u/ItemStore.
        String db = String.format("jdbc:h2:%s/%s", userdataPath, DB_NAME);
        JdbcConnectionPool dataSource = JdbcConnectionPool.create(db, "", "");

        sqlRunner = new ItemStoreSQLRunner(dataSource);
    }

    public static void init() {
        Folders.init();
        ItemStore.init(INSTANCE.existingVersion);
        ItemGroup.init();

        // The write runs after all three setups, so ItemStore.init still sees the version stored
        // before this run; an up-to-date store skips the write.
        if (INSTANCE.existingVersion != Version.CURRENT) {
            // update version file
            Version.write(INSTANCE.userdataPath);
        }
    }

    public SQLRunner sqlRunner() {
        return sqlRunner;
    }
}
