/*
 * Holds process-wide enterprise resources created once in the enum constructor: data sources for
 * the INSIGHTS and SDS database users, an SDE spatial reference service on the SDS source, a
 * queued Chromium task runner and a heartbeat scheduler. Construction also starts orphaned dataset
 * cleanup. A failure while creating the data sources is logged and rethrown, which fails the
 * enum's initialization; the task runner setup that follows is outside that handler.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.tasks.runner.TaskRunner;
import com.esri.insights.tasks.runner.chromium.ChromiumRunner;
import com.esri.insights.tasks.runner.queue.QueuedRunner;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.apache.commons.lang3.SystemUtils;

public enum EnterpriseState {
    INSTANCE;

    /**
     * Schema name; EnterpriseImportInsightsPackage places imported tables in a schema of the same
     * name.
     */
    public static final String SCHEMA = "insights";
    private final DataSource insightsManagedDataSource;
    private final DataSource sdsManagedDataSource;
    private final SpatialReferenceService spatialReferenceService;
    private final ScheduledExecutorService taskHeartbeatExecutor;
    private final TaskRunner<RequestService> taskRunner;

    EnterpriseState() {
        try {
            insightsManagedDataSource = new RelationalDataStoreDataSource(RelationalDataStoreDataSource.User.INSIGHTS);
            sdsManagedDataSource = new RelationalDataStoreDataSource(RelationalDataStoreDataSource.User.SDS);
            spatialReferenceService = new SdeSpatialReferenceService(sdsManagedDataSource);
            // orphaned datasets cleanup runs with a connector store that has no services and no request context
            ConnectorStore connectorStore = new EnterpriseConnectorStore(insightsManagedDataSource, sdsManagedDataSource, null, null, null);
            OrphanedDatasetCleanupService orphanedDatasetCleanupService = new OrphanedDatasetCleanupService(connectorStore, insightsManagedDataSource);
            // Cleanup starts before the constructor returns, so it begins as soon as INSTANCE is
            // first touched.
            orphanedDatasetCleanupService.start();
        } catch (Exception e) {
            LoggerFactory.getLogger(EnterpriseState.class).error("Failed to initialize Insights datasources", e);
            throw InsightsException.propagate(e);
        }

        Path chromiumBinaryDir = Paths.get(PathFinder.getRuntimeDir(false), "insights", SystemUtils.IS_OS_WINDOWS ? "windows" : "linux");
        EnterpriseChromiumConfiguration config = new EnterpriseChromiumConfiguration();
        TaskRunner<RequestService> chromiumRunner;
        // On Windows the .exe runs with no extra environment. Elsewhere LD_LIBRARY_PATH is set to
        // the binary's directory plus its lib subdirectory, and fontconfig is pointed at font.conf
        // in the fonts subdirectory.
        if (SystemUtils.IS_OS_WINDOWS) {
            chromiumRunner = new ChromiumRunner<>(chromiumBinaryDir.resolve("run_chromium_task.exe"), config);
        } else {
            chromiumRunner = new ChromiumRunner<>(chromiumBinaryDir.resolve("run_chromium_task"), Map.of(
                    "LD_LIBRARY_PATH", String.join(File.pathSeparator, chromiumBinaryDir.toAbsolutePath().toString(), chromiumBinaryDir.resolve("lib").toAbsolutePath().toString()),
                    "FONTCONFIG_FILE", "font.conf",
                    "FONTCONFIG_PATH", chromiumBinaryDir.resolve("fonts").toAbsolutePath().toString()
            ), config);
        }
        // The concurrency limit comes from the MAX_CONCURRENT_TASK_RUNNERS setting that
        // EnterpriseInitializer loads; getTaskRunner hands out only this queued wrapper, never the
        // Chromium runner directly.
        QueuedRunner<RequestService> queuedRunner = new QueuedRunner<>(chromiumRunner, SettingsProvider.get(SettingsProvider.Setting.MAX_CONCURRENT_TASK_RUNNERS).intValue());
        // Closes the queued runner at JVM shutdown through Resource.closeQuietly, logging under
        // this class.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> Resource.closeQuietly(queuedRunner, "task runner", LoggerFactory.getLogger(EnterpriseState.class)),
                "EnterpriseState-queuedRunner-shutdown-hook"));
        // A single named daemon thread, so pending heartbeats never keep the JVM alive; nothing
        // here shuts the executor down.
        taskHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("EnterpriseState-taskHeartbeatExecutor");
            t.setDaemon(true);
            return t;
        });
        taskRunner = queuedRunner;
    }

    public DataSource getInsightsManagedDataSource() {
        return insightsManagedDataSource;
    }

    public DataSource getSDSManagedDataSource() {
        return sdsManagedDataSource;
    }

    public SpatialReferenceService getSpatialReferenceService() {
        return spatialReferenceService;
    }

    public ScheduledExecutorService getTaskHeartbeatExecutor() {
        return taskHeartbeatExecutor;
    }

    public TaskRunner<RequestService> getTaskRunner() {
        return taskRunner;
    }

}
