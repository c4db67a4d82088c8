/*
 * Joins two datasets in Oracle, either on attribute fields or on a single spatial condition.
 * execute first imports both inputs when this connector does not own them, then builds a join
 * service for the condition type and passes the joined dataset to the receiver. Attribute joins
 * use the caseInsensitive flag, while spatial joins also get the receiver, the runner and the
 * project service.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.CardinalityServiceOracle;
import com.esri.insights.oracle.services.OracleAttributeJoinService;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleProjectService;
import com.esri.insights.oracle.services.OracleSpatialJoinService;

public class JoinTool implements Tool {
  private final Dataset<? extends Field> inLeftDataset;
  private final Dataset<? extends Field> inRightDataset;
  private final JoinParameters.JoinInfo join;
  private final OracleRunner sqlRunner;
  private final OracleIndexService indexService;
  private final OracleExtentService extentService;
  private final CardinalityServiceOracle cardinalityService;
  private final OracleProjectService projectService;
  private final DatasetImporterOracle datasetImporter;
  /**
   * Passed only to the attribute join service; the spatial path does not use it.
   */
  private final boolean caseInsensitive;

  public JoinTool(Dataset<? extends Field> leftDataset,
                  Dataset<? extends Field> inRightDataset,
                  JoinParameters.JoinInfo join,
                  OracleRunner sqlRunner,
                  OracleIndexService indexService,
                  OracleExtentService extentService,
                  CardinalityServiceOracle cardinalityService,
                  OracleProjectService projectService,
                  DatasetImporterOracle datasetImporter,
                  boolean caseInsensitive) {
    this.inLeftDataset = leftDataset;
    this.join = join;
    this.sqlRunner = sqlRunner;
    this.indexService = indexService;
    this.extentService = extentService;
    this.cardinalityService = cardinalityService;
    this.projectService = projectService;
    this.inRightDataset = inRightDataset;
    this.datasetImporter = datasetImporter;
    this.caseInsensitive = caseInsensitive;
  }

  public void execute(ResultReceiver resultReceiver,
                      ToolServices toolServices,
                      CancellationService cancellationService) {
    // Both imports finish before any join, so the join services receive Oracle datasets; each
    // import gets the cancellation service.
    OracleDataset leftDataset = datasetImporter.importIfNotOwned(inLeftDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    OracleDataset rightDataset = datasetImporter.importIfNotOwned(inRightDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    final OracleDataset result;
    // Any condition type other than ATTRIBUTE takes the spatial path.
    if (join.getJoinConditionType() == JoinParameters.JoinConditionType.ATTRIBUTE) {
      OracleAttributeJoinService joinService = new OracleAttributeJoinService(indexService, extentService, cardinalityService, caseInsensitive);
      result = joinService.join(leftDataset, rightDataset, join.getType(), join.getFields(), join.getRenameFields(), cancellationService);
    } else {
      // Only one spatial condition is accepted; an empty list passes this check, but get(0) then
      // throws IndexOutOfBoundsException.
      if (join.getFields().size() > 1) {
        throw new UnsupportedOperationException("Only one spatial join condition supported");
      }
      JoinParameters.JoinCondition joinCondition = join.getFields().get(0);
      // A new join service is built on each execution from the services held by this tool.
      OracleSpatialJoinService joinService = new OracleSpatialJoinService(resultReceiver, sqlRunner, extentService, cardinalityService, indexService, projectService);
      // The condition's left and right names are looked up in the left and right datasets
      // respectively; the join type and rename settings are passed through unchanged.
      result = joinService.join(leftDataset, rightDataset, joinCondition, join.getType(), leftDataset.getField(joinCondition.getLeft()),
          rightDataset.getField(joinCondition.getRight()), join.getRenameFields(), cancellationService);
    }
    // The joined dataset is delivered once, after whichever join service ran.
    resultReceiver.update(result);
  }
}
