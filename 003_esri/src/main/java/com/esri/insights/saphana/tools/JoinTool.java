/*
 * Joins two datasets in HANA. execute first imports each input into HANA when it isn't already
 * owned, then dispatches on the join condition type. An ATTRIBUTE condition goes to
 * HanaAttributeJoinService, and any other type goes to HanaSpatialJoinService. The joined dataset
 * is passed to the result receiver.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.saphana.CardinalityServiceHana;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaAttributeJoinService;
import com.esri.insights.saphana.HanaSpatialJoinService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.db.HanaSQLRunner;

public class JoinTool implements Tool {
  private final Dataset<? extends Field> inLeftDataset;
  private final Dataset<? extends Field> inRightDataset;
  private final JoinParameters.JoinInfo join;
  private final HanaSQLRunner sqlRunner;
  private final HanaExtentService extentService;
  private final CardinalityServiceHana cardinalityService;
  private final DatasetImporterHana hanaDatasetImporter;
  /**
   * Stored unchanged and passed only to the spatial join.
   */
  private final boolean faultyWGS84Plannar;

  public JoinTool(Dataset<? extends Field> leftDataset, Dataset<? extends Field> rightDataset, JoinParameters.JoinInfo join, HanaSQLRunner sqlRunner, HanaExtentService extentService,
                  CardinalityServiceHana cardinalityService, DatasetImporterHana hanaDatasetImporter, boolean faultyWGS84Plannar) {

    this.inLeftDataset = leftDataset;
    this.inRightDataset = rightDataset;
    this.join = join;
    this.sqlRunner = sqlRunner;
    this.extentService = extentService;
    this.cardinalityService = cardinalityService;
    this.hanaDatasetImporter = hanaDatasetImporter;
    this.faultyWGS84Plannar = faultyWGS84Plannar;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // Both datasets are imported before the join type is inspected, so imports happen even when
    // the spatial branch later rejects the conditions.
    HanaDataset leftDataset = hanaDatasetImporter.importIfNotOwned(inLeftDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    HanaDataset rightDataset = hanaDatasetImporter.importIfNotOwned(inRightDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    HanaDataset result;
    if (join.getJoinConditionType() == JoinParameters.JoinConditionType.ATTRIBUTE) {
      HanaAttributeJoinService joinService = new HanaAttributeJoinService(resultReceiver, extentService, cardinalityService);
      // The attribute join receives the whole list of conditions, so it may join on several field
      // pairs.
      result = joinService.join(leftDataset, rightDataset, join.getType(), join.getFields(), join.getRenameFields(), cancellationService);

    } else {
      // A spatial join takes exactly one condition: more than one throws here, and an empty list
      // makes the get(0) call below throw.
      if (join.getFields().size() > 1) {
        throw new UnsupportedOperationException("Only one spatial join condition supported");
      }
      JoinParameters.JoinCondition joinCondition = join.getFields().get(0);
      HanaSpatialJoinService joinService = new HanaSpatialJoinService(resultReceiver, sqlRunner, extentService, cardinalityService);
      // The left and right field names from the condition are resolved against the imported
      // datasets, not the original inputs.
      result = joinService.join(leftDataset, rightDataset, joinCondition, join.getType(), leftDataset.getField(joinCondition.getLeft()), rightDataset.getField(joinCondition.getRight()),
              join.getRenameFields(), faultyWGS84Plannar, cancellationService);
    }

    resultReceiver.update(result);
  }
}
