/*
 * Process-wide enum singleton that, on first access, builds the Insights and SDS relational data
 * sources and an SDE spatial reference service over the SDS source. It also starts orphaned
 * dataset cleanup. The getters return these shared instances.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.google.common.base.Throwables;

import javax.sql.DataSource;

public enum EnterpriseState {

    INSTANCE;

    private final DataSource insightsManagedDataSource;

    private final DataSource sdsManagedDataSource;

    private final SpatialReferenceService spatialReferenceService;

    EnterpriseState() {
        try {
            // Both data sources are built before the spatial reference service and the cleanup
            // store, which depend on them.
            insightsManagedDataSource = new RelationalDataStoreDataSource(RelationalDataStoreDataSource.User.INSIGHTS);
            sdsManagedDataSource = new RelationalDataStoreDataSource(RelationalDataStoreDataSource.User.SDS);
            spatialReferenceService = new SdeSpatialReferenceService(sdsManagedDataSource);

            // The cleanup store gets only the two data sources, with no data item provider or
            // service bundle.
            ConnectorStore connectorStore = new EnterpriseConnectorStore(insightsManagedDataSource, sdsManagedDataSource, null, null);
            OrphanedDatasetCleanupService orphanedDatasetCleanupService = new OrphanedDatasetCleanupService(connectorStore, insightsManagedDataSource);
            orphanedDatasetCleanupService.start();
        } catch (Exception e) {
            LoggerFactory.getLogger(EnterpriseState.class).error("Failed to initialize Insights datasources", e);
            // Rethrowing from the enum constructor fails class initialization, so the first access
            // throws ExceptionInInitializerError and later accesses fail with
            // NoClassDefFoundError.
            throw Throwables.propagate(e);
        }

        PathFinder.getPathToPkillExe(); // Looks up the pkill executable location up front.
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
}
