/*
 * Joins two datasets for the tool framework. execute reads the join type, conditions and field
 * renames from the join description. It sends attribute joins to the attribute join service and
 * every other condition type to the spatial join service, then passes the joined dataset to the
 * result receiver. For a FULL join it first works out, from both datasets and the conditions, the
 * fields whose types must be updated. The spatial path can also get an index service, which is
 * built only when the connection may write back to the database.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.JoinParameters.FieldRename;
import com.esri.insights.api.analysis.JoinParameters.JoinCondition;
import com.esri.insights.api.analysis.JoinParameters.JoinConditionType;
import com.esri.insights.api.analysis.JoinParameters.JoinInfo;
import com.esri.insights.api.analysis.JoinParameters.JoinType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.AttributeJoinServiceJDBC;
import com.esri.insights.connector.jdbc.services.CardinalityServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.IndexServiceJDBC;
import com.esri.insights.connector.jdbc.services.SpatialJoinServiceJDBC;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.esri.insights.connectors.SharedJoinFieldUtil.getFieldsToUpdate;

public class JoinTool implements Tool {
  private final SQLDialect sqlDialect;
  private final SQLRunnerJDBC sqlRunner;

  /**
   * Used only to build the index service for spatial joins.
   */
  private final String cacheKey;
  private final DatasetJDBC leftDataset;
  private final DatasetJDBC rightDataset;
  private final JoinInfo join;
  private final ConnectionDetails connectionDetails;
  private final CardinalityServiceJDBC cardinalityService;
  private final ExtentServiceJDBC extentService;
  /**
   * Passed only to the attribute join service, never to the spatial one.
   */
  private final boolean isIgnoreCasingAndWhitespace;

  public JoinTool(SQLDialect sqlDialect,
                  SQLRunnerJDBC sqlRunner,
                  DatasetJDBC leftDataset,
                  DatasetJDBC rightDataset,
                  JoinInfo join,
                  boolean isIgnoreCasingAndWhitespace,
                  ConnectionDetails connectionDetails,
                  CardinalityServiceJDBC cardinalityService,
                  ExtentServiceJDBC extentService,
                  String cacheKey) {
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
    this.leftDataset = leftDataset;
    this.rightDataset = rightDataset;
    this.join = join;
    this.isIgnoreCasingAndWhitespace = isIgnoreCasingAndWhitespace;
    this.connectionDetails = connectionDetails;
    this.cardinalityService = cardinalityService;
    this.extentService = extentService;
    this.cacheKey = cacheKey;
  }

  @Override
  public void execute(ResultReceiver resultReceiver,
                      ToolServices toolServices,
                      CancellationService cancellationService) {

    JoinType joinType = join.getType();
    List<JoinCondition> joinConditions = join.getFields();
    Collection<FieldRename> fieldRenames = join.getRenameFields();
    // Stays empty unless the join is FULL, but both join services receive it either way.
    List<Map<String, FieldType>> fieldsToUpdate = ListUtils.newList();

    // Both maps start empty, and only the attribute join service receives them.
    Map<String, List<FieldJDBC>> newLeftChildFields = new HashMap<>();
    Map<String, List<FieldJDBC>> newRightChildFields = new HashMap<>();

    if(joinType == JoinType.FULL){
      fieldsToUpdate = getFieldsToUpdate(leftDataset, rightDataset, joinConditions);
    }
    DatasetJDBC resultDataset;
    if(join.getJoinConditionType() == JoinConditionType.ATTRIBUTE) {
      AttributeJoinServiceJDBC joinService =
        new AttributeJoinServiceJDBC(sqlDialect, cancellationService, cardinalityService, extentService,
                                     leftDataset, rightDataset, isIgnoreCasingAndWhitespace);
       resultDataset = joinService.join(joinType, joinConditions, fieldRenames, fieldsToUpdate,
                                             newLeftChildFields, newRightChildFields);
    }else {
      // Needs both write permission on the connection and a dialect with the WRITE_BACK
      // capability; otherwise the spatial join service receives null in its place.
      IndexServiceJDBC indexService = connectionDetails.hasWritePermission() &&
                                      sqlDialect.supportCapability(Capabilities.WRITE_BACK)
                                      ? new IndexServiceJDBC(sqlDialect, sqlRunner, cacheKey) : null;
      // Unlike the attribute join, the spatial join also gets the SQL runner, the connection
      // details and the result receiver itself.
      SpatialJoinServiceJDBC joinService = new SpatialJoinServiceJDBC(sqlDialect, sqlRunner, connectionDetails,
                                                                      cancellationService, cardinalityService,
                                                                      indexService, extentService,
                                                                      leftDataset, rightDataset, resultReceiver);
      resultDataset = joinService.join(joinType, joinConditions, fieldRenames, fieldsToUpdate);
    }

    resultReceiver.update(resultDataset);
  }
}
