/*
 * Runs the spatial analysis FindNearest service between two hosted datasets and turns its
 * connecting-lines output into a result dataset. execute runs the base tool into a temporary
 * dataset, then hands FindNearestUtility two callbacks. createJoinTable copies the key, from/to
 * ids, line geometry and a distance column out of the lines table into a new table. updateExtent
 * indexes that table and updates its extent. The temporary dataset is removed whether or not
 * building the result succeeds.
 */
package com.esri.insights.tools.findnearest;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.SpatialContext;
import com.esri.insights.client.spatialanalysis.FindNearest;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.tools.GPServiceTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.workspace.AGSConnection;
import com.google.common.base.Throwables;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class FindNearestToolSA extends GPServiceTool<FindNearestParameters> {


    private HostedDataset fromDataset;

    private HostedDataset toDataset;

    private FindNearestUtility utility;


    public FindNearestToolSA(FindNearestParameters parameters,
                             ArcGISServerRelationalDataStoreContext context,
                             HostedDataset fromDataset,
                             HostedDataset toDataset
    ) {
        super(parameters, context);
        this.fromDataset = fromDataset;
        this.toDataset = toDataset;
        // The utility shares this tool's workspace, relational data store and parameters, and
        // builds the final result dataset in execute.
        this.utility = new FindNearestUtility(workspace, relationalDataStoreService, context.featureServiceService, parameters);
    }

    @Override
    protected ServiceItem submit(String outDataset) {
        try {

            // network analysis privileges are only checked for non straight-line measurements
            if (!"StraightLine".equals(params.measurementType.toString())) {
                portal.checkCanPerformNetworkAnalysis();
            }

            ServiceEndPoint serviceUrlSA = serviceUrlProvider.constructUrl(
                    portal.getSpatialAnalysisUrl(serviceUrlProvider) + "/FindNearest");

            FindNearest service = new FindNearest(
                    serviceUrlSA, portal, workspace, featureServiceService
            );

            // Both layers use params.geometryField, so that field name must exist in both the from
            // and to datasets.
            GPService.GPFeatureRecordSetLayer analysisLayer = createInputLayer(fromDataset, params.geometryField);
            GPService.GPFeatureRecordSetLayer nearLayer = createInputLayer(toDataset, params.geometryField);

            Dataset.GeometryField geometryField = (Dataset.GeometryField) fromDataset.getField(params.geometryField);

            // The analysis extent and spatial reference come only from the from dataset's geometry
            // field.
            SpatialContext spatialContext = new SpatialContext(
                    geometryField.getExtent(),
                    geometryField.getSpatialReference()
            );

            return service.submit(
                    outDataset,
                    analysisLayer,
                    nearLayer,
                    params.measurementType,
                    params.getMaxCount(),
                    spatialContext,
                    params.searchCutoff,
                    params.searchCutoffUnits,
                    params.timeOfDay,
                    params.timeZoneForTimeOfDay

            );
        } catch (Exception e) {
            // Temporary items are cleaned up before the exception is rethrown;
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            cleanupTemporaryItems();
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Dataset execute(String outDataset) {
        // run the service into a temporary connecting lines dataset,
        // build the result from it and remove the temporary dataset afterwards
        String tempDatasetId = workspace.insertDataset();
        try {
            // The base run writes the connecting lines into the temporary dataset, and the lambda
            // below casts that result to HostedDataset to read its table.
            Dataset connectingLinesHosted = super.execute(tempDatasetId);
            HostedDataset.Multi resultDataset = utility.execute(
                    outDataset,
                    fromDataset,
                    toDataset,
                    joinTable -> createJoinTable(joinTable, (HostedDataset) connectingLinesHosted),
                    this::updateExtent);
            return resultDataset;
        } finally {
            // The temporary lines dataset is removed after the result table has been built from
            // it, or when any step fails.
            workspace.removeDatasets(Collections.singletonList(tempDatasetId));
        }
    }

    /**
     * Runs synchronously, so the returned future is already complete.
     */
    private CompletableFuture<Void> updateExtent(Dataset.GeometryField geometryField, String joinTable) {
        FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, joinTable, geometryField);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Builds a table with a CREATE TABLE ... AS SELECT over the connecting-lines table and returns
     * an already-completed future. The line geometry is read under the from dataset's geometry
     * internal name, and the result columns are renamed to the utility's key, line and distance
     * field names.
     */
    private CompletableFuture<Void> createJoinTable(String joinTable, HostedDataset connectingLinesHosted) {
        Dataset.GeometryField geometryField = (Dataset.GeometryField) fromDataset.getField(params.geometryField);
        // The distance column is "total_" plus the lower-cased unit name; for example, a unit
        // named Miles gives total_miles. Without a unit the distance is a NULL double.
        String searchCutoffUnitsField = params.searchCutoffUnits == null ?
                "NULL::double precision" :
                SQLUtils.escapeIdentifier("total_" + DistanceUnit.from(params.searchCutoffUnits).toString().toLowerCase());

        // For example, the statement has the form CREATE TABLE join AS SELECT objectid AS key,
        // from_id, to_id, shape AS line, total_miles AS distance FROM lines. Table and alias
        // identifiers are escaped, while objectid, from_id and to_id are written as plain names.
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(SQLUtils.escapeIdentifier(joinTable))
                .append(" AS SELECT ")
                // copy key field to consistent name
                .append("objectid AS ")
                .append(SQLUtils.escapeIdentifier(utility.getResultKeyField().getInternalName()))
                .append(",")
                // standard field name for from_id
                .append(" from_id, ")
                // standard field name for to_id
                .append(" to_id, ")
                // line geometry column alias
                .append(SQLUtils.escapeIdentifier(geometryField.getInternalName()))
                .append(" AS ")
                .append(SQLUtils.escapeIdentifier(utility.getLineField().getInternalName())).append(",")

                .append(searchCutoffUnitsField)
                .append(" AS ")
                .append(SQLUtils.escapeIdentifier(utility.getDistanceField().getInternalName()))
                // connecting lines table
                .append(" FROM ").append(SQLUtils.escapeIdentifier(connectingLinesHosted.getTable()));

        // Try-with-resources closes the statement and connection even when execute throws.
        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql.toString());
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    protected HostedDataset getSourceDataset() {
        // No single source dataset is reported, because the result combines the from and to
        // datasets.
        return null;
    }

    @Override
    protected String getResultDatasetName() {
        // For example, datasets named Stores and Customers give Stores_to_Customers.
        return fromDataset.getName() + "_to_" + toDataset.getName();
    }
}
