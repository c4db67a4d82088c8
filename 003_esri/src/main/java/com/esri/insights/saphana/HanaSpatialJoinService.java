/*
 * Builds a spatial join of two HANA datasets as SQL. join resolves each side's entity type, key
 * fields and right-field renames, then asks generateSpatialJoinSql for the final SELECT. That
 * method first reprojects the right geometries into a scratch table when the two SRIDs differ. It
 * then fills a bridge table with the key pairs of left and right rows whose geometries intersect,
 * and it joins left, bridge and right on those keys. Every scratch table is recorded on the result
 * receiver as a TABLE reference. The SQL is wrapped with both inputs' combined queries and passed
 * to the join service to build the dataset.
 */
package com.esri.insights.saphana;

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
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.HanaExtentService;
import com.esri.insights.saphana.tools.JoinHelperHana;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HanaSpatialJoinService {

    /**
     * The same placeholder key is shared by the bridge-table CREATE template and its INSERT
     * template.
     */
    private static final String TARGET_TABLE = "targetTable";
    /**
     * The join service is built from the receiver passed to the constructor, and that same
     * receiver also collects the scratch-table references.
     */
    private final HanaJoinService joinService;
    private final HanaSQLRunner sqlRunner;

    public HanaSpatialJoinService(ResultReceiver resultReceiver,
                                  HanaSQLRunner sqlRunner,
                                  HanaExtentService extentService,
                                  CardinalityServiceHana cardinalityService) {
        this.sqlRunner = sqlRunner;
        joinService = new HanaJoinService(resultReceiver, extentService, cardinalityService);
    }

    /**
     * Both geometry fields are checked before any table is created, so an invalid field fails
     * without leaving tables behind.
     */
    private static void checkGeometryField(HanaField field) {
        if (field.getType() != FieldType.GEOMETRY) {
            throw InsightsException.invalidParameters(String.format("Not a geometry field: %s [%s]", field.getName(),
                    field.getType()));
        }
    }

    /**
     * Gives the column type for a bridge column. A geometry key field becomes its HANA type name
     * plus its own SRID: for example, a type named X with SRID 4326 gives "X(4326)". Every other
     * type is mapped through HanaFieldType.of.
     */
    private static String getFieldType(HanaField field) {
        if (field.getType() == FieldType.GEOMETRY) {
                return String.format("%s(%s)", field.getHanaFieldType().name(),
                        field.getExtent().getSpatialReference().getSdesrid());

        }
        return HanaFieldType.of(field.getType());
    }

    /**
     * The SQL itself always matches rows on geometry intersection. joinCondition is only passed
     * on, as a one-element list, to the dataset that is built.
     */
    public HanaDataset join(HanaDataset leftDataset,
                           HanaDataset rightDataset,
                           JoinParameters.JoinCondition joinCondition,
                           JoinParameters.JoinType joinType,
                           HanaField leftField,
                           HanaField rightField,
                           Collection<JoinParameters.FieldRename> fieldRenames,
                            boolean faultyWGS84Plannar,
                            CancellationService cancellationService) {

        // The entity type is picked from the geometry field, and its key fields are what identify
        // a row inside the bridge table.
        final EntityType<HanaField> leftEntityType = leftDataset.getEntityTypeForField(leftField);
        final List<HanaField> leftKeyFields = leftEntityType.getKeyFields(leftDataset.getFields());

        final EntityType<HanaField> rightEntityType = rightDataset.getEntityTypeForField(rightField);
        final List<HanaField> rightKeyFields = rightEntityType.getKeyFields(rightDataset.getFields());

        final JoinHelperHana joinHelper = new JoinHelperHana();
        // This map is keyed by right-field source name. The final SELECT looks up every right
        // field in it, so each one must have an entry.
        final Map<String, RightField> renameFieldsMap =
                joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);
        String sql = generateSpatialJoinSql(leftDataset, leftField, leftEntityType, leftKeyFields, rightDataset, rightField, rightEntityType, rightKeyFields,
                joinType, renameFieldsMap, faultyWGS84Plannar, cancellationService);

        // The combined query of both inputs becomes the base of the new SQL query, so the result
        // keeps what both sides depend on.
        final HanaQuery joinedHanaQuery = HanaQuery.combine(leftDataset.getQuery(), rightDataset.getQuery());

        return joinService.createDataset(leftDataset,
                leftDataset.getEntityTypes(),
                leftEntityType,
                rightDataset,
                rightDataset.getEntityTypes(),
                rightEntityType,
                HanaQuery.newInstance(sql, joinedHanaQuery),
                Collections.singletonList(joinCondition),
                joinType,
                renameFieldsMap, null, null,
                true, cancellationService);
    }

    private String generateSpatialJoinSql(HanaDataset leftDataset,
                                          HanaField leftGeometryField,
                                          EntityType<HanaField> leftEntityType,
                                          List<HanaField> leftKeyFields,
                                          HanaDataset rightDataset,
                                          HanaField rightGeometryField,
                                          EntityType<HanaField> rightEntityType,
                                          List<HanaField> rightKeyFields,
                                          JoinParameters.JoinType joinType,
                                          Map<String, RightField> sourceRightFieldNameToResultField,
                                          boolean faultyWGS84Plannar,
                                          CancellationService cancellationService) {
        checkGeometryField(leftGeometryField);
        checkGeometryField(rightGeometryField);

        // The right side is narrowed to its key fields plus the geometry. That is all the
        // transform or intersect step needs.
        final HanaQuery rightHanaQuery = rightDataset.getQuerySpec(rightEntityType,
                ListUtils.merge(rightKeyFields, Stream.of(rightGeometryField)));
        final String rightSource = rightHanaQuery.getTableSource();

        final boolean transform = shouldTransform(leftGeometryField, rightGeometryField);

        final String rightTableOrSqlSource;

        // Right geometries are reprojected into the left spatial reference before intersecting
        if (transform) {
            // The table is recorded as a reference straight after it is created, which is the kind
            // of reference that deleteReferences drops later.
            CatalogTable transformTable = HanaUtils.generateRandomTable(sqlRunner, "sp_join_transformed");
            joinService.getResultReceiver().addReference(new Reference(Reference.Type.TABLE, transformTable.getName()));
            // Right geometries are moved into the left field's SRID, so the intersect compares
            // shapes in a single reference system.
            int targetSRID = leftGeometryField.getExtent().getSpatialReference().getSdesrid();
            createTransformTable(rightEntityType, transformTable, rightGeometryField, rightSource, targetSRID, faultyWGS84Plannar,
                    cancellationService);
            // A table name is stored here, not SQL. createSpatialBridgeTable receives transform so
            // it can enquote this name instead of wrapping it in parentheses.
            rightTableOrSqlSource = transformTable.getName();
        } else {
            rightTableOrSqlSource = rightSource;
        }


        final CatalogTable targetTable = createSpatialBridgeTable(leftDataset, leftGeometryField, leftEntityType, leftKeyFields, rightTableOrSqlSource,
                rightGeometryField, rightEntityType, rightKeyFields,
                transform, cancellationService);

        // The join type name is used for both joins. For example, LEFT produces "l LEFT JOIN
        // bridge b ... LEFT JOIN (right) r", so a left row with no intersecting shape keeps nulls
        // in the right columns. A left row that intersects three right rows appears three times.
        return StringTemplate.format("SELECT l.*,${rightFields} FROM (${left}) l ${joinType} JOIN ${bridge} b ON ${leftToBridgeKeys} ${joinType} " +
                "JOIN (${right}) r ON ${rightToBridgeKeys}")
                .put("rightFields", rightDataset.getFields().stream().map(f -> {
                    // A right field keeps its internal name when the rename map gives back the
                    // same name. Otherwise it is aliased to the target name so it cannot clash
                    // with a left column.
                    final String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
                    if (targetInternalName.equals(f.getInternalName())) {
                        return "r." + IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName());
                    }
                    return "r." +
                            IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()) + " AS " +
                            IdentifierEnquoterHANA.ENQUOTER.enquote(targetInternalName);

                }).collect(Collectors.joining(",")))
                .put("left", leftDataset.getQuery().getTableSource())
                .put("joinType", joinType.name())
                .put("bridge", IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
                .put("leftToBridgeKeys", leftKeyFields.stream().map(f ->
                        String.format("l.%s=b.%s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterHANA.ENQUOTER.enquote("left_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))
                .put("right", rightDataset.getQuery().getTableSource())
                .put("rightToBridgeKeys", rightKeyFields.stream().map(f ->
                        String.format("r.%s=b.%s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterHANA.ENQUOTER.enquote("right_" + f.getInternalName()))).collect(Collectors.joining(" AND ")))
                .build();

    }

    // Fills a table with the key pairs of left and right rows whose geometries intersect
    private CatalogTable createSpatialBridgeTable(HanaDataset leftDataset,
                                                  HanaField leftGeometryField,
                                                  EntityType<HanaField> leftEntityType,
                                                  List<HanaField> leftKeyFields,
                                                  String rightTableOrSqlSource,
                                                  HanaField rightGeometryField,
                                                  EntityType<HanaField> rightEntityType,
                                                  List<HanaField> rightKeyFields,
                                                  boolean transform,
                                                  CancellationService cancellationService) {

        // Registered straight away so the bridge table can be cleaned up along with the transform
        // table.
        CatalogTable targetTable = HanaUtils.generateRandomTable(sqlRunner, "spatial_bridge_");
        joinService.getResultReceiver().addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));
        final HanaQuery leftSourceHanaQuery = leftDataset.getQuerySpec(leftEntityType,
                ListUtils.merge(leftKeyFields, Stream.of(leftGeometryField)));

        // The table must exist, with columns named to match the aliases below, before the INSERT
        // runs.
        createTargetTable(targetTable, leftKeyFields, rightKeyFields, cancellationService);

        // A cross product filtered by ST_Intersects = 1 gives one row per intersecting left/right
        // pair. The keys are aliased with left_ and right_ prefixes so that keys with the same
        // name on both sides stay separate.
        final var sql = StringTemplate.format("INSERT INTO ${targetTable} (SELECT * FROM (SELECT ${keyFields} FROM (${leftQuery}) l, ${rightQuery} r " +
                "WHERE l.${leftShape}.ST_Intersects(r.${rightShape}) = 1 ) a);")
                .put(TARGET_TABLE, IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
                .put("keyFields", Stream.concat(leftKeyFields.stream().map(f ->
                        String.format("l.%s AS %s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName())
                        , IdentifierEnquoterHANA.ENQUOTER.enquote("left_" + f.getInternalName()))),
                        rightKeyFields.stream().map(f ->
                                String.format("r.%s AS %s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()), IdentifierEnquoterHANA.ENQUOTER.enquote("right_" + f.getInternalName())))
                ).collect(Collectors.joining(",")))
                .put("leftQuery", leftSourceHanaQuery.getTableSource())
                .put("rightQuery", transform ? IdentifierEnquoterHANA.ENQUOTER.enquote(rightTableOrSqlSource) :
                        MessageFormat.format("({0})", rightTableOrSqlSource) )
                .put("leftShape", IdentifierEnquoterHANA.ENQUOTER.enquote(leftGeometryField.getInternalName()))
                .put("rightShape", IdentifierEnquoterHANA.ENQUOTER.enquote(rightGeometryField.getInternalName()))
                .build();
        sqlRunner.execute(sql, cancellationService);

        return targetTable;
    }

    private void createTransformTable(EntityType<HanaField> entityType,
                                      CatalogTable transformTable,
                                      HanaField rightShape,
                                      String source,
                                      int targetSRID,
                                      boolean faultyWGS84Plannar,
                                      CancellationService cancellationService
    ) {
        String inShape = IdentifierEnquoterHANA.ENQUOTER.enquote(rightShape.getInternalName());
        HanaSpatialReference hanaSpatialReference = rightShape.getExtent().getSpatialReference();
        HanaColumnTableService.isTransformable(hanaSpatialReference);
        // The empty table takes the entity's internal key columns from the source. The shape
        // column is added afterwards with the target SRID, so the insert can write reprojected
        // values into it.
        HanaColumnTableService.createTableWithNoData(transformTable, HanaUtils.getInteralKeyFieldNames(entityType).stream().map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                .collect(Collectors.joining(", ")), source, sqlRunner);

        HanaColumnTableService.addShapeColumn(transformTable, inShape, sqlRunner, targetSRID);
        // For example, a shape column "SHAPE" becomes "\"SHAPE\"<transform> AS \"SHAPE\"", with
        // the transform expression taken from the right spatial reference and the target SRID.
        String transformSql = String.format("%s%s AS %s", inShape, hanaSpatialReference.getTransformSql(targetSRID, faultyWGS84Plannar), inShape);

        HanaColumnTableService.centroidTransformInsert(transformTable, HanaUtils.getInteralKeyFieldNames(entityType).stream().map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                .collect(Collectors.joining(", ")), source, sqlRunner, transformSql, cancellationService);
    }

    /**
     * Column names and types must match the INSERT in createSpatialBridgeTable: left_ or right_
     * followed by each key's internal name, left keys first.
     */
    private void createTargetTable(CatalogTable targetTable, List<HanaField> leftKeyFields,
                                   List<HanaField> rightKeyFields, CancellationService cancellationService) {

        final var targetTableSql = StringTemplate.format("CREATE COLUMN TABLE ${targetTable} (${tableDefinition}); ")
                .put("tableDefinition", Stream.concat(leftKeyFields.stream().map(
                        f -> String.format("%s %s", IdentifierEnquoterHANA.ENQUOTER.enquote("left_" + f.getInternalName()), getFieldType(f))),
                        rightKeyFields.stream().map(
                                f -> String.format("%s %s", IdentifierEnquoterHANA.ENQUOTER.enquote("right_" + f.getInternalName()), getFieldType(f)))
                ).collect(Collectors.joining(",")))
                .put(TARGET_TABLE, IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
                .build();


        sqlRunner.execute(targetTableSql, cancellationService);
    }

    /**
     * Only the SRIDs are compared. When they are equal, the right geometries are used directly
     * without being copied or reprojected.
     */
    private static boolean shouldTransform(HanaField leftGeoField, HanaField rightGeoField) {
        return (leftGeoField.getExtent().getSpatialReference().getSdesrid()) !=
                (rightGeoField.getExtent().getSpatialReference().getSdesrid());
    }

}
