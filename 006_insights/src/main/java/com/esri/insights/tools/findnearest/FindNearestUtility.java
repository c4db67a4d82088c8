/*
 * Assembles the output dataset of a find-nearest run around a join table that a caller-supplied
 * ICreateJoinTable fills with from_id, to_id, distance and line rows. execute describes the result
 * as a join of both inputs and adds an entity whose key, line and distance fields are read from
 * alias jt0. It then lets the callback fill the join table, creates a view joining it back to both
 * inputs and lets IUpdateExtent update the line extent. Last, it sets the entity key when unique
 * and creates the feature layer. The getters return null until execute has added the fields.
 */
package com.esri.insights.tools.findnearest;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.Entity;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinUtility;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FindNearestUtility {
    /**
     * Lists every value of field that occurs more than once, so an empty result means the column
     * is unique. GROUP BY puts NULLs in one group, so two NULL keys count as a duplicate.
     */
    protected static final String IS_UNIQUE_SQL = "SELECT ${field},COUNT(*) FROM ${table} GROUP BY ${field} HAVING COUNT(*) > 1";

    /**
     * Column names the join table must provide; FindNearestToolSQL writes the same literals.
     */
    private static final String leftField = "from_id";
    private static final String rightField = "to_id";

    private final RelationalDataStoreService relationalDataStoreService;
    private final FeatureServiceService featureServiceService;
    private Workspace workspace;
    private HostedDataset fromDataset;
    private HostedDataset toDataset;
    private HostedDataset.Multi resultDataset;
    private FindNearestParameters parameters;

    /**
     * Generated before the result fields are added, because the distance field is created with
     * this name.
     */
    private String joinTable;

    private Dataset.Field keyField;
    private Dataset.Field nearKeyField;
    private Dataset.Field.Multi resultKeyField;
    private Dataset.GeometryField.Multi lineField;
    private Dataset.Field.Multi distanceField;

    /**
     * Passed to JoinUtility.createDataset. generateSql reads a result field's source column name
     * from here and falls back to the field's internal name.
     */
    private Map<Dataset.Field.Multi, String> originalFieldNames = new HashMap<>();
    /**
     * Table alias per result field for generateSql; fields added in getNewEntityAndAddFields map
     * to jt0, the join table.
     */
    private Map<Dataset.Field.Multi, String> sqlAliases = new HashMap<>();

    public FindNearestUtility(Workspace workspace, RelationalDataStoreService relationalDataStoreService,
                              FeatureServiceService featureServiceService,
                              FindNearestParameters parameters) {
        this.workspace = workspace;
        this.relationalDataStoreService = relationalDataStoreService;
        this.parameters = parameters;
        this.featureServiceService = featureServiceService;
    }

    /**
     * The order is required: the callback reads fields added by getNewEntityAndAddFields, the view
     * needs the filled join table, and the key check queries the view.
     */
    public HostedDataset.Multi execute(String outDataset, HostedDataset fromDataset, HostedDataset toDataset,
                                       ICreateJoinTable createJoinTable, IUpdateExtent updateExtent) {
        // create dataset with fields
        this.fromDataset = fromDataset;
        this.toDataset = toDataset;
        this.resultDataset = createResultDataset(outDataset);
        // create View and update table properties
        joinTable = this.relationalDataStoreService.generateSchemaTableName();
        String newEntityId = getNewEntityAndAddFields();
        createJoinTable.execute(joinTable);
        this.relationalDataStoreService.createView(resultDataset.getTable(), generateSql());
        updateExtent.execute(lineField, joinTable);
        updateNewEntityKeyField(newEntityId);
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }

    /**
     * The new entity takes the from dataset's key only if the view shows no duplicate values for
     * it. With maxCount 3, a from feature can fill three rows, so duplicates occur and the key
     * stays unchanged.
     */
    private void updateNewEntityKeyField(String newEntityId) {
        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            String isUniqueSql = new StringTemplate(IS_UNIQUE_SQL)
                    .put("field", SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .put("table", SQLUtils.escapeIdentifier(resultDataset.getTable()))
                    .build();
            try (ResultSet rs = stmt.executeQuery(isUniqueSql)) {
                if (!rs.next()) {
                    Entity newEntity = this.resultDataset.getEntity(newEntityId);
                    newEntity.setKeyField(this.keyField.getName());
                }
            }
        } catch (SQLException sqlException) {
            throw new RuntimeException(sqlException);
        }
    }

    public Dataset.Field.Multi getResultKeyField() {
        return resultKeyField;
    }

    public Dataset.GeometryField.Multi getLineField() {
        return lineField;
    }

    public Dataset.Field.Multi getDistanceField() {
        return distanceField;
    }

    /**
     * A multi dataset has one key per geometry field. Any other dataset is cast to Simple, so any
     * other subtype throws ClassCastException.
     */
    public Dataset.Field getGeometryKeyField(HostedDataset dataset, Dataset.Field geometryField) {
        if (dataset instanceof HostedDataset.Multi) {
            return ((HostedDataset.Multi) dataset).getKeyFieldForGeometry((Dataset.Field.Multi) geometryField);
        } else {
            return ((HostedDataset.Simple) dataset).getKeyField();
        }
    }


    /**
     * After rejecting name clashes, describes the output as a FULL join of the from and to
     * datasets on from_id = to_id, carrying the rename settings.
     */
    private HostedDataset.Multi createResultDataset(String outDataset) {
        checkFieldNames(fromDataset);
        checkFieldNames(toDataset);
        List<JoinParameters.Join> joins = new ArrayList<>();
        joins.add(new JoinParameters.Join("dummy",
                JoinParameters.JoinType.FULL,
                Lists.newArrayList(new JoinParameters.JoinField(leftField, rightField, JoinParameters.JoinOperator.EQUALS)),
                parameters.renameFields));
        JoinUtility joinUtility = new JoinUtility(relationalDataStoreService, workspace);
        return joinUtility.createDataset(outDataset, fromDataset, Lists.<HostedDataset>newArrayList(toDataset), sqlAliases, originalFieldNames, joins);
    }

    private String getNewEntityAndAddFields() {
        // The entity id is e0 or an unused variant. The key name is lineField plus _id, sanitized
        // against existing fields, so nearest_line gives nearest_line_id when that name is free.
        String newEntityId = Utils.getUniqueNameFor("e0", resultDataset.getEntityIds(), Utils.Suffixer.EMPTY);
        String newKeyField = PostgresSanitizer.getSanitizedFieldName(parameters.lineField + "_id", resultDataset.getFields());
        resultDataset.addEntity(newEntityId, null, newKeyField);
        // An OID field whose values come from row_number() in the join table.
        this.resultKeyField = resultDataset.addField(newKeyField, newKeyField, esriFieldType.esriFieldTypeOID, newEntityId);
        sqlAliases.put(resultKeyField, "jt0");
        Dataset.GeometryField nearGeometryField = (Dataset.GeometryField) toDataset.getField(parameters.nearGeometryField);
        // The extent carries only the near field's spatial reference, the SRID the lines are built
        // in.
        this.lineField = resultDataset.addField(parameters.lineField, parameters.lineField,
                esriGeometryType.esriGeometryPolyline, new FeatureLayer.Extent(null, null, null, null, nearGeometryField.getExtent().getSpatialReference()), newEntityId, true);
        ((Map) sqlAliases).put(this.lineField, "jt0");
        this.distanceField = resultDataset.addField(parameters.distanceField, parameters.distanceField,
                esriFieldType.esriFieldTypeDouble, newEntityId, true, joinTable);
        this.sqlAliases.put(distanceField, "jt0");
        return newEntityId;
    }

    /**
     * Selects each result field as alias.sourceColumn AS internalName from jt0, left-joined to the
     * from table t on from_id and the to table t0 on to_id. Left joins keep rows whose to_id is
     * null, which the cutoff case produces. Key fields are resolved lazily.
     */
    private String generateSql() {
        if (keyField == null) {
            keyField = getGeometryKeyField(fromDataset, fromDataset.getField(parameters.geometryField));
        }
        if (nearKeyField == null) {
            nearKeyField = getGeometryKeyField(toDataset, toDataset.getField(parameters.nearGeometryField));
        }
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(resultDataset.getFields().stream()
                        .map(f -> sqlAliases.get(f) + "." + SQLUtils.escapeIdentifier(originalFieldNames.getOrDefault(f, f.getInternalName()))
                                + " AS " + SQLUtils.escapeIdentifier(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .append(" FROM ")
                .append(SQLUtils.escapeIdentifier(joinTable))
                .append(" AS jt0")
                .append(" LEFT JOIN ")
                .append(SQLUtils.escapeIdentifier(fromDataset.getTable()))
                .append(" AS t")
                .append(" ON ")
                .append(String.format("jt0.%s=t.%s",
                        SQLUtils.escapeIdentifier(FindNearestUtility.leftField),
                        SQLUtils.escapeIdentifier(keyField.getInternalName())))
                .append(" ")
                .append(" LEFT JOIN ")
                .append(SQLUtils.escapeIdentifier(toDataset.getTable()))
                .append(" AS t0")
                .append(" ON ")
                .append(String.format("jt0.%s=t0.%s",
                        SQLUtils.escapeIdentifier(FindNearestUtility.rightField),
                        SQLUtils.escapeIdentifier(nearKeyField.getInternalName())));


        // Records the three tables the view depends on.
        workspace.addTableReference(resultDataset, joinTable);
        workspace.addTableReference(resultDataset, fromDataset);
        workspace.addTableReference(resultDataset, toDataset);
        return sql.toString();
    }

    private void checkFieldNames(HostedDataset dataset) {
        // A clash with either name in either input aborts before anything is created.
        if (dataset.hasField(parameters.distanceField) || dataset.hasField(parameters.lineField)) {
            throw new RuntimeException("invalid field name");
        }
    }
}
