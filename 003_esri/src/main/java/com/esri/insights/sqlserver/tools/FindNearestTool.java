/*
 * Finds, for the features of one SQL Server dataset, the nearest features in a second dataset and
 * publishes the result table as a new dataset. execute imports both inputs and resolves their
 * geometry fields, entity types and key fields. It picks a target SRID: the from geometry's if
 * supported, else the near geometry's, else WGS84. runNecessaryProjections fills temporary tables
 * in parallel and stores their names in instance fields that the table SQL reads, so it must run
 * before that SQL is built. createFindNearestTable then runs the SQL and drops the temporary
 * tables whether it succeeds or fails, after which indexes and the result dataset are built.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.sqlserver.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.FindNearestToolUtils;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FindNearestTool implements Tool {

  private static final Logger LOG = LoggerFactory.getLogger(FindNearestTool.class);

  private final Dataset<? extends Field> inDataset;
  private final Dataset<? extends Field> inNearDataset;
  private final FindNearestParameters.Params params;
  private final DatasetImporterSqlServer datasetImporter;
  private final ExtentService extentService;
  private final SQLServerSQLRunner sqlRunner;
  private final CardinalityService cardinalityService;
  private final ProjectService projectService;

  /**
   * Per-run state that execute assigns and the helper methods read; it is null until execute
   * reaches each assignment.
   */
  private SqlServerDataset dataset;
  private SqlServerDataset nearDataset;
  private SqlServerField geometryField;
  private SqlServerField nearGeometryField;
  private String tempTableFrom;
  private String tempTableNear;
  /**
   * Stays null unless the two geometry fields have different spatial references.
   */
  private String tempTableNearBaseProject;

  public FindNearestTool(Dataset<? extends Field> inDataset,
                         Dataset<? extends Field> inNearDataset,
                         FindNearestParameters.Params params,
                         DatasetImporterSqlServer datasetImporter, ExtentService extentService,
                         SQLServerSQLRunner sqlRunner, CardinalityService cardinalityService,
                         ProjectService projectService) {
    this.params = params;
    this.inDataset = inDataset;
    this.inNearDataset = inNearDataset;
    this.datasetImporter = datasetImporter;
    this.extentService = extentService;
    this.sqlRunner = sqlRunner;
    this.cardinalityService = cardinalityService;
    this.projectService = projectService;
  }

  /**
   * Runs each callable on its own thread, because the pool size equals the number of callables
   * (two or three here). It waits for every future and keeps the first ExecutionException in
   * submission order. That failure is rethrown only after all jobs have finished.
   */
  private static void executeProjection(String name,
                                        List<Callable<SqlServerDataset>> callables) {
    ExecutorService throttledExecutor = Executors.newFixedThreadPool(callables.size(),
            new ThreadFactoryBuilder()
                    .setNameFormat("insights-findnearest-" + name + "-pool-%d")
                    .setUncaughtExceptionHandler(
                            (t, e) -> LOG.error("Uncaught exception in " + t.getName(), e))
                    .build());
    List<Future<SqlServerDataset>> futures = new ArrayList<>();
    for (Callable<SqlServerDataset> project : callables) {
      futures.add(throttledExecutor.submit(project));
    }
    try {
      ExecutionException failure = null;
      // Every future is awaited even after a failure, so unless the wait is interrupted, no job is
      // still writing when the caller starts dropping tables.
      for (Future<SqlServerDataset> future : futures) {
        try {
          future.get();
        } catch (ExecutionException e) {
          if (failure == null) {
            failure = e;
          }
        }
      }
      if (failure != null) {
        throw failure;
      }
    } catch (InterruptedException | ExecutionException e) {
      // Interruption and job failure are both reported as an unknown error that carries the cause.
      throw InsightsException.unknown("Error projecting find nearest datasets", e);
    } finally {
      // shutdown lets the pool threads end once their tasks finish; it does not cancel tasks that
      // are still running.
      throttledExecutor.shutdown();
    }
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                      CancellationService cancellationService) {
    dataset = (SqlServerDataset) datasetImporter
            .importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
                    cancellationService);
    nearDataset = (SqlServerDataset) datasetImporter
            .importIfNotOwned(inNearDataset, resultReceiver, toolServices.getQueryServiceProvider
                    (), cancellationService);

    geometryField = (SqlServerField) dataset.getField(params.getGeometryField());
    nearGeometryField = (SqlServerField) nearDataset.getField(params.getNearGeometryField());

    EntityType<SqlServerField> fromEntityType = dataset
            .getEntityTypeForFields(Collections.singleton(geometryField));
    EntityType<SqlServerField> nearEntityType = nearDataset
            .getEntityTypeForFields(Collections.singleton(nearGeometryField));

    List<SqlServerField> fromKeyFields = fromEntityType.getKeyFields(dataset.getFields());
    List<SqlServerField> nearKeyFields = nearEntityType.getKeyFields(nearDataset.getFields());

    boolean isFromSridSupported = ProjectService.isSupportedSrid(geometryField);
    boolean isNearSridSupported = ProjectService.isSupportedSrid(nearGeometryField);

    // For example, if the from SRID is unsupported but the near one is supported, both datasets
    // are projected to the near dataset's database SRID.
    final int projectToSrid;
    if (isFromSridSupported) {
      projectToSrid = ((ExtentSqlServer) geometryField.getExtent()).getSpatialReference()
              .getDatabaseSRID();
    } else if (isNearSridSupported) {
      projectToSrid = ((ExtentSqlServer) nearGeometryField.getExtent()).getSpatialReference()
              .getDatabaseSRID();
    } else {
      projectToSrid = FindNearestToolUtils.WGS84;
    }

    // This call must come first because it assigns the temporary table names that createTableSQL
    // reads.
    runNecessaryProjections(resultReceiver, projectToSrid);

    String findNearestTable = SqlServer.generateRandomTableIdentifier("find_near_");
    String sqlCreateFindNearest =
            FindNearestToolUtils.createTableSQL(params, projectToSrid, findNearestTable,
                    tempTableFrom, tempTableNear, tempTableNearBaseProject,
                    dataset, nearDataset, fromKeyFields, nearKeyFields,
                    geometryField, nearGeometryField);

    createFindNearestTable(resultReceiver, findNearestTable, sqlCreateFindNearest,
            tempTableFrom, tempTableNear, tempTableNearBaseProject);
    // Indexes on the result table cover both the from and near key fields.
    FindNearestToolUtils.createIndexes(findNearestTable, fromKeyFields, nearKeyFields, sqlRunner);

    // The result uses the from geometry's original spatial reference, not projectToSrid.
    SqlServerDataset findNearestResult = FindNearestToolUtils
            .createResultDataset(params, dataset, nearDataset,
                    ((ExtentSqlServer) geometryField.getExtent()).getSpatialReference(),
                    findNearestTable, extentService, cardinalityService);
    resultReceiver.update(findNearestResult);
  }

  /**
   * Always queues a from job and a near job, both projecting to projectToSrid. A third job
   * projects the near geometry into the from geometry's SRID when the two spatial references
   * differ.
   */
  private void runNecessaryProjections(ResultReceiver resultReceiver, int projectToSrid) {
    List<Callable<SqlServerDataset>> callables = new ArrayList<>();

    // Projecting
    tempTableFrom = SqlServer.generateRandomTableIdentifier("find_near_from_");
    callables.add(new CentroidAndProjectJob(tempTableFrom, dataset, geometryField, projectToSrid,
            projectService, resultReceiver));

    tempTableNear = SqlServer.generateRandomTableIdentifier("find_near_near_");
    callables.add(new CentroidAndProjectJob(tempTableNear, nearDataset, nearGeometryField,
            projectToSrid, projectService, resultReceiver));

    boolean fromSridEqualNear = ((ExtentSqlServer) geometryField.getExtent()).getSpatialReference()
            .isEqualTo(((ExtentSqlServer) nearGeometryField.getExtent()).getSpatialReference());

    if (!fromSridEqualNear) {
      tempTableNearBaseProject = SqlServer.generateRandomTableIdentifier("find_near_nearproj_");
      callables.add(new CentroidAndProjectJob(tempTableNearBaseProject, nearDataset,
              nearGeometryField,
              ((ExtentSqlServer) geometryField.getExtent()).getSpatialReference().getDatabaseSRID(),
              projectService, resultReceiver));
    }
    // On failure, every temporary table name is dropped, including those whose job succeeded, and
    // the exception is then rethrown.
    try {
      executeProjection(dataset.getName(), callables);
    } catch (RuntimeException e) {
      DBUtils.safeDeleteTable(tempTableFrom, sqlRunner);
      DBUtils.safeDeleteTable(tempTableNear, sqlRunner);
      if (tempTableNearBaseProject != null) {
        DBUtils.safeDeleteTable(tempTableNearBaseProject, sqlRunner);
      }
      throw e;
    }
  }

  /**
   * The reference is registered before the SQL runs. The declares and withs of both datasets'
   * query specifications are attached to the create statement. The temporary tables are dropped in
   * finally, whether creation succeeds or throws.
   */
  private String createFindNearestTable(ResultReceiver resultReceiver,
                                        String findNearestTable,
                                        String sqlCreateFindNearest, String tempTableNameFrom,
                                        String tempTableNameNear,
                                        String nearProjectedToFromTable) {
    try {
      resultReceiver.addReference(new Reference(Reference.Type.TABLE, findNearestTable));
      QuerySpecification combined = QuerySpecification.combine(dataset, nearDataset.getQuerySpec
              ());
      QuerySpecification finalQuerySpec = new QuerySpecification(sqlCreateFindNearest, combined
              .getDeclares(), combined.getWiths());
      sqlRunner.execute(finalQuerySpec);
      return findNearestTable;
    } finally {
      DBUtils.safeDeleteTable(tempTableNameFrom, sqlRunner);
      DBUtils.safeDeleteTable(tempTableNameNear, sqlRunner);
      if (nearProjectedToFromTable != null) {
        DBUtils.safeDeleteTable(nearProjectedToFromTable, sqlRunner);
      }
    }
  }

  /**
   * Wraps one temporary-table preparation so it can run on the projection pool; executeProjection
   * only checks whether the call failed.
   */
  static class CentroidAndProjectJob implements Callable<SqlServerDataset> {
    private final String tableName;
    private final SqlServerDataset inDataset;
    private final SqlServerField geometryField;
    private final int targetSrid;
    private final ProjectService projectService;
    private final ResultReceiver resultReceiver;

    CentroidAndProjectJob(String tableName, SqlServerDataset inDataset,
                          SqlServerField geometryField,
                          int targetSrid, ProjectService projectService,
                          ResultReceiver resultReceiver) {
      this.tableName = tableName;
      this.inDataset = inDataset;
      this.geometryField = geometryField;
      this.targetSrid = targetSrid;
      this.projectService = projectService;
      this.resultReceiver = resultReceiver;
    }

    @Override
    public SqlServerDataset call() {
      return FindNearestToolUtils.prepeareTempTable(tableName, inDataset, geometryField, targetSrid,
              projectService, resultReceiver);
    }
  }

}
