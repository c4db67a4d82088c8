/*
 * Performs a spatial join on Oracle by first writing a bridge table of key pairs whose geometries
 * intersect, then joining the left source, the bridge and the right source on those keys. `join`
 * resolves each side's entity type, key fields and right-field renames, then calls
 * `generateSpatialJoinSql`. That method creates the bridge table as a side effect and returns the
 * final SELECT, which `OracleJoinService.createDataset` wraps into the result dataset. While the
 * bridge is built, the right side may be reprojected and the left side materialized into temporary
 * tables, which are dropped in a `finally` block. The bridge table itself is registered with the
 * `ResultReceiver` and outlives the call.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.RightField;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.tools.toolutils.SQLMaterializeUtils;
import com.esri.insights.oracle.utils.OracleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OracleSpatialJoinService {

  private final OracleJoinService joinService;
  private final OracleIndexService indexService;
  private final OracleProjectService projectService;
  private final OracleRunner sqlRunner;
  private final ResultReceiver resultReceiver;

  public OracleSpatialJoinService(ResultReceiver resultReceiver,
                                  OracleRunner sqlRunner,
                                  OracleExtentService extentService,
                                  CardinalityServiceOracle cardinalityService,
                                  OracleIndexService indexService,
                                  OracleProjectService projectService
                                  ) {
    this.sqlRunner = sqlRunner;
    // The extent and cardinality services are used only to build this `OracleJoinService` and are
    // not kept as fields.
    this.joinService = new OracleJoinService(extentService, cardinalityService);
    this.indexService = indexService;
    this.projectService = projectService;
    this.resultReceiver = resultReceiver;
  }

  /**
   * Joins left and right datasets on intersecting shapes and returns the joined dataset.
   *
   * @param leftDataset   A geodataset to join
   * @param rightDataset  Another geodataset to join
   * @param joinType      Join type
   * @param leftGeometryField       Geometry field in left dataset
   * @param rightGeometryField      Geometry field in right dataset
   * @param fieldRenames  Field name mapping to resolve field name collision
   * @return The joined dataset
   */
  public OracleDataset join(OracleDataset leftDataset,
                            OracleDataset rightDataset,
                            JoinParameters.JoinCondition joinCondition,
                            JoinParameters.JoinType joinType,
                            OracleField leftGeometryField,
                            OracleField rightGeometryField,
                            Collection<JoinParameters.FieldRename> fieldRenames,
                            CancellationService cancellationService) {

    // Key fields identify each entity row; they are the only source columns the bridge table
    // stores, and the final SQL rejoins both sides on them.
    EntityType<OracleField> leftEntityType = leftDataset.getEntityTypeForField(leftGeometryField);
    List<OracleField> leftKeyFields = leftEntityType.getKeyFields(leftDataset.getFields());

    EntityType<OracleField> rightEntityType = rightDataset.getEntityTypeForField(rightGeometryField);
    List<OracleField> rightKeyFields = rightEntityType.getKeyFields(rightDataset.getFields());

    JoinHelperOracle joinHelper = new JoinHelperOracle();

    // The map needs an entry for every right field name, because `generateSpatialJoinSql` calls
    // `getTargetInternalName` on each lookup result without a check.
    Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);

    String sql = generateSpatialJoinSql(leftDataset, leftGeometryField, leftEntityType, leftKeyFields,
      rightDataset, rightGeometryField, rightEntityType, rightKeyFields, joinType,
      renameFieldsMap, cancellationService);

    // The combined specification is built from both unmodified source specs, even when the bridge
    // was built from a reprojected right side.
    QuerySpecification joinedQuerySpecification = QuerySpecification.combine(leftDataset.getQuerySpec(),
      rightDataset.getQuerySpec());

    return joinService.createDataset(leftDataset, leftDataset.getEntityTypes(), leftEntityType,
      rightDataset, rightDataset.getEntityTypes(), rightEntityType, QuerySpecification.newInstance(sql,joinedQuerySpecification),
      Collections.singletonList(joinCondition), joinType, renameFieldsMap, null, null, true, cancellationService);
  }

  /**
   * Creates and indexes the bridge table, then returns SQL that joins left to bridge and bridge to
   * right. The join type is written into both joins, so LEFT keeps left rows with no intersecting
   * shape, with null right columns, while INNER keeps only intersecting pairs.
   */
  private String generateSpatialJoinSql(OracleDataset leftDataset,
                                        OracleField leftGeometryField,
                                        EntityType<OracleField> leftEntityType,
                                        List<OracleField> leftKeyFields,
                                        OracleDataset rightDataset,
                                        OracleField rightGeometryField,
                                        EntityType<OracleField> rightEntityType,
                                        List<OracleField> rightKeyFields,
                                        JoinParameters.JoinType joinType,
                                        Map<String, RightField> sourceRightFieldNameToResultField,
                                        CancellationService cancellationService) {

    // Both geometry checks run before any table is created, so a bad field leaves nothing behind
    // in the database.
    checkGeometryField(leftGeometryField);
    checkGeometryField(rightGeometryField);

    CatalogTable bridgeTable = createSpatialBridgeTable(leftDataset, leftGeometryField, leftEntityType, leftKeyFields, rightDataset, rightGeometryField, rightEntityType, rightKeyFields, cancellationService);

    return StringTemplate.format("SELECT l.*,${rightFields} FROM " +
      "(${left}) l " +
      "${joinType} JOIN ${bridge} b ON ${leftToBridgeKeys} " +
      "${joinType} JOIN (${right}) r ON ${rightToBridgeKeys}")
      .put("rightFields", rightDataset.getFields().stream().map(f -> {
        // A right field keeps its internal name unless the rename map gives a different target.
        // For example, a right field NAME with target NAME_1 becomes r.NAME AS NAME_1 in enquoted
        // form, which avoids a clash with l.*.
        String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
        if (targetInternalName.equals(f.getInternalName())) {
          return "r." + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName());
        } else {
          return "r." + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()) + " AS " +
            IdentifierEnquoterOracle.ENQUOTER.enquote(targetInternalName);
        }
      }).collect(Collectors.joining(",")))
      .put("left", leftDataset.getQuerySpec().getTableSource())
      .put("joinType", joinType.name())
      .put("bridge", IdentifierEnquoterOracle.ENQUOTER.enquote(bridgeTable))
      .put("leftToBridgeKeys", leftKeyFields.stream().map(f -> String.format("l.%s=b.%s",
        IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterOracle.ENQUOTER.enquote("left_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))

      .put("right", rightDataset.getQuerySpec().getTableSource())
      .put("rightToBridgeKeys", rightKeyFields.stream().map(f -> String.format("r.%s=b.%s",
        IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterOracle.ENQUOTER.enquote("right_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))
      .build();
  }

  /**
   * Writes a new SP_BRIDGE_ table holding left_ and right_ key columns for every pair of rows
   * whose shapes intersect, indexes all those columns and returns the table. The caller owns the
   * result; only intermediate tables are dropped here.
   */
  private CatalogTable createSpatialBridgeTable(OracleDataset leftDataset,
                                                OracleField leftGeometryField,
                                                EntityType<OracleField> leftEntityType,
                                                List<OracleField> leftKeyFields,
                                                OracleDataset rightDataset,
                                                OracleField rightGeometryField,
                                                EntityType<OracleField> rightEntityType,
                                                List<OracleField> rightKeyFields,
                                                CancellationService cancellationService) {

    // Each side is narrowed to its key fields plus its geometry, so the pairwise intersection
    // query reads only the columns it needs.
    QuerySpecification leftSourceQuerySpecification = leftDataset.getQuerySpec(leftEntityType, ListUtils.merge(leftKeyFields, Stream.of(leftGeometryField)));
    QuerySpecification rightQuerySpecification = rightDataset.getQuerySpec(rightEntityType, ListUtils.merge(rightKeyFields, Stream.of(rightGeometryField)));

    // Collects tables needed only while the bridge is built; the `finally` block drops them on
    // success or failure. The bridge table is never added here.
    List<Table> dropTables = new ArrayList<>();
    CatalogTable materializedLeft = null;
    CatalogTable projectedRightTable = null;

    try {

      // When the SDE SRIDs differ, the right side is reprojected into the left's spatial reference
      // in a PROJ_ table, and the returned spec replaces `rightQuerySpecification`. A null spatial
      // type is treated as SDO_GEOMETRY, which matches `joinExpression`.
      if (leftGeometryField.getExtent().getSpatialReference().getSdesrid() != rightGeometryField.getExtent().getSpatialReference().getSdesrid()) {
        SpatialType spatialType = leftGeometryField.getSpatialType();
        SpatialFunctions ogcFunctions = (spatialType == null || spatialType == SpatialType.SDO_GEOMETRY) ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;

        // Only non-geometry fields are passed as fields; the geometry is named separately by
        // `rightGeometryField.getName()`.
        List<OracleField> fields = rightDataset.getFields().stream().filter(f -> f.getType() != FieldType.GEOMETRY).collect(Collectors.toList());
        projectedRightTable = OracleUtils.generateRandomTable(sqlRunner, "PROJ_");
        rightQuerySpecification = projectService.project(rightDataset, rightGeometryField.getName(), leftGeometryField.getExtent().getSpatialReference(), projectedRightTable, fields, ogcFunctions, resultReceiver, cancellationService);
        dropTables.add(projectedRightTable);
      }

      boolean leftShapeIsSimple = !SQLMaterializeUtils.needMaterialization(leftDataset);
      // A reprojected right side counts as simple because it now reads from the plain PROJ_ table.
      boolean rigthShapeIsSimple = (projectedRightTable != null) || !SQLMaterializeUtils.needMaterialization(rightDataset);

      // Only when neither side is simple is the left side materialized, after which it counts as
      // simple. So from here on at least one side is simple.
      if (!leftShapeIsSimple && !rigthShapeIsSimple) {
        materializedLeft = SQLMaterializeUtils.materializeSource(sqlRunner, leftDataset, leftEntityType, leftSourceQuerySpecification, leftGeometryField, indexService, cancellationService);
        dropTables.add(materializedLeft);
        leftShapeIsSimple = true;
      }

      // The bridge is registered with the result receiver rather than added to `dropTables`, so it
      // survives the `finally` cleanup.
      CatalogTable targetTable = OracleUtils.generateRandomTable(sqlRunner, "SP_BRIDGE_");
      resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));

      // The ORDERED hint makes Oracle join in FROM-clause order, and a simple side is always
      // listed second. If left is simple, right drives; if not, right must be simple and left
      // drives.
      String sourceQueries = leftShapeIsSimple ? "(${rightQuery}) r, (${leftQuery}) l " :  "(${leftQuery}) l, (${rightQuery}) r ";

      // The key columns are aliased with left_ and right_ prefixes, and the WHERE clause is the
      // intersection test built by `joinExpression`.
      String sql = StringTemplate.format("CREATE TABLE ${targetTable} AS " +
        "SELECT * FROM (" +
        "SELECT /*+ORDERED */ ${keyFields} FROM "+sourceQueries+"WHERE " +
        joinExpression(leftGeometryField, rightGeometryField, leftShapeIsSimple) +
        ") a")
        .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
        .put("keyFields",
          Stream
            .concat(leftKeyFields.stream().map(f -> String.format("l.%s AS %s",
              IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterOracle.ENQUOTER.enquote("left_" + f.getInternalName()))),
              rightKeyFields.stream().map(f -> String.format("r.%s AS %s",
                IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterOracle.ENQUOTER.enquote("right_" + f.getInternalName()))))
            .collect(Collectors.joining(",")))
        .put("leftQuery", (materializedLeft == null) ? leftSourceQuerySpecification.getTableSource() : IdentifierEnquoterOracle.ENQUOTER.enquote(materializedLeft))
        .put("rightQuery", rightQuerySpecification.getTableSource())
        .put("leftShape", IdentifierEnquoterOracle.ENQUOTER.enquote(leftGeometryField.getInternalName()))
        .put("rightShape", IdentifierEnquoterOracle.ENQUOTER.enquote(rightGeometryField.getInternalName()))
        .build();

      // The right part of the combined spec is the possibly reprojected specification, matching
      // the source used in the CREATE TABLE statement.
      QuerySpecification combinedSpec = QuerySpecification.combine(leftDataset.getQuerySpec(), rightQuerySpecification);
      sqlRunner.execute(QuerySpecification.newInstance(sql, combinedSpec), cancellationService);

      // These names are the same aliases written in the CREATE TABLE statement, so the index
      // covers exactly the columns the final SQL joins on.
      List<String> keyFields = Stream
        .concat(leftKeyFields.stream().map(f -> String.format("%s", IdentifierEnquoterOracle.ENQUOTER.enquote("left_" + f.getInternalName()))),
          rightKeyFields.stream().map(f -> String.format("%s", IdentifierEnquoterOracle.ENQUOTER.enquote("right_" + f.getInternalName()))))
        .collect(Collectors.toList());

      indexService.newIndex(null, targetTable.getName(), keyFields, cancellationService);

      return targetTable;

    } finally {
      // Drops only the PROJ_ and materialized tables, whether the bridge was created or an
      // exception was thrown.
      SQLMaterializeUtils.dropTablesAndRefs(dropTables, sqlRunner);
    }
  }

  private static void checkGeometryField(OracleField field) {
    if (field.getType() != FieldType.GEOMETRY) {
      throw InsightsException.invalidParameters(String.format("Not a geometry field: %s [%s]", field.getName(), field.getType()));
    }
  }

  /**
   * A null spatial type counts as SDO_GEOMETRY on either side, and both sides must then match or
   * `differentSpatialTypes` is thrown. The first argument of ST_Intersects is always a simple
   * side's shape, because `createSpatialBridgeTable` guarantees that at least one side is simple.
   */
  private static String joinExpression(OracleField leftGeometryField, OracleField rightGeometryField, boolean leftShapeIsSimple) {

    SpatialType leftSpatialType = leftGeometryField.getSpatialType() == null ? SpatialType.SDO_GEOMETRY : leftGeometryField.getSpatialType();
    SpatialType rightSpatialType = rightGeometryField.getSpatialType() == null ? SpatialType.SDO_GEOMETRY : rightGeometryField.getSpatialType();
    if (leftSpatialType.compareTo(rightSpatialType) != 0) {
      throw InsightsException.differentSpatialTypes();
    }

    // The ${leftShape} and ${rightShape} placeholders are filled in by this method, so the
    // returned expression already holds enquoted column names.
    String leftExpression = leftShapeIsSimple ? "l.${leftShape}" : "r.${rightShape}";
    String rightExpression = leftShapeIsSimple ? "r.${rightShape}" : "l.${leftShape}";

    if (leftSpatialType == SpatialType.SDO_GEOMETRY) {
      // The SDO form of the test is compared with the string 'TRUE', while the ST form below is
      // compared with 1.
      return StringTemplate.format(SpatialFunctionsSDO.INSTANCE.ST_Intersects(leftExpression, rightExpression) + " = 'TRUE'")
        .put("leftShape", IdentifierEnquoterOracle.ENQUOTER.enquote(leftGeometryField.getInternalName()))
        .put("rightShape", IdentifierEnquoterOracle.ENQUOTER.enquote(rightGeometryField.getInternalName()))
        .build();
    }
    return StringTemplate.format(SpatialFunctionsSTE.INSTANCE.ST_Intersects(leftExpression, rightExpression) + " = 1")
      .put("leftShape", IdentifierEnquoterOracle.ENQUOTER.enquote(leftGeometryField.getInternalName()))
      .put("rightShape", IdentifierEnquoterOracle.ENQUOTER.enquote(rightGeometryField.getInternalName()))
      .build();
  }
}
