/*
 * Performs a spatial join between two SQL Server datasets in two stages. First, a bridge table is
 * filled with the key pairs of left and right rows whose geometries intersect. Then a SELECT joins
 * the left rows to the bridge and the bridge to the right rows on those keys. join resolves entity
 * types and key fields, generateSpatialJoinSql checks the geometry fields and builds the final
 * SELECT, and createSpatialBridgeTable runs the intersection query. Before that query,
 * createSpatialBridgeTable may copy complex sources into tables or reproject the right geometries
 * through projectedGeomFieldTable. The temporary copies are dropped once the bridge is built,
 * while the bridge table stays and is registered with the result receiver.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.RightField;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpatialJoinService {

  private final ResultReceiver resultReceiver;
  private final SQLServerSQLRunner sqlRunner;
  private final ProjectService projectService;
  private final ExtentService extentService;
  private final SqlServerIndexService indexService;
  private final CardinalityServiceMSSQL cardinalityService;
  /**
   * When true, sources whose SQL contains a JOIN or that have several entity types are copied into
   * tables before the intersection query reads them.
   */
  private final boolean useMaterialization;
  private final CancellationService cancellationService;

  public SpatialJoinService(ResultReceiver resultReceiver,
                            SQLServerSQLRunner sqlRunner,
                            ProjectService projectService,
                            ExtentService extentService,
                            SqlServerIndexService indexService,
                            CardinalityServiceMSSQL cardinalityService,
                            boolean useMaterialization,
                            CancellationService cancellationService) {
    this.resultReceiver = resultReceiver;
    this.sqlRunner = sqlRunner;
    this.projectService = projectService;
    this.extentService = extentService;
    this.indexService = indexService;
    this.cardinalityService = cardinalityService;
    this.useMaterialization = useMaterialization;
    this.cancellationService = cancellationService;
  }

  /**
   * This is called for both fields before any table is created, so a non-geometry field fails
   * early and leaves no temporary tables behind.
   */
  private static void checkGeometryField(SqlServerField field) {
    if (field.getType() != FieldType.GEOMETRY) {
      throw InsightsException.invalidParameters(String.format("Not a geometry field: %s [%s]", field.getName(), field.getType()));
    }
  }

  /**
   * The returned dataset wraps the join SQL. That SQL depends on a bridge table that has already
   * been created and filled by the time this method returns.
   */
  public SqlServerDataset join(SqlServerDataset leftDataset,
                           SqlServerDataset rightDataset,
                           JoinParameters.JoinCondition joinCondition,
                           JoinParameters.JoinType joinType,
                           SqlServerField leftField,
                           SqlServerField rightField,
                           Collection<JoinParameters.FieldRename> fieldRenames) {

    JoinHelperMSSQL joinHelper = new JoinHelperMSSQL();
    // generateSpatialJoinSql looks up every right field name in this map, so it needs an entry for
    // each right field.
    Map<String, RightField> rightFieldNameToTargetName =joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);

    EntityType<SqlServerField> leftEntityType = leftDataset.getEntityTypeForField(leftField);
    // Key fields identify rows of the entity holding the join geometry; they are the only columns,
    // besides the geometry, carried into the bridge.
    List<SqlServerField> leftKeyFields = leftEntityType.getKeyFields(leftDataset.getFields());

    EntityType<SqlServerField> rightEntityType = rightDataset.getEntityTypeForField(rightField);
    List<SqlServerField> rightKeyFields = rightEntityType.getKeyFields(rightDataset.getFields());

    String sql = generateSpatialJoinSql(leftDataset,
            leftField,
            leftEntityType,
            leftKeyFields,
            rightDataset,
            rightField,
            rightEntityType,
            rightKeyFields,
            rightFieldNameToTargetName,
            joinType);

    // The combined specification carries both sides' query specs along with the final SQL, which
    // embeds both source queries.
    QuerySpecification joinedQuerySpecification = QuerySpecification.combine(leftDataset.getQuerySpec(), rightDataset.getQuerySpec());

    return new JoinService(extentService, cardinalityService, cancellationService).createDataset(
            leftDataset,
            leftDataset.getEntityTypes(),
            leftEntityType,
            rightDataset,
            rightDataset.getEntityTypes(),
            rightEntityType,
            QuerySpecification.newInstance(sql, joinedQuerySpecification),
            Collections.singletonList(joinCondition),
            joinType, rightFieldNameToTargetName, null, null,true, false);
  }


  /**
   * Builds the final join over the bridge. With left key id, right key oid and an INNER join, it
   * produces "SELECT l.*,r.[...] FROM (left) l INNER JOIN [bridge] b ON l.[id]=b.[left_id] INNER
   * JOIN (right) r ON r.[oid]=b.[right_oid]". The join type's enum name is inserted verbatim
   * before both JOINs.
   */
  private String generateSpatialJoinSql(SqlServerDataset leftDataset,
                                       SqlServerField leftGeometryField,
                                       EntityType<SqlServerField> leftEntityType,
                                       List<SqlServerField> leftKeyFields,
                                       SqlServerDataset rightDataset,
                                       SqlServerField rightGeometryField,
                                       EntityType<SqlServerField> rightEntityType,
                                       List<SqlServerField> rightKeyFields,
                                       Map<String, RightField> sourceRightFieldNameToResultField,
                                       JoinParameters.JoinType joinType) {

    checkGeometryField(leftGeometryField);
    checkGeometryField(rightGeometryField);

    CatalogTable targetTable = createSpatialBridgeTable(leftDataset,
            leftGeometryField,
            leftEntityType,
            leftKeyFields,
            rightDataset,
            rightGeometryField,
            rightEntityType,
            rightKeyFields);

    // l.* keeps every left column, while the right columns are listed one by one, so that each can
    // be renamed to its target name.
    return StringTemplate.format("SELECT l.*,${rightFields} FROM (${left}) l ${joinType} JOIN ${bridge} b ON ${leftToBridgeKeys} ${joinType} JOIN (${right}) r ON ${rightToBridgeKeys}")
            .put("rightFields", rightDataset.getFields()
                    .stream()
                    .map(f -> {
                              // When the target name equals the internal name, the column is
                              // selected as is. Otherwise an AS alias gives it the target name,
                              // for example r.[name] AS [name_1].
                              String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
                              if (targetInternalName.equals(f.getInternalName())) {
                                return "r." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName());
                              } else {
                                return "r." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " AS " +
                                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetInternalName);

                              }
                            }

                    ).collect(Collectors.joining(",")))
            .put("left", leftDataset.getQuerySpec().getTableSource())
            .put("joinType", joinType.name())
            .put("bridge", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
            .put("leftToBridgeKeys", leftKeyFields.stream()
                    .map(f -> String.format("l.%s=b.%s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote("left_" + f.getInternalName())) )
                    .collect(Collectors.joining(" AND ")))
            .put("right", rightDataset.getQuerySpec().getTableSource())
            .put("rightToBridgeKeys", rightKeyFields.stream()
                    .map(f -> String.format("r.%s=b.%s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote("right_" + f.getInternalName())) )
                    .collect(Collectors.joining(" AND ")))
            .build();

  }

  /**
   * Returns a new table holding one row per intersecting pair, with left_ and right_ prefixed key
   * columns. Any materialized copies made along the way are dropped in the finally block, whether
   * the method succeeds or throws.
   */
  private CatalogTable createSpatialBridgeTable(SqlServerDataset leftDataset,
                                            SqlServerField leftGeometryField,
                                            EntityType<SqlServerField> leftEntityType,
                                            List<SqlServerField> leftKeyFields,
                                            SqlServerDataset rightDataset,
                                            SqlServerField rightGeometryField,
                                            EntityType<SqlServerField> rightEntityType,
                                            List<SqlServerField> rightKeyFields) {
    CatalogTable materializedLeft = null;
    CatalogTable materializedRight = null;
    try {
      // The left source is narrowed to its key fields plus the geometry field, so the intersection
      // query reads only the columns it needs.
      QuerySpecification leftSourceQuerySpecification = leftDataset.getQuerySpec(
              leftEntityType,
              ListUtils.merge(leftKeyFields, Stream.of(leftGeometryField))
      );

      // A copy is made only when materialization is enabled and the dataset's SQL has a JOIN or
      // the dataset has several entity types. Otherwise the narrowed query is inlined as a
      // subquery.
      if (useMaterialization && SQLMaterializeUtils.needMaterialization(leftDataset)) {
        materializedLeft = SQLMaterializeUtils.materializeSource(
                sqlRunner,
                resultReceiver,
                leftDataset,
                leftEntityType,
                leftSourceQuerySpecification,
                leftGeometryField,
                indexService,
                cancellationService
        );
      }

      QuerySpecification rightQuerySpecification;
      // the right geometries are projected to the left's spatial reference and type when they differ
      boolean rightNotSameTypeAsLeft = !leftGeometryField.getSqlServerType().equals(rightGeometryField.getSqlServerType());
      // For example, a left field with SRID 4326 and a right field with SRID 3857 differ here and
      // trigger reprojection, as does a geometry/geography mismatch.
      boolean differentSrid = leftGeometryField.getExtent().getSpatialReference().getDatabaseSRID() != rightGeometryField.getExtent().getSpatialReference().getDatabaseSRID();
      if (differentSrid || rightNotSameTypeAsLeft) {
        // In this branch the right side is never materialized, because the projection already
        // writes into its own table. The last argument asks for round-earth storage exactly when
        // the left field is GEOGRAPHY.
        rightQuerySpecification = projectedGeomFieldTable(rightDataset, rightGeometryField, leftGeometryField.getExtent().getSpatialReference(), leftGeometryField.getSqlServerType().equals(SqlServerType.GEOGRAPHY));
      } else {
        rightQuerySpecification = rightDataset.getQuerySpec(
                rightEntityType,
                ListUtils.merge(rightKeyFields, Stream.of(rightGeometryField))
        );
        if (useMaterialization && SQLMaterializeUtils.needMaterialization(rightDataset)) {
          materializedRight = SQLMaterializeUtils.materializeSource(
                  sqlRunner,
                  resultReceiver,
                  rightDataset,
                  rightEntityType,
                  rightQuerySpecification,
                  rightGeometryField,
                  indexService,
                  cancellationService
          );
        }
      }

      // The bridge name is registered with the result receiver before the SQL that creates it
      // runs.
      CatalogTable targetTable = SqlServer.generateRandomTable(sqlRunner, "spatial_bridge_");
      resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));

      // the bridge table holds the key pairs of intersecting left and right rows, indexed on all key columns
      String sql = StringTemplate.format("SELECT * INTO ${targetTable} FROM ( " +
              "SELECT ${keyFields} FROM ${leftQuery} l, ${rightQuery} r " +
              "WHERE l.${leftShape}.STIntersects(r.${rightShape}) = 1 ) a;" +
              "CREATE INDEX ${indexName} ON ${targetTable} (${targetFields});")
              .put("targetTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
              .put("keyFields", Stream.concat(
                      leftKeyFields.stream().map(f -> String.format("l.%s AS %s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote("left_" + f.getInternalName()))),
                      rightKeyFields.stream().map(f -> String.format("r.%s AS %s", IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterMSSQL.ENQUOTER.enquote("right_" + f.getInternalName())))
                      ).collect(Collectors.joining(","))
              )
              .put("leftQuery", materializedLeft==null?"(" + leftSourceQuerySpecification.getTableSource()+")":IdentifierEnquoterMSSQL.ENQUOTER.enquote(materializedLeft))
              .put("rightQuery", materializedRight==null?"(" + rightQuerySpecification.getTableSource()+")":IdentifierEnquoterMSSQL.ENQUOTER.enquote(materializedRight))
              .put("leftShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(leftGeometryField.getInternalName()))
              .put("rightShape", IdentifierEnquoterMSSQL.ENQUOTER.enquote(rightGeometryField.getInternalName()))
              .put("targetFields", Stream.concat(
                      leftKeyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote("left_" + f.getInternalName())),
                      rightKeyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote("right_" + f.getInternalName()))
              ).collect(Collectors.joining(",")))
              .put("indexName", IdentifierEnquoterMSSQL.ENQUOTER.enquote(SqlServer.generateRandomIdentifier("Insights_")))
              .build();

      // When the right side was reprojected, its spec is a plain SELECT from the transform table,
      // which is combined here with the left dataset's spec.
      QuerySpecification combinedSpec = QuerySpecification.combine(leftDataset.getQuerySpec(), rightQuerySpecification);
      sqlRunner.execute(QuerySpecification.newInstance(sql, combinedSpec), cancellationService);

      return targetTable;
    } finally {
      if (materializedLeft != null) {
        DBUtils.safeDeleteTable(materializedLeft, sqlRunner);
      }
      if (materializedRight != null) {
        DBUtils.safeDeleteTable(materializedRight, sqlRunner);
      }
    }
  }

  /**
   * Builds a one-entity dataset of the geometry's key fields plus the geometry, and has the
   * project service write it into a new spatial_transform_ table in the target spatial reference.
   * It returns a query over that table.
   */
  private QuerySpecification projectedGeomFieldTable(SqlServerDataset dataset,
                                                     SqlServerField geom,
                                                     SpatialReferenceSqlServer targetSR,
                                                     boolean saveAsRoundEarth) {
    StringTemplate select = new StringTemplate("SELECT ${fields} FROM (${table}) t");

    select.put("table", dataset.getQuerySpec().getTableSource());

    // The select list uses the key and geometry field names, while fieldList below uses their
    // internal names as the source's column list. Both lists keep the same order: keys first,
    // geometry last.
    List<String> keyFields = dataset.getEntityTypeForField(geom).getKeyFieldNames();
    List<String> fieldsNameList = new ArrayList<>(keyFields);
    fieldsNameList.add(geom.getName());

    select.put("fields", fieldsNameList.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(",")));

    List<SqlServerField> fieldList = dataset.getEntityTypeForField(geom).getKeyFieldNames().stream().map(dataset::getField).collect(Collectors.toList());
    fieldList.add(geom);

    SqlServerSourceSql source = new SqlServerSourceSql(
            QuerySpecification.newInstance(
                    select.build(),
                    dataset.getQuerySpec()
            ),
            fieldList.stream().map(SqlServerField::getInternalName).collect(Collectors.toList()),
            dataset.getSource());

    // The name, connector id and source are kept from the original dataset, but only the single
    // reduced entity type is passed on, so projectIntoTable sees just the keys and the geometry.
    SqlServerDataset projectDataset = new SqlServerDataset.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(new EntityType<>(keyFields, fieldList)))
            .withSource(source)
            .build();

    CatalogTable targetTransformTable = SqlServer.generateRandomTable(sqlRunner, "spatial_transform_");

    projectService.projectIntoTable(projectDataset,
            geom.getName(),
            targetSR,
            saveAsRoundEarth,
            targetTransformTable,
            resultReceiver,
            cancellationService);

    // The bridge query then intersects the left shapes against these reprojected right shapes,
    // joining back to right rows through the key columns copied alongside them.
    return QuerySpecification.newInstance("SELECT * FROM " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTransformTable));
  }



}
