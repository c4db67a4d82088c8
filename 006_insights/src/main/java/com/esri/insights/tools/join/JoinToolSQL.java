/*
 * Builds a joined dataset as a database view over a left hosted table and one or more right
 * tables. execute has JoinUtility create the result dataset, passing it the shared alias and
 * original-name maps, and generateSql then reads the result fields and those maps to write the
 * SELECT list. generateSql adds one JOIN per join, comparing key columns for attribute joins and
 * going through a materialized table of intersecting key pairs for spatial joins. The view is
 * created from that SQL, then its extent is updated and a feature layer attached. Every index,
 * table and source table involved is recorded as a workspace reference of the result dataset.
 */
package com.esri.insights.tools.join;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.esri.insights.log.LogCode.PROJECTION_ERROR;
import static com.esri.insights.utils.SQLUtils.escapeIdentifier;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

public class JoinToolSQL extends RelationalDataStoreDependentTool<JoinParameters> {

    private final HostedDataset leftDataset;
    private final List<HostedDataset> rightDatasets;
    private final List<JoinParameters.Join> joins;

    /**
     * Assigned only by generateSql once every join has been appended, and then passed by execute
     * to createView.
     */
    private String viewSql;
    private HostedDataset.Multi resultDataset;
    /**
     * Source column name for an output field whose view column name differs from it; generateSql
     * falls back to the field's internal name when there is no entry, and appendSpatialJoinSql
     * searches the values to find the output field of the right key.
     */
    private Map<Dataset.Field.Multi,String> originalFieldNames = new HashMap();
    /**
     * Table alias written before each output column in the SELECT list; the aliases have to match
     * those given in the FROM clause: t for the left table and t0, t1, ... for the right tables in
     * join order.
     */
    private Map<Dataset.Field.Multi,String> sqlAliases = new HashMap();

    public JoinToolSQL(JoinParameters params, ArcGISServerRelationalDataStoreContext rdsContext, HostedDataset left, List<HostedDataset> right) {
        super(params, rdsContext);
        this.leftDataset = left;
        this.rightDatasets = right;
        this.joins = params.join;
    }

    /**
     * Order matters: generateSql needs resultDataset and the two maps handed to createDataset, and
     * the view has to exist before its extent and feature layer are set up.
     */
    public Dataset execute(String outDataset) {
        JoinUtility joinUtility = new JoinUtility(relationalDataStoreService, workspace);
        resultDataset = joinUtility.createDataset(outDataset, leftDataset, rightDatasets, sqlAliases, originalFieldNames, joins);
        generateSql();
        relationalDataStoreService.createView(resultDataset.getTable(), viewSql);
        FeaturesLoader.updateExtent(resultDataset, relationalDataStoreService);
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }

    /**
     * Reports key quality for the first join only: it counts all rows of the result and the rows
     * whose right key is null, and attaches both counts as a warning whenever the query returns a
     * row, even when the null count is zero.
     */
    private void checkJoinQuality() {
        JoinParameters.Join join = joins.get(0);
        HostedDataset rightDataset = rightDatasets.get(0);

        List<Dataset.Field> commonFields = join.fields.stream()
                .map(f -> rightDataset.getField(f.right))
                .collect(toList());

        Dataset.Field keyField = rightDataset.getKeyField(commonFields);
        // If the right key was renamed in the output, switch to the renamed result field so the
        // null check uses the column name as it appears in the view.
        if (join.renameFields != null) {
            for (JoinParameters.FieldRename renameField : join.renameFields) {
                if (renameField.field.equals(keyField.getName())) {
                    keyField = resultDataset.getField(renameField.outField);
                }
            }
        }

        String nullCheckSql = String.format("SELECT (SELECT count(*) FROM %s) total, (SELECT count(*) FROM %s WHERE %s IS NULL) invalid",
                escapeIdentifier(resultDataset.getTable()),
                escapeIdentifier(resultDataset.getTable()),
                escapeIdentifier(keyField.getInternalName())
        );

        try (AGSConnection c = relationalDataStoreService.getConnection();
             Statement stmt = c.createStatement();
             ResultSet rs = stmt.executeQuery(nullCheckSql);)  {
            if (rs.next()) {
                int total = rs.getInt(1);
                int invalid = rs.getInt(2);
                resultDataset.warning(new Dataset.ResultsWarning(
                        LogCode.JOIN_WARNING.getCode(),
                        LogCode.JOIN_WARNING.toMessage(),
                        total,
                        invalid));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void generateSql() {
        // Each output field becomes alias.sourceColumn AS viewColumn; for instance, a field with
        // alias t0, original name code and internal name code_1 gives t0.code AS code_1 before
        // escaping.
        StringBuilder sql = new StringBuilder("SELECT ");

        sql.append(resultDataset.getFields().stream()
                .map(f -> sqlAliases.get(f) + "." + escapeIdentifier(originalFieldNames.getOrDefault(f,f.getInternalName())) + " AS " + escapeIdentifier(f.getInternalName()))
                .collect(Collectors.joining(","))
        );
        sql.append(" FROM ").append(escapeIdentifier(leftDataset.getTable()))
                .append(" AS t ");

        // One connection and statement serve every spatial join, because a temporary projected
        // table exists only on the connection that created it, and the CREATE TABLE AS that reads
        // it runs on that same statement.
        try (AGSConnection c = relationalDataStoreService.getConnection(); Statement stmt = c.createStatement()) {

            for (int i = 0; i < joins.size(); i++) {
                JoinParameters.Join join = joins.get(i);
                HostedDataset rightDataset = rightDatasets.get(i);
                // Join kind is chosen from the conditions: all EQUALS gives an attribute join, a
                // single INTERSECTS that is the only condition gives a spatial join. An INTERSECTS
                // mixed with an EQUALS fails the size check, and two INTERSECTS conditions fall
                // through to the unsupported error.
                if (join.fields.stream().allMatch(f -> f.op == JoinParameters.JoinOperator.EQUALS)) {
                    appendAttrJoinSql(sql, join, rightDataset, i);
                } else if (join.fields.stream().filter(f -> f.op == JoinParameters.JoinOperator.INTERSECTS).count() == 1) {
                    Utils.throwIf(join.fields.size() > 1, "can only do spatial join on one geometry field");
                    appendSpatialJoinSql(sql, join, rightDataset, i, c, stmt);
                } else {
                    throw new RuntimeException("unsupported set of join fields");
                }
                // Right tables are recorded as references of the result, one per join, and the
                // left table after the loop.
                workspace.addTableReference(resultDataset,rightDataset);
            }
            workspace.addTableReference(resultDataset,leftDataset);
            viewSql = sql.toString();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void appendAttrJoinSql(StringBuilder sql, JoinParameters.Join join, HostedDataset rightDataset, int finalI) {
        // The join type's string is written as the SQL keyword, and the right table is aliased t
        // followed by its join index. The conditions are ANDed together and always compare tN's
        // right column with t's left column.
        sql.append(" ").append(join.type.toString()).append(" JOIN ").append(escapeIdentifier(rightDataset.getTable()))
                .append(" AS t").append(finalI)
                .append(" ON ")
                .append(join.fields.stream()
                        .map( joinCondition -> {
                            Dataset.Field leftField = leftDataset.getField(joinCondition.left);
                            Dataset.Field rightField = rightDataset.getField(joinCondition.right);

                            // If either side is text, both are cast to text; for example, a
                            // numeric left id and a text right code give t0.code::text=t.id::text,
                            // and with ignoreCasingAndWhitespace lower(trim(...)) is wrapped
                            // around each side.
                            boolean useText = leftField.getType() == esriFieldType.esriFieldTypeString || rightField.getType() == esriFieldType.esriFieldTypeString;
                            boolean lowerAndTrim = params.ignoreCasingAndWhitespace && useText;

                            // Both columns are indexed using the same lowerAndTrim flag, so the
                            // index expression matches the form used in the comparison.
                            createIndex(leftField, lowerAndTrim);
                            createIndex(rightField, lowerAndTrim);

                            if (lowerAndTrim) {
                                return String.format("lower(trim(t%d.%s::text))=lower(trim(t.%s::text))",
                                        finalI,
                                        escapeIdentifier(rightField.getInternalName()),
                                        escapeIdentifier(leftField.getInternalName()));
                            } else if (useText) { //we always do text comparison if either join field is text
                                return String.format("t%d.%s::text=t.%s::text",
                                        finalI,
                                        escapeIdentifier(rightField.getInternalName()),
                                        escapeIdentifier(leftField.getInternalName()));
                            } else {
                                return String.format("t%d.%s=t.%s",
                                        finalI,
                                        escapeIdentifier(rightField.getInternalName()),
                                        escapeIdentifier(leftField.getInternalName()));
                            }
                        })
                        .collect(Collectors.joining(" AND ")));
    }

    /**
     * Only fields that have both a table and an expression get an index. The lowered and trimmed
     * text form goes through createIndex; otherwise createExpressionIndex is used. Any returned
     * index name is recorded against the result dataset.
     */
    private void createIndex(Dataset.Field field, boolean lowerAndTrim) {
        String idxName;
        if (field.getTable() != null && field.getExpression() != null) {
            if (lowerAndTrim) {
                idxName = relationalDataStoreService.createIndex(field.getTable(), String.format("lower(trim(%s::text))", field.getExpression()), true);
            } else {
                idxName = relationalDataStoreService.createExpressionIndex(field);
            }
            if (idxName != null) {
                workspace.addReference(resultDataset.getId(), new Reference(idxName, ReferenceType.INDEX));
            }
        }
    }

    /*
        Materializes the spatial join into an indexed table of key pairs and joins the view through it.
     */
    private void appendSpatialJoinSql(StringBuilder sql, JoinParameters.Join join, HostedDataset rightDataset, int finalI, AGSConnection c, Statement stmt) throws SQLException {

        // Each side's key field is looked up from its own geometry field given as the only join
        // field.
        Dataset.Field leftKeyField = leftDataset.getKeyField(singletonList(leftDataset.getField(join.fields.get(0).left)));
        Dataset.Field rightKeyField = rightDataset.getKeyField(singletonList(rightDataset.getField(join.fields.get(0).right)));
        // Keeps the right key's column name in the right table, because rightKeyField may be
        // switched below to the output field that carries it.
        String rightKeyOrig = rightKeyField.getInternalName();

        // Finds the output field whose source column is the right key, so the join table names
        // that column the way the view does; with no match rightKeyField stays the right table's
        // own key.
        for (Map.Entry<Dataset.Field.Multi,String> entry : originalFieldNames.entrySet()) {
            if (entry.getValue().equals(rightKeyField.getInternalName())) {
                rightKeyField = entry.getKey();
            }
        }

        String selectJoinStmt = createSpatialJoinTableSql(join, rightDataset.getTable(), leftKeyField, rightKeyField, rightKeyOrig, c);

        // The join table is a regular schema table rather than a temporary one, since the view
        // reads it after this connection closes; it is recorded as a reference of the result
        // dataset.
        String joinTableName = relationalDataStoreService.generateSchemaTableName();
        // The join table's columns are the left key under its own name and the right key under its
        // output name, each indexed for the two joins that follow.
        String joinTablesSql =
            " CREATE TABLE "+escapeIdentifier(joinTableName) + " AS " + selectJoinStmt + ";\n" +
            "CREATE INDEX ON "+escapeIdentifier(joinTableName)+"("+escapeIdentifier(leftKeyField.getInternalName())+");\n" +
            "CREATE INDEX ON "+escapeIdentifier(joinTableName)+"("+escapeIdentifier(rightKeyField.getInternalName())+");\n";

        stmt.execute(joinTablesSql);
        // Runs vacuumAnalyze on the join table once it is filled and indexed, before the view is
        // built on it.
        relationalDataStoreService.vacuumAnalyze(joinTableName);
        workspace.addTableReference(resultDataset,joinTableName);

        // For join 0 this appends FULL JOIN jt0 ON t.lk=jt0.lk followed by the join type, JOIN
        // right AS t0 ON t0.rkOrig=jt0.rk. A left row intersecting several right features appears
        // once per pair, and one intersecting none keeps nulls from jt0.
        sql.append(" FULL JOIN ")
                .append(escapeIdentifier(joinTableName))
                .append(String.format(" AS jt%d",finalI))
                .append(" ON ")
                .append(String.format("t.%s=jt%d.%s",
                        escapeIdentifier(leftKeyField.getInternalName()),
                        finalI,
                        escapeIdentifier(leftKeyField.getInternalName())))
                .append(" ")
                .append(join.type.toString())
                .append(" JOIN ")
                .append(escapeIdentifier(rightDataset.getTable()))
                .append(" AS t")
                .append(finalI)
                .append(" ON ")
                .append(String.format("t%d.%s=jt%d.%s", finalI, escapeIdentifier(rightKeyOrig), finalI, escapeIdentifier(rightKeyField.getInternalName())))
                .append(" ");
    }

    /**
     * Produces the SELECT that fills the join table: for each pair of left and right rows whose
     * geometries satisfy sde.st_intersects, it emits the left key and the right key renamed to its
     * output name.
     */
    private String createSpatialJoinTableSql(JoinParameters.Join join, String table, Dataset.Field leftKeyField, Dataset.Field rightKeyField, String rightKeyOrig, AGSConnection c) throws SQLException {
        JoinParameters.JoinField joinCondition = join.fields.get(0);
        Dataset.Field leftField = leftDataset.getField(joinCondition.left);
        // Picks the right dataset whose table name equals the given table, to resolve the right
        // geometry field.
        Dataset.Field rightField = rightDatasets.stream().filter(d -> table.equals(d.getTable())).findFirst().get().getField(joinCondition.right);

        Dataset.GeometryField.Multi leftJoinField = (Dataset.GeometryField.Multi) resultDataset.getField(leftField.getName());
        // The right geometry may carry a new name in the result, so its spatial reference is read
        // from the renamed field.
        String renamedField = join.getRenamedOrSelf(rightField);
        Dataset.GeometryField.Multi rightJoinField = (Dataset.GeometryField.Multi) resultDataset.getField(renamedField);

        String leftTable = leftDataset.getTable();
        String rightTable = table;
        // When the two geometry fields have different spatial references, the right side is
        // replaced by a temporary copy projected to the left's reference. The copy keeps the key
        // and geometry column names, so the SELECT below works on either table.
        if (!leftJoinField.getExtent().getSpatialReference().equals(rightJoinField.getExtent().getSpatialReference())) {
            rightTable = createTempProjectedTable(leftTable, leftField, rightTable, rightField, rightKeyOrig, c);
        }

		return new StringBuilder("SELECT l.").append(escapeIdentifier(leftKeyField.getInternalName()))
                .append(",r.").append(escapeIdentifier(rightKeyOrig))
                .append(" AS ").append(escapeIdentifier(rightKeyField.getInternalName())).append("  FROM ")
                .append(escapeIdentifier(leftTable)).append(" AS l JOIN ")
                .append(escapeIdentifier(rightTable)).append(" AS r ON ")
                .append("sde.st_intersects(")
                .append("l.").append(escapeIdentifier(leftField.getInternalName())).append(",r.").append(escapeIdentifier(rightField.getInternalName()))
                .append(")").toString();
    }

    /**
     * Copies the target key and geometry into a temporary table, transforming the geometry to the
     * SRID of one row of the source geometry column, and adds a GiST index on it.
     */
    private String createTempProjectedTable(String sourceTable, Dataset.Field sourceShapeField, String targetTable, Dataset.Field targetShapeField, String targetKeyField, AGSConnection c) throws SQLException {
        String tempTable = relationalDataStoreService.generateTempTableName();
        String sql = new StringTemplate(
                "CREATE TEMPORARY TABLE ${name} " +
                "AS SELECT ${oid}," +
                "sde.st_transform(${targetShape},(SELECT sde.st_srid(${sourceShape}) FROM ${sourceTable} LIMIT 1), -1) " +
                "AS ${targetShape}" +
                " FROM ${targetTable}"+
                ";\n" +
                "CREATE INDEX ON ${name} USING GIST(${targetShape});\n")
                .put("name", escapeIdentifier(tempTable))
                .put("oid", escapeIdentifier(targetKeyField))
                .put("targetShape", escapeIdentifier(targetShapeField.getInternalName()))
                .put("targetTable", escapeIdentifier(targetTable))
                .put("sourceShape", escapeIdentifier(sourceShapeField.getInternalName()))
                .put("sourceTable", escapeIdentifier(sourceTable)).build();

        // Skips keys whose original geometry was already empty, so only geometries that became
        // empty through the transform are counted.
        String checkEmptySql = new StringTemplate("" +
                "SELECT COUNT(*) as total, SUM(CASE WHEN sde.st_isempty(${targetShape}) = 't' then 1 ELSE 0 END) as empty " +
                "FROM ${name} " +
                "WHERE ${oid} NOT IN (SELECT ${oid} FROM ${targetTable} WHERE sde.st_isempty(${targetShape}))")
                .put("name", escapeIdentifier(tempTable))
                .put("oid", escapeIdentifier(targetKeyField))
                .put("targetShape", escapeIdentifier(targetShapeField.getInternalName()))
                .put("targetTable", escapeIdentifier(targetTable)).build();

        ResultSet rs = null;
        try (Statement stmt = c.createStatement()) {
            stmt.execute(sql);
            rs = stmt.executeQuery(checkEmptySql);
            if (rs.next()) {
                int total = rs.getInt(1);
                int emptyCt = rs.getInt(2);
                // With 10 eligible rows, 10 empty ones throw a projection error, 3 add a warning
                // carrying 10 and 3, and none adds nothing.
                if (emptyCt > 0 && emptyCt == total) {
                    throw new InsightsException(PROJECTION_ERROR, ImmutableMap.of("message","Transformed geometries are empty."));
                } else if (emptyCt>0){
                    resultDataset.warning(new Dataset.ResultsWarning(
                            LogCode.PROJECTION_WARNING.getCode(),
                            LogCode.PROJECTION_WARNING.toMessage(),
                            total,
                            emptyCt));
                }
            }
        } finally {
            // Only the result set is closed here and the statement by try-with-resources; the
            // caller's connection stays open so the temporary table remains available.
            if (rs != null) rs.close();
        }
        return tempTable;
    }
}
