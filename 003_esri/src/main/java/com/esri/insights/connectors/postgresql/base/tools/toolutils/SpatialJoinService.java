/*
 * Performs a spatial join between two PostgreSQL datasets in two SQL stages. First it materializes
 * a bridge table that pairs the key values of each left row with those of each right row whose
 * geometry intersects it. Then it builds a query that joins the left source to the bridge, and the
 * bridge to the right source, on those keys. join resolves entity types and key fields,
 * generateSpatialJoinSql validates the geometry fields and calls createSpatialBridgeTable to run
 * the DDL, and the resulting SELECT goes to JoinService.createDataset. When the two spatial
 * reference ids differ, the right geometries are first copied into a temporary, GiST-indexed table
 * reprojected to the left's reference.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * Implements a spatial join using a spatial bridge table.
 * 
 * <p>
 * The bridge table intersects all geometries of the left dataset with all geometries of the right dataset and retrieves their key fields.
 * 
 * <p>
 * Example:
 * 
 * <p>
 * Left dataset (simplified):
 * 
 * <pre>
 * ID area
 * 1  POLYGON
 * 2  POLYGON
 * 3  POLYGON
 * </pre>
 * 
 * <p>
 * Right dataset (simplified):
 * 
 * <pre>
 * ID point
 * A POINT
 * B POINT
 * C POINT
 * </pre>
 * 
 * <p>
 * Spatial bridge:
 * 
 * <pre>
 * left_ID | right_ID |
 *    1    |    B     |
 *    2    |    C     |
 *    3    |    C     |
 * </pre>
 */
public class SpatialJoinService {

  /**
   * Produces table names from a prefix ("spatial_bridge_" or "spatial_transform_"); if it returns
   * a name already in use, the CREATE TABLE statements below fail.
   */
  private final Function<String, String> identifierGenerator;

  /**
   * Besides building the final dataset, this supplies the SQLRunner that executes the bridge DDL
   * and the ResultReceiver the bridge table is registered with.
   */
  private final JoinService joinService;

  /**
   * The extent, SQL, cardinality and result services are not kept as fields; they live only inside
   * the JoinService built here and are read back from it later.
   */
  public SpatialJoinService(
      ExtentService extentService,
      UnaryOperator<String> identifierGeneratorForSpatialBridgeTables,
      ResultReceiver resultReceiver,
      SQLRunner sqlRunner,
      CardinalityServicePostgres cardinalityService) {
    this.joinService = new JoinService(extentService, sqlRunner, cardinalityService, resultReceiver);
    this.identifierGenerator = identifierGeneratorForSpatialBridgeTables;
  }

  /**
   * Throws an invalid-parameters exception naming the field and its actual type; called for both
   * fields before any SQL is built or run.
   */
  private static void checkGeometryField(PostgresField field) {
    if (field.getType() != FieldType.GEOMETRY) {
      throw InsightsException.invalidParameters(String.format("Not a geometry field: %s [%s]", field.getName(), field.getType()));
    }
  }

  /**
   * leftField and rightField select the entity type on each side, and that entity type's key
   * fields are what the bridge records. joinCondition does not affect the generated SQL; it is
   * only passed to createDataset as a one-element list.
   */
  public PostgresDataset join(PostgresDataset leftDataset,
      PostgresDataset rightDataset,
      JoinParameters.JoinCondition joinCondition,
      JoinParameters.JoinType joinType,
      PostgresField leftField,
      PostgresField rightField,
      Collection<JoinParameters.FieldRename> fieldRenames,
      boolean mergeEntities, CancellationService cancellationService) {
    JoinHelperPostgres joinHelper = new JoinHelperPostgres();
    // Computed once and used twice: for the column aliases in the SQL and again by createDataset.
    Map<String, RightField> rightFieldNameToTargetName = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);
    EntityType<PostgresField> leftEntityType = leftDataset.getEntityTypeForField(leftField);
    List<PostgresField> leftKeyFields = leftEntityType.getKeyFields(leftDataset.getFields());
    EntityType<PostgresField> rightEntityType = rightDataset.getEntityTypeForField(rightField);
    List<PostgresField> rightKeyFields = rightEntityType.getKeyFields(rightDataset.getFields());
    // Generating the SQL also creates the bridge table in the database as a side effect, so this
    // must run before createDataset.
    String sql = generateSpatialJoinSql(leftDataset,
        leftField,
        leftEntityType,
        leftKeyFields,
        rightDataset,
        rightField,
        rightEntityType,
        rightKeyFields,
        rightFieldNameToTargetName,
        joinType,
        cancellationService);
    return joinService.createDataset(leftDataset,
        leftDataset.getEntityTypes(),
        leftDataset.getRelationships(),
        leftEntityType,
        rightDataset,
        rightDataset.getEntityTypes(),
        rightDataset.getRelationships(),
        rightEntityType,
        sql,
        Collections.singletonList(joinCondition),
        joinType,
        rightFieldNameToTargetName,
        null,
        null,
        true,
        mergeEntities,
        cancellationService);
  }

  /**
   * Builds "SELECT l.*, right columns FROM (left) l JOIN bridge b ... JOIN (right) r ...", using
   * the joinType name (e.g. LEFT) for both joins. Example: with key ID on each side the ON clauses
   * become l.ID=b.left_ID and r.ID=b.right_ID, all identifiers enquoted.
   */
  private String generateSpatialJoinSql(PostgresDataset leftDataset,
      PostgresField leftGeometryField,
      EntityType<PostgresField> leftEntityType,
      List<PostgresField> leftKeyFields,
      PostgresDataset rightDataset,
      PostgresField rightGeometryField,
      EntityType<PostgresField> rightEntityType,
      List<PostgresField> rightKeyFields,
      Map<String, RightField> sourceRightFieldNameToResultField,
      JoinParameters.JoinType joinType,
      CancellationService cancellationService) {
    checkGeometryField(leftGeometryField);
    checkGeometryField(rightGeometryField);
    String targetTable = createSpatialBridgeTable(leftDataset,
        leftGeometryField,
        leftEntityType,
        leftKeyFields,
        rightDataset,
        rightGeometryField,
        rightEntityType,
        rightKeyFields,
        cancellationService);
    return StringTemplate.format("SELECT l.*,${rightFields} "
        + "FROM (${left}) l ${joinType} JOIN ${bridge} b ON ${leftToBridgeKeys} "
        + "${joinType} JOIN (${right}) r ON ${rightToBridgeKeys}")
        .put("rightFields",
            rightDataset.getFields().stream()
                .map(
                    f -> {
                      // Every right field is looked up in the rename map; a field with no entry
                      // gives null here and the call fails.
                      String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
                      // Unchanged names are selected as they are; renamed ones get an alias, e.g.
                      // a field name mapped to name_1 becomes r.name AS name_1.
                      if (targetInternalName.equals(f.getInternalName())) {
                        return "r." + IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName());
                      } else {
                        return "r." + IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())
                            + " AS "
                            + IdentifierEnquoterPostgres.ENQUOTER.enquote(targetInternalName);
                      }
                    })
                .collect(Collectors.joining(",")))
        .put("left", leftDataset.getQuerySpec().getTableSource())
        .put("joinType", joinType.name())
        .put("bridge", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
        .put("leftToBridgeKeys",
            leftKeyFields.stream()
                .map(
                    f -> String.format("l.%s=b.%s",
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()),
                        IdentifierEnquoterPostgres.ENQUOTER.enquote("left_" + f.getInternalName())))
                .collect(Collectors.joining(" AND ")))
        .put("right", rightDataset.getQuerySpec().getTableSource())
        .put("rightToBridgeKeys",
            rightKeyFields.stream()
                .map(
                    f -> String.format("r.%s=b.%s",
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()),
                        IdentifierEnquoterPostgres.ENQUOTER.enquote("right_" + f.getInternalName())))
                .collect(Collectors.joining(" AND ")))
        .build();
  }

  /**
   * Runs one SQL batch that creates the bridge table and returns its name. The bridge takes left
   * key columns prefixed "left_" and right ones prefixed "right_", fills them from the left and
   * right sources filtered by ST_Intersects, then indexes all its columns. Each intersecting pair
   * yields one row, so a left row touching three right rows appears three times.
   */
  private String createSpatialBridgeTable(PostgresDataset leftDataset,
      PostgresField leftGeometryField,
      EntityType<PostgresField> leftEntityType,
      List<PostgresField> leftKeyFields,
      PostgresDataset rightDataset,
      PostgresField rightGeometryField,
      EntityType<PostgresField> rightEntityType,
      List<PostgresField> rightKeyFields, CancellationService cancellationService) {
    String stTransformSql;
    String rightQuery;
    // Only the key fields and the geometry are selected, which is all the bridge and transform
    // tables need.
    String rightSourceQuery = rightDataset.getQuery(rightEntityType,
        ListUtils.merge(rightKeyFields, Stream.of(rightGeometryField)));
    // Supplies the SQL text for both ST_Transform and ST_Intersects, chosen from the two geometry
    // fields.
    OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoFields(leftGeometryField, rightGeometryField);
    // Reproject the right geometries into the left spatial reference when they differ
    if (leftGeometryField.getExtent().getSpatialReference().getSdesrid() != rightGeometryField.getExtent()
        .getSpatialReference()
        .getSdesrid()) {
      // The transform table keeps the right geometry column's own name, so the r.<geometry>
      // reference in the intersect expression works in both branches.
      String targetTransformTable = identifierGenerator.apply("spatial_transform_");
      // TEMPORARY with ON COMMIT DROP, so this table lasts only until the end of the transaction
      // the batch runs in.
      stTransformSql = StringTemplate
          .format("CREATE TEMPORARY TABLE ${targetTable} ON COMMIT DROP AS SELECT ${keyFields},"
              + "${transformExpression} AS ${shape} FROM (${rightQuery}) r;"
              + "CREATE INDEX ON ${targetTable} USING GIST(${shape});")
          .put("targetTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTransformTable))
          .put("keyFields",
              rightKeyFields.stream()
                  .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
          .put("srid", leftGeometryField.getExtent().getSpatialReference().getSdesrid())
          .put("rightQuery", rightSourceQuery)
          .put("transformExpression",
              ogcFunctions.ST_Transform(IdentifierEnquoterPostgres.ENQUOTER.enquote(rightGeometryField.getInternalName()),
                  leftGeometryField.getExtent().getSpatialReference().getSdesrid()))
          .put("shape", IdentifierEnquoterPostgres.ENQUOTER.enquote(rightGeometryField.getInternalName()))
          .build();
      rightQuery = "SELECT * FROM " + IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTransformTable);
    } else {
      // Same spatial reference: no transform statement is prepended and the bridge reads the right
      // source directly.
      stTransformSql = "";
      rightQuery = rightSourceQuery;
    }
    // Unlike the transform table, the bridge is a regular table, and it is registered as a TABLE
    // reference before it is created.
    String targetTable = identifierGenerator.apply("spatial_bridge_");
    joinService.getResultReceiver().addReference(new Reference(Reference.Type.TABLE, targetTable));
    String leftSourceQuery = leftDataset.getQuery(leftEntityType,
        ListUtils.merge(leftKeyFields, Stream.of(leftGeometryField)));

    // The transform statements are prepended so the temporary table exists before the bridge query
    // reads from it within the same execute call.
    String sql = StringTemplate
        .format(stTransformSql
            + "CREATE TABLE ${targetTable} AS SELECT ${keyFields} "
            + "FROM (${leftQuery}) l, (${rightQuery}) r WHERE ${st_intersect};"
            + "CREATE INDEX ON ${targetTable} (${targetFields})")
        .put("targetTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
        .put("keyFields",
            Stream
                .concat(
                    leftKeyFields.stream().map(f -> String.format("l.%s AS %s",
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()),
                        IdentifierEnquoterPostgres.ENQUOTER.enquote("left_" + f.getInternalName()))),
                    rightKeyFields.stream().map(f -> String.format("r.%s AS %s",
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()),
                        IdentifierEnquoterPostgres.ENQUOTER.enquote("right_" + f.getInternalName()))))
                .collect(Collectors.joining(",")))
        .put("leftQuery", leftSourceQuery)
        .put("st_intersect",
            ogcFunctions.ST_Intersects("l."
                + IdentifierEnquoterPostgres.ENQUOTER.enquote(leftGeometryField.getInternalName()), "r."
                + IdentifierEnquoterPostgres.ENQUOTER.enquote(rightGeometryField.getInternalName())))
        .put("rightQuery", rightQuery)
        .put("targetFields", Stream.concat(
            leftKeyFields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote("left_" + f.getInternalName())),
            rightKeyFields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote("right_" + f.getInternalName())))
            .collect(Collectors.joining(","))).build();
    // All statements run in one call that honours the cancellation service.
    joinService.getSqlRunner().execute(sql, cancellationService);
    return targetTable;
  }
}
