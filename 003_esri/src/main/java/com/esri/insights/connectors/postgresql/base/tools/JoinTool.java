/*
 * Joins a left dataset with a right dataset, named by id, inside the PostgreSQL connector and
 * reports the joined dataset to the result receiver. execute first resolves both sides to
 * PostgresDataset through DatasetImporterPostgres, fetching the right one from the ResultProvider
 * by its id. It then picks an attribute join or a spatial join from the join condition type. The
 * SQL work is delegated to a new AttributeJoinService or SpatialJoinService, built for each call
 * from the services the constructor stored. The fields are assigned once and never reassigned.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AttributeJoinService;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.SpatialJoinService;
import com.esri.insights.jdbc.SQLRunner;

import java.util.function.UnaryOperator;

public class JoinTool implements Tool {
  private final ResultProvider resultProvider;
  /**
   * Kept as received, possibly from another connector; it is only turned into a PostgresDataset
   * inside execute, so constructing the tool runs no SQL.
   */
  private final Dataset<? extends Field> inLeftDataset;
  private final JoinParameters.JoinInfo join;
  private final ExtentService extentService;
  private final SQLRunner sqlRunner;
  /**
   * Only the spatial branch passes this on, to SpatialJoinService; attribute joins never use it.
   */
  private final UnaryOperator<String> pgIdentifierGeneratorForSpatialBridgeTables;
  private final CardinalityServicePostgres cardinalityService;
  private final PostgresIndexService indexService;
  private final DatasetImporterPostgres datasetImporter;

  public JoinTool(final Dataset<? extends Field> leftDataset,
                  final JoinParameters.JoinInfo join,
                  final ResultProvider resultProvider,
                  final ExtentService extentService,
                  final PostgresIndexService indexService,
                  final CardinalityServicePostgres cardinalityService,
                  final SQLRunner sqlRunner,
                  final UnaryOperator<String> pgIdentifierGeneratorForSpatialBridgeTables,
                  final DatasetImporterPostgres datasetImporter) {
    inLeftDataset = leftDataset;
    this.join = join;
    this.extentService = extentService;
    this.resultProvider = resultProvider;
    this.sqlRunner = sqlRunner;
    this.pgIdentifierGeneratorForSpatialBridgeTables = pgIdentifierGeneratorForSpatialBridgeTables;
    this.cardinalityService = cardinalityService;
    this.indexService = indexService;
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(final ResultReceiver resultReceiver,
                      final ToolServices toolServices,
                      final CancellationService cancellationService) {
    // Both sides must be PostgresDataset before any join service sees them. The left side comes
    // straight from the constructor argument, while the right side is known only by id and is
    // looked up first.
    final PostgresDataset leftDataset = datasetImporter.importIfNotOwned(inLeftDataset,
                                                                         resultReceiver,
                                                                         toolServices.getQueryServiceProvider(),
                                                                         cancellationService);
    final PostgresDataset rightDataset = ensureLocalDataset(join.getRightDataset(),
                                                            datasetImporter,
                                                            resultReceiver,
                                                            toolServices.getQueryServiceProvider(),
                                                            cancellationService);

    final PostgresDataset result;
    // Any condition type other than ATTRIBUTE, including a null one, takes the spatial branch.
    if (join.getJoinConditionType() == JoinParameters.JoinConditionType.ATTRIBUTE) {
      final AttributeJoinService joinService = new AttributeJoinService(extentService,
                                                                        resultReceiver,
                                                                        sqlRunner,
                                                                        cardinalityService,
                                                                        indexService);
      result = joinService.join(leftDataset,
                                rightDataset,
                                join.getType(),
                                join.getFields(),
                                join.getRenameFields(),
                                join.isMergeEntities(),
                                cancellationService);
    } else {
      // A spatial join takes at most one condition, and two or more throw before any service is
      // built. An empty list passes this check but then fails on get(0) below with
      // IndexOutOfBoundsException.
      if (join.getFields().size() > 1) {
        throw new UnsupportedOperationException("Only one spatial join condition supported");
      }
      final JoinParameters.JoinCondition joinCondition = join.getFields().get(0);
      final SpatialJoinService joinService = new SpatialJoinService(extentService,
                                                                    pgIdentifierGeneratorForSpatialBridgeTables,
                                                                    resultReceiver,
                                                                    sqlRunner,
                                                                    cardinalityService);
      // Unlike the attribute branch, the spatial service also receives the actual Field objects,
      // looked up by the condition's left and right names on the already imported datasets.
      result = joinService.join(leftDataset,
                                rightDataset,
                                joinCondition,
                                join.getType(),
                                leftDataset.getField(joinCondition.getLeft()),
                                rightDataset.getField(joinCondition.getRight()),
                                join.getRenameFields(),
                                join.isMergeEntities(),
                                cancellationService);
    }
    // Reached only when the import and join calls return normally; an exception from any of them
    // propagates and no result is reported.
    resultReceiver.update(result);
  }

  /**
   * Determines if the dataset is owned by the Postgres connector and if not clones it into an owned dataset in the Postgres Connector.
   *
   * @param datasetId the id of the initial dataset
   * @return the owned dataset
   */
  @SuppressWarnings("unchecked")
  private PostgresDataset ensureLocalDataset(final String datasetId,
                                             final DatasetImporterPostgres datasetImporter,
                                             final ResultReceiver resultReceiver,
                                             final QueryServiceProvider queryServiceProvider,
                                             final CancellationService cancellationService) {
    // The raw Dataset.class lookup is why the unchecked warning is suppressed; the returned object
    // is then treated as a Dataset of some Field subtype.
    final Dataset<? extends Field> dataset = this.resultProvider.get(datasetId, Dataset.class);
    return datasetImporter.importIfNotOwned(dataset, resultReceiver, queryServiceProvider, cancellationService);
  }
}
