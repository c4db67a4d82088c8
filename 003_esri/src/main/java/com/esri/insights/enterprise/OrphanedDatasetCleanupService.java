/*
 * Runs a background job that deletes workspace datasets whose hosted feature service no longer
 * exists. Every five minutes, starting as soon as start is called, cleanup reads all INSIGHTS_FS
 * references from the workspace refs table. Each one is checked against the site config store, and
 * datasets without a matching Hosted FeatureServer service are deleted through a
 * RelationalDataStoreWorkspace. If the lookup fails, the dataset is treated as still in use, so
 * errors never lead to deletions.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

class OrphanedDatasetCleanupService {

    /**
     * The gap between the end of one run and the start of the next, so runs never overlap.
     */
    private static final int DELAY_IN_MINUTES = 5;
    private static final Logger LOG = LoggerFactory.getLogger(OrphanedDatasetCleanupService.class);

    private final SQLRunner sqlRunner;
    private final ConfigStore configStore;
    private final ConnectorStore connectorStore;
    private final DataSource dataSource;

    OrphanedDatasetCleanupService(ConnectorStore connectorStore, DataSource workspaceDataSource) {
        // Queries go through a PostgreSQL runner on the same workspace data source that delete
        // later uses for the workspace.
        this.sqlRunner = new PostgreSQLRunner(workspaceDataSource);
        this.connectorStore = connectorStore;
        this.dataSource = workspaceDataSource;
        this.configStore = SiteManager.getInstance().getConfigStore();
    }

    private void cleanup() {
        try {
            // Columns are mapped by position: dataset becomes id, name becomes featureServiceName
            // and workspace becomes workspace.
            List<PublishedDataset> publishedDatasets = sqlRunner.query("SELECT dataset,name,workspace FROM refs WHERE type=?",
                    Collections.singletonList(Reference.Type.INSIGHTS_FS.name()),
                    resultSet -> {
                        List<PublishedDataset> datasets = new ArrayList<>();
                        while (resultSet.next()) {
                            PublishedDataset publishedDataset = new PublishedDataset(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3));
                            datasets.add(publishedDataset);
                        }
                        return datasets;
                    },
                    CancellationService.noop());

            publishedDatasets.forEach(publishedDataset -> {
                if (!exists(publishedDataset)) {
                    delete(publishedDataset);
                }
            });
        } catch (Exception e) {
            // Every exception is caught so the scheduled task never throws; with
            // scheduleWithFixedDelay, a thrown exception would stop all later runs.
            LOG.error("Error occurred during published dataset cleanup", e);
        }
    }

    private void delete(PublishedDataset publishedDataset) {
        // A new workspace object is built for each dataset, from that dataset's workspace name and
        // the shared data source.
        RelationalDataStoreWorkspace workspace = new RelationalDataStoreWorkspace(publishedDataset.workspace, dataSource, null, connectorStore);
        workspace.deleteDatasets(Collections.singletonList(publishedDataset.id));
    }

    private boolean exists(PublishedDataset publishedDataset) {
        try {
            // Checks for a service of type FeatureServer in the Hosted folder, named after the
            // reference's name column.
            return configStore.existsService("Hosted", publishedDataset.featureServiceName, "FeatureServer");
        } catch (AdminException e) {
            LOG.error("Failed to check if FeatureService {} exists", publishedDataset.featureServiceName, e);
        }
        // treat as existing so the dataset is not deleted
        return true;
    }

    void start() {
        // Each call creates its own single-thread executor; the first run starts right away, with
        // zero initial delay.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(this::cleanup, 0, DELAY_IN_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * One row of the refs query, naming the dataset, its feature service and its workspace.
     */
    private static final class PublishedDataset {

        private final String id;
        private final String featureServiceName;
        private final String workspace;

        private PublishedDataset(String id, String featureServiceName, String workspace) {
            this.id = id;
            this.featureServiceName = featureServiceName;
            this.workspace = workspace;
        }
    }
}
