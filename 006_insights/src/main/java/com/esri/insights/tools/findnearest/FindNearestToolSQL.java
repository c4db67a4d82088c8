/*
 * Computes, inside the relational data store, the nearest features of one dataset for each feature
 * of another and writes the pairs to a join table. FindNearestUtility drives the run and calls
 * back into createJoinTable and updateExtent. createJoinTable copies each input into a temporary
 * table of key, comparison geometry and x/y point. It then fills the join table from a lateral
 * nearest-neighbour query, indexes it and drops the temporary tables. Geometries are compared as
 * points, using centroids for other types, in the near dataset's spatial reference.
 */
package com.esri.insights.tools.findnearest;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.LinearUnit;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;
import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;

public class FindNearestToolSQL extends RelationalDataStoreDependentTool<FindNearestParameters> {
    private HostedDataset fromDataset;
    private HostedDataset toDataset;
    /**
     * createTable reads the result key, distance and line fields from this utility; they exist
     * only after the utility has added them inside execute.
     */
    private FindNearestUtility utility;

    public FindNearestToolSQL(FindNearestParameters parameters, ArcGISServerRelationalDataStoreContext context,
                              HostedDataset fromDataset, HostedDataset toDataset) {
        super(parameters, context);
        this.fromDataset = fromDataset;
        this.toDataset = toDataset;
        utility = new FindNearestUtility(workspace, relationalDataStoreService, context.featureServiceService, parameters);
    }

    @Override
    public Dataset execute(String outDataset) {
        // The utility calls createJoinTable with a freshly generated table name, then creates the
        // view, then calls updateExtent with its line field and the same table.
        return utility.execute(outDataset, fromDataset, toDataset, this::createJoinTable, this::updateExtent);
    }

    private void updateExtent(Dataset.GeometryField geometryField, String joinTable) {
        FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, joinTable, geometryField);
    }

    /**
     * Runs synchronously and returns an already completed future, which is dropped when this is
     * used as ICreateJoinTable. Both temporary names are generated before any SQL runs, so the
     * finally block can drop them even if creating the first one fails.
     */
    private CompletableFuture<Void> createJoinTable(String joinTable) {
        Dataset.GeometryField datasetGeometryField = (Dataset.GeometryField) fromDataset.getField(params.geometryField);
        Dataset.Field keyField = utility.getGeometryKeyField(fromDataset, datasetGeometryField);
        Dataset.GeometryField nearGeometryField = (Dataset.GeometryField) toDataset.getField(params.nearGeometryField);
        Dataset.Field nearKeyField = utility.getGeometryKeyField(toDataset, nearGeometryField);
        String tempTable1 = relationalDataStoreService.generateSchemaTableName();
        String tempTable2 = relationalDataStoreService.generateSchemaTableName();
        try {
            String datasetTempTable = createTempTable(tempTable1, fromDataset.getTable(), keyField, datasetGeometryField);
            String nearTempTable = createTempTable(tempTable2, toDataset.getTable(), nearKeyField, nearGeometryField);
            // createTable needs both temporary tables and their point indexes; finish then indexes
            // the result.
            createTable(joinTable, datasetTempTable, nearTempTable);
            finish(joinTable, datasetTempTable, nearTempTable);
        } finally {
            this.relationalDataStoreService.dropTable(tempTable1);
            this.relationalDataStoreService.dropTable(tempTable2);
        }
        return CompletableFuture.completedFuture(null);
    }



    private void createTable(String joinTable, String datasetTempTable, String nearTempTable) {
        Dataset.Field resultKeyField = utility.getResultKeyField();
        Dataset.GeometryField nearGeometryField = (Dataset.GeometryField) toDataset.getField(params.nearGeometryField);
        // A cutoff needs both a value and a unit; if either is null there is no cutoff, and every
        // from feature gets up to maxCount matches.
        boolean includeSearchCutoff = params.searchCutoff != null && params.searchCutoffUnits != null;
        // With one dataset on both sides, the subquery stops a feature from matching itself.
        boolean sameSourceAndDestination = fromDataset.getId().equals(toDataset.getId());

        // Search nearest neighbors on point space index for speed, refine with exact distance.
        StringBuilder fromNearTempSql = new StringBuilder("SELECT oid, shape, s_x, s_y, ")
                .append(includeSearchCutoff
                        ? "st_distance(d.shape, shape, ?) AS distance "
                        : "st_distance(d.shape, shape) AS distance ")
                .append("FROM ").append(SQLUtils.escapeIdentifier(nearTempTable))
                .append(sameSourceAndDestination ? "WHERE oid <> d.oid" : "")
                .append(" ORDER BY point <-> d.point LIMIT ").append(params.getMaxCount());

        // The lateral subquery runs once per from row d and keeps the maxCount nearest points by
        // <->, which the GiST index can serve. With a cutoff, LEFT JOIN keeps a from row with null
        // to_id and distance when no match lies within the cutoff; CROSS JOIN drops such rows.
        // Pairs closer than 1e-6 get a null line instead of a zero-length one. The line is built
        // from the two x/y columns in the near field's SRID.
        StringTemplate createTableSQL = new StringTemplate(
                "CREATE TABLE ${joinTable} AS "
                        + "SELECT row_number() over () AS ${joinOidField}, d.oid AS from_id, n.oid AS to_id, n.distance AS ${distanceField}, "
                        + "CASE WHEN n.distance < 1e-6 THEN NULL ELSE st_linestring('linestring('||d.s_x||' '||d.s_y||', '||n.s_x||' '||n.s_y||')', ${srid}) END AS ${lineShapeField} "
                        + (includeSearchCutoff
                        ? "FROM ${fromTempTable} AS d LEFT JOIN LATERAL (${fromNearTempSql}) AS n ON n.distance <= ${searchCutoff}"
                        : "FROM ${fromTempTable} AS d CROSS JOIN LATERAL (${fromNearTempSql}) AS n")
        )
                .put("joinTable", SQLUtils.escapeIdentifier(joinTable))
                .put("joinOidField", SQLUtils.escapeIdentifier(resultKeyField.getInternalName()))
                .put("distanceField", SQLUtils.escapeIdentifier(utility.getDistanceField().getInternalName()))
                .put("srid", nearGeometryField.getExtent().getSpatialReference().getSdeSRID().toString())
                .put("lineShapeField", SQLUtils.escapeIdentifier(utility.getLineField().getInternalName()))
                .put("fromTempTable", SQLUtils.escapeIdentifier(datasetTempTable))
                .put("fromNearTempSql", fromNearTempSql);

        // The distance unit is bound as a statement parameter when a search cutoff is used.
        if (includeSearchCutoff) {
            // The cutoff goes into the SQL text as an int, so 2.5 becomes 2, and it is compared
            // with n.distance.
            createTableSQL.put("searchCutoff", params.searchCutoff.intValue());
        }
        if (includeSearchCutoff) {
            try (AGSConnection connection = relationalDataStoreService.getConnection();
                 PreparedStatement pstmt = connection.prepareStatement(createTableSQL.build())) {
                // The unit label is the only ? in the statement, inside the subquery's
                // st_distance, hence index 1.
                pstmt.setString(1, LinearUnit.from(params.searchCutoffUnits).label);
                pstmt.execute();
            } catch (SQLException sqlException) {
                throw Throwables.propagate(sqlException);
            }
        } else {
            try (AGSConnection connection = relationalDataStoreService.getConnection();
                 Statement stmt = connection.createStatement()) {
                stmt.execute(createTableSQL.build());
            } catch (SQLException sqlException) {
                throw Throwables.propagate(sqlException);
            }
        }
    }

    /**
     * Indexes from_id and to_id, which the view's joins back to the input tables use, and drops
     * both temporary tables, all in one execute call; then calls vacuumAnalyze on the join table.
     */
    private void finish(String joinTable, String datasetTempTable, String nearTempTable) {
        StringBuilder finishSQL = new StringBuilder(MessageFormat.format(" CREATE INDEX ON {0}(from_id);", SQLUtils.escapeIdentifier(joinTable)))
                .append(MessageFormat.format(" CREATE INDEX ON {0}(to_id);", SQLUtils.escapeIdentifier(joinTable)))
                .append(MessageFormat.format(" DROP TABLE IF EXISTS {0};", SQLUtils.escapeIdentifier(datasetTempTable)))
                .append(MessageFormat.format(" DROP TABLE IF EXISTS {0};", SQLUtils.escapeIdentifier(nearTempTable)));

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(finishSQL.toString());
            relationalDataStoreService.vacuumAnalyze(joinTable);
        } catch (SQLException sqlException) {
            throw Throwables.propagate(sqlException);
        }
    }

    /**
     * Copies fromTable with columns oid, shape (the comparison geometry), point (a PostgreSQL
     * point from its x/y), s_x and s_y. Rows whose raw geometry is empty are skipped. The GiST
     * index on point serves the <-> ordering in createTable. Returns tableName unchanged.
     */
    private String createTempTable(String tableName, String fromTable, Dataset.Field oidField, Dataset.GeometryField geometryField) {
        String geometrySql = getGeometryTransform(geometryField);
        StringBuilder tempTableSQL = new StringBuilder(" CREATE TABLE ").append(SQLUtils.escapeIdentifier(tableName)).append(" AS ")
                .append(" SELECT ").append(SQLUtils.escapeIdentifier(oidField.getInternalName())).append(" AS oid, ")
                .append(geometrySql).append(" AS shape, ")
                .append(MessageFormat.format(" point(sde.st_x({0}), sde.st_y({0})) AS point, ", geometrySql))
                .append(MessageFormat.format(" sde.st_x({0}) AS s_x, ", geometrySql))
                .append(MessageFormat.format(" sde.st_y({0}) AS s_y ", geometrySql))
                .append(" FROM ").append(SQLUtils.escapeIdentifier(fromTable))
                .append(MessageFormat.format(" WHERE NOT sde.st_isempty({0})", SQLUtils.escapeIdentifier(geometryField.getInternalName())))
                .append(";")
                .append(MessageFormat.format(" CREATE INDEX ON {0}(oid); ", SQLUtils.escapeIdentifier(tableName)))
                .append(MessageFormat.format(" CREATE INDEX ON {0} USING GIST (point); ", SQLUtils.escapeIdentifier(tableName)));
        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute(tempTableSQL.toString());
            relationalDataStoreService.vacuumAnalyze(tableName);
        } catch (SQLException sqlException) {
            throw Throwables.propagate(sqlException);
        }
        return tableName;
    }

    /**
     * Wraps the escaped column g in sde.st_centroid for non-point types and in sde.st_transform to
     * the near field's SRID when the references differ. A polygon in another reference gives
     * sde.st_transform(sde.st_centroid(g), srid, -1). The near dataset itself never gets a
     * transform.
     */
    private String getGeometryTransform(Dataset.GeometryField geometry) {
        String outGeometry = SQLUtils.escapeIdentifier(geometry.getInternalName());
        Dataset.GeometryField nearGeometryField = (Dataset.GeometryField) toDataset.getField(params.nearGeometryField);
        boolean isPoint = geometry.getGeometryType() == esriGeometryType.esriGeometryPoint;
        if (!isPoint) {
            // Non-point geometries are reduced to their centroid using SDE functions.
            outGeometry = MessageFormat.format("sde.st_centroid({0})", outGeometry);
        }
        if (!geometry.getExtent().getSpatialReference().equals(nearGeometryField.getExtent().getSpatialReference())) {
            // Project into the near dataset's spatial reference; -1 is passed as the transformation argument.
            outGeometry = MessageFormat.format("sde.st_transform({0}, {1}, -1)", outGeometry, String.valueOf(nearGeometryField.getExtent().getSpatialReference().getSdeSRID()));
        }
        return outGeometry;
    }
}
