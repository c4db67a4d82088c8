/*
 * Builds SQL for a spatial join between two JDBC datasets and wraps it as a new dataset. A bridge
 * subquery pairs left and right key columns wherever the dialect's ST_INTERSECTS holds. The outer
 * query then joins the left source to the bridge on the left keys, and the right source on the
 * right keys. If the right geometry uses a different spatial reference, it is projected to the
 * left one first. When the connection can write and the dialect supports write-back, the projected
 * data and the bridge are stashed into tables.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.tools.toolutils.JoinHelperJDBC;
import com.esri.insights.connectors.RightField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpatialJoinServiceJDBC extends JoinServiceJDBC {

  private final SQLRunnerJDBC sqlRunner;
  private final ConnectionDetails connectionDetails;
  /**
   * Used only to create the WriteBackService when materializing.
   */
  private final IndexServiceJDBC indexService;
  /**
   * Passed to every write-back stash call.
   */
  private final ResultReceiver resultReceiver;

  public SpatialJoinServiceJDBC(final SQLDialect sqlDialect, final SQLRunnerJDBC sqlRunner, final ConnectionDetails connectionDetails,
                                final CancellationService cancellationService, final CardinalityServiceJDBC cardinalityService,
                                final IndexServiceJDBC indexService, final ExtentServiceJDBC extentService,
                                final DatasetJDBC leftDataset, final DatasetJDBC rightDataset, final ResultReceiver resultReceiver) {
    super(sqlDialect, cancellationService, cardinalityService, extentService, leftDataset, rightDataset);
    this.sqlRunner = sqlRunner;
    this.connectionDetails = connectionDetails;
    this.resultReceiver = resultReceiver;
    this.indexService = indexService;
  }

  @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
  public DatasetJDBC join(final JoinParameters.JoinType joinType, final List<JoinParameters.JoinCondition> joinConditions, final Collection<JoinParameters.FieldRename> fieldRenames, final List<Map<String, FieldType>> fieldsToUpdate) {
    // Only the first join condition selects the geometry fields; the full condition list still
    // feeds the right-field handling and the right source.
    final var leftField = leftDataset.getGeometryField(joinConditions.get(0).getLeft());
    final var rightField = rightDataset.getGeometryField(joinConditions.get(0).getRight());

    final var leftEntityType = leftDataset.getEntityTypeForField(leftField);
    // Key fields come from each side's entity type for its geometry field; they identify rows in
    // the bridge and link it back to both sides.
    final var leftKeyFields = leftEntityType.getKeyFields(leftDataset.getFields());
    final var rightEntityType = rightDataset.getEntityTypeForField(rightField);
    final var rightKeyFields = rightEntityType.getKeyFields(rightDataset.getFields());

    final var joinHelper = new JoinHelperJDBC(sqlDialect);
    // Maps each right field name to its target in the result, and drives the SELECT aliases below.
    final Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);

    final var sql = getJoinSql(leftField, leftEntityType, leftKeyFields, rightField, rightEntityType, rightKeyFields, joinType, joinConditions, renameFieldsMap);

    // Parameters and CTEs from both source specs are gathered so the joined query keeps what the
    // left and right subqueries depend on.
    final var withParams = QuerySpecification.gatherParamsAndCTEs(
        leftDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()),
        rightDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter())
    );
    final var joinQuerySpec = QuerySpecification.newInstance(sql, withParams);
    return createDataset(joinType, joinConditions, joinQuerySpec, renameFieldsMap, fieldsToUpdate);
  }

  public String getJoinSql(final GeometryFieldJDBC leftField, final EntityType<FieldJDBC> leftEntityType, final List<FieldJDBC> leftKeyFields,
                           final GeometryFieldJDBC rightField, final EntityType<FieldJDBC> rightEntityType, final List<FieldJDBC> rightKeyFields,
                           final JoinParameters.JoinType joinType, final List<JoinParameters.JoinCondition> joinConditions, final Map<String, RightField> sourceRightFieldNameToResultField) {
    final var bridge = getSpatialBridgeSubQuery(leftField, leftEntityType, leftKeyFields, rightField, rightEntityType, rightKeyFields);
    final var childFieldsRight = getChildFieldsInRightConditionAndRename(
        joinConditions.stream().map(JoinParameters.JoinCondition::getRight).collect(Collectors.toList()),
        sourceRightFieldNameToResultField);

    // Right fields excluded from queries are dropped, then the child fields from the right-side
    // conditions are appended.
    final var fieldsRight = rightDataset.getFields().stream()
        .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
        .collect(Collectors.toList());
    fieldsRight.addAll(childFieldsRight);

    final var rightSource = getRightSource(joinConditions, sourceRightFieldNameToResultField);

    // With a key named id on both sides, the keys compare l.id to b.left_id and r.id to
    // b.right_id, with the dialect's quoting applied. The joinType enum name is inserted as the
    // SQL join keyword for both joins.
    return StringTemplate.format("SELECT l.*, ${rightFields} FROM (${left}) l ${joinType} JOIN (${bridge}) b ON ${leftToBridgeKeys} ${joinType} JOIN (${right}) r ON ${rightToBridgeKeys}")
        .put("rightFields", fieldsRight.stream().map(f -> {
          // Every listed right field needs an entry in the rename map. A field whose target equals
          // its internal name is selected bare; otherwise it is aliased to the target.
          final var targetName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
          if (targetName.equals(f.getInternalName())) {
            return "r." + sqlDialect.enquote(f.getInternalName());
          }
          return "r." + sqlDialect.enquote(f.getInternalName()) + " AS " + sqlDialect.enquote(targetName);
        }).collect(Collectors.joining(",")))
        .put("left", getLeftTableSource())
        .put("joinType", joinType.name())
        .put("bridge", bridge)
        .put("leftToBridgeKeys", leftKeyFields.stream().map(f -> String.format("l.%s=b.%s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote("left_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))
        .put("right", rightSource)
        .put("rightToBridgeKeys", rightKeyFields.stream().map(f -> String.format("r.%s=b.%s", sqlDialect.enquote(f.getInternalName()), sqlDialect.enquote("right_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))
        .build();
  }


  /**
   * Builds the bridge of intersecting key pairs. Each side is queried with only its key fields
   * plus its geometry, and the keys are aliased with left_ and right_ prefixes so that same-named
   * keys on both sides stay distinct for the outer join.
   */
  String getSpatialBridgeSubQuery(final GeometryFieldJDBC leftField, final EntityType<FieldJDBC> leftEntityType,
                                  final List<FieldJDBC> leftKeyFields, final GeometryFieldJDBC rightField,
                                  final EntityType<FieldJDBC> rightEntityType, final List<FieldJDBC> rightKeyFields) {
    var left = leftDataset.getQuerySpecification(leftEntityType, ListUtils.merge(leftKeyFields, Stream.of(leftField)), sqlDialect);
    final var leftQuery = left.getTableSource();
    var right = rightDataset.getQuerySpecification(rightEntityType, ListUtils.merge(rightKeyFields, Stream.of(rightField)), sqlDialect);

    final Map<FieldJDBC, String> keyAliasesLeft = leftKeyFields.stream().collect(Collectors.toMap(f -> f, f -> "left_" + f.getInternalName()));
    final Map<FieldJDBC, String> keyAliasesRight = rightKeyFields.stream().collect(Collectors.toMap(f -> f, f -> "right_" + f.getInternalName()));

    // Collected into a set, so the order of the SELECT columns is not fixed.
    final Set<String> keys = Stream.concat(
        keyAliasesLeft.entrySet().stream().map(e -> String.format("l.%s AS %s", sqlDialect.enquote(e.getKey().getInternalName()), sqlDialect.enquote(e.getValue()))),
        keyAliasesRight.entrySet().stream().map(e -> String.format("r.%s AS %s", sqlDialect.enquote(e.getKey().getInternalName()), sqlDialect.enquote(e.getValue())))
    ).collect(Collectors.toSet());

    WriteBackService writeBackService = null;
    // Materializing needs both write permission and the dialect's WRITE_BACK capability. Otherwise
    // writeBackService stays null, and it is only used under the same flag.
    final var canMaterialize = connectionDetails.hasWritePermission() && sqlDialect.supportCapability(Capabilities.WRITE_BACK);
    if (canMaterialize) {
      writeBackService = new WriteBackService(sqlDialect, sqlRunner, indexService);
    }

    // project the right side into the spatial reference of the left side
    if (!(leftField.getExtent().getSpatialReference().equals(rightField.getExtent().getSpatialReference()))) {
      // The right keys travel with the projected geometry so rows can still be matched. The target
      // is the left side's getSdesrid value.
      final List<FieldJDBC> rightKeys = new ArrayList<>(keyAliasesRight.keySet());
      right = ProjectionServiceJDBC.project(sqlDialect, rightKeys, rightField, "", leftField.getExtent().getSpatialReference().getSdesrid(), right);
      // When materializing, the projected right side is written to a table from the write-back
      // service, and the right spec is replaced by the stashed one.
      if (canMaterialize) {
        final CatalogTable tableForProjectedGeometry = writeBackService.getTable(connectionDetails);
        right = writeBackService.stash(tableForProjectedGeometry, right, rightKeys, rightField.getInternalName(), resultReceiver, cancellationService);
      }
    }

    // The two sides are cross-joined and filtered by the intersects predicate, so each output row
    // is one intersecting key pair. For example, a left row touching three right rows yields three
    // bridge rows.
    var sql = StringTemplate.format("SELECT ${keyFields} FROM (${leftQuery}) l, (${rightQuery}) r WHERE " + getJoinExpression(leftField, rightField))
        .put("keyFields", String.join(",", keys))
        .put("leftQuery", leftQuery)
        .put("rightQuery", right.getTableSource())
        .put("leftShape", sqlDialect.enquote(leftField.getInternalName()))
        .put("rightShape", sqlDialect.enquote(rightField.getInternalName()))
        .build();
    if (canMaterialize) {
      // For stashing, each key field is rebuilt under its aliased name, for example id becomes
      // left_id and right_id, so the stored table's keys match the bridge columns; no geometry
      // fields are stored.
      final List<FieldJDBC> primaryKeys = keyAliasesLeft.entrySet()
          .stream()
          .map(e -> new FieldJDBC.Builder<>(e.getKey()).withInternalName(e.getValue()).build())
          .collect(Collectors.toList());
      primaryKeys.addAll(keyAliasesRight.entrySet()
          .stream()
          .map(e -> new FieldJDBC.Builder<>(e.getKey()).withInternalName(e.getValue()).build())
          .collect(Collectors.toList()));
      // The bridge SQL then becomes the stashed table's source instead of the inline query.
      sql = stash(sql, left, right, primaryKeys, Collections.emptyList(), resultReceiver, cancellationService, writeBackService);
    }
    return sql;
  }

  /**
   * Wraps the SQL in a spec carrying both sides' params and CTEs, writes it out through the given
   * write-back service, and returns the SQL that reads the stored result; writeBackService must
   * not be null.
   */
  public String stash(final String sql,
                      final QuerySpecification left,
                      final QuerySpecification right,
                      final List<FieldJDBC> keys,
                      final List<GeometryFieldJDBC> geometryFields,
                      final ResultReceiver resultReceiver,
                      final CancellationService cancellationService,
                      final WriteBackService writeBackService) {
    var joinQuerySpec = QuerySpecification.newInstance(sql, QuerySpecification.gatherParamsAndCTEs(left, right));
    joinQuerySpec = writeBackService.stash(connectionDetails, joinQuerySpec, keys, geometryFields, resultReceiver, cancellationService);
    return joinQuerySpec.getTableSource();
  }

  private String getJoinExpression(final GeometryFieldJDBC leftField, final GeometryFieldJDBC rightField) {
    // Used for the bridge: compares the l and r geometry columns passed in, through the dialect's
    // ST_INTERSECTS translation.
    return sqlDialect.getFunction(SQLFunctionName.ST_INTERSECTS)
        .translate("l." + sqlDialect.enquote(leftField.getInternalName()), "r." + sqlDialect.enquote(rightField.getInternalName()));
  }

  @Override
  protected String getJoinExpression(final List<JoinParameters.JoinCondition> joinConditions) {
    // Only the first condition is translated; any further conditions do not affect this
    // expression.
    final var joinCondition = joinConditions.get(0);
    return sqlDialect.getFunction(SQLFunctionName.ST_INTERSECTS)
        .translate("l." + sqlDialect.enquote(leftDataset.getField(joinCondition.getLeft()).getInternalName()),
            "r." + sqlDialect.enquote(rightDataset.getField(joinCondition.getRight()).getInternalName()));
  }

  @Override
  protected State getState() {
    // Derived from both datasets and the same write-permission and WRITE_BACK test that decides
    // materialization in the bridge.
    return WriteBackService.getState(List.of(leftDataset, rightDataset), connectionDetails.hasWritePermission() && sqlDialect.supportCapability(Capabilities.WRITE_BACK));
  }
}
