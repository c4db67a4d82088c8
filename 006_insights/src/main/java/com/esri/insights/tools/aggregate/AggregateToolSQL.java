/*
 * Builds a SQL aggregation over a hosted dataset's table and either returns it as an in-memory
 * feature set or persists it as a table or view with a feature layer. execute first registers the
 * result schema: group-by fields, then plain out fields, then statistic columns, then the
 * geometry. Next it settles the object-id column and picks one of three SQL builders, depending on
 * whether any non-grouped out fields or group-by fields exist. String group keys are normalized
 * with lower(trim(...)), and nulls are coalesced to an empty string, so case and whitespace
 * variants fall into one group.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.enums.esriFieldType.esriFieldTypeGeometry;
import static com.esri.insights.enums.esriFieldType.esriFieldTypeInteger;
import static com.esri.insights.enums.esriFieldType.esriFieldTypeOID;
import static com.esri.insights.enums.esriFieldType.esriFieldTypeString;
import static com.esri.insights.utils.SQLUtils.escapeIdentifier;
import static com.esri.insights.utils.Utils.Suffixer.UNDERSCORE;
import static com.esri.insights.utils.Utils.getUniqueNameFor;
import static com.esri.insights.utils.Utils.throwIf;

/**
 * Takes the source dataset and the persist flag at construction; params, workspace and the data
 * store and feature services are inherited from the base tool.
 */
public class AggregateToolSQL extends RelationalDataStoreDependentTool<AggregateParameters> {

    /**
     * Source dataset; its table is what every generated query reads from.
     */
    private final HostedDataset dataset;
    /**
     * When false, execute returns a feature set wrapping the SQL, and nothing is created in the
     * data store.
     */
    private final boolean persist;

    public AggregateToolSQL(AggregateParameters parameters, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset, boolean persist) {
        super(parameters, context);
        this.dataset = dataset;
        this.persist = persist;
    }

    public Dataset execute(final String outDataset) {
        // The result is STATIC when materialized into a table and LIVE when backed by a view, and
        // it keeps the source's timestamp.
        HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(outDataset, dataset.getName(), relationalDataStoreService.generateSchemaTableName(), null, persist, params.materialize ? Dataset.State.STATIC : Dataset.State.LIVE, dataset.getTimestamp(), workspace, relationalDataStoreService);

        // Collects source columns copied without grouping or aggregation, including child fields;
        // if it ends up non-empty, the DISTINCT ON query path is used.
        List<Dataset.Field> outFields = new ArrayList<>();

        List<Dataset.Field> groupByFields = new ArrayList<>();

        // Group-by fields are registered first so their columns lead the result and the out-field
        // loop below can skip them.
        if (params.groupBy != null) {
            groupByFields = getGroupByFields(resultDataset, outFields);
        }

        Dataset.GeometryField geometryOutField = null;
        if (params.outFields != null) {
            for (String outField : params.outFields) {
                Dataset.Field field = dataset.getField(outField);
                // Geometry is held back and added after the statistics; if several geometry fields
                // are listed, the last one wins.
                if (field.getType() == esriFieldTypeGeometry) {
                    geometryOutField = (Dataset.GeometryField) field;
                } else if (!groupByFields.contains(field)) {
                    outFields.add(field);
                    Dataset.Field.Simple f = resultDataset.createField(field);
                    // A copied OID becomes a plain integer, because the result's key is either a
                    // grouped OID or a generated one.
                    if (f.getType() == esriFieldTypeOID) {
                        f.setType(esriFieldTypeInteger);
                    }
                    resultDataset.addField(f);
                    addChildFields(params, dataset, resultDataset, outFields, field);
                }
            }
        }

        // A grouped OID can stay the result's key, since grouping on it keeps one row per source
        // id.
        Dataset.Field oidField = groupByFields.stream().filter(f -> f.getType() == esriFieldTypeOID).findFirst().orElse(null);

        String oidFieldName, oidSql;
        // With no grouped OID, a ROW_NUMBER() column numbers the output rows 1..n and acts as the
        // key.
        if (oidField == null) {
            Dataset.Field.Simple newOidField = createAndAddNewOidField(resultDataset);
            oidFieldName = newOidField.getInternalName();
            oidSql = String.format("ROW_NUMBER() OVER() AS %s", escapeIdentifier(oidFieldName));
        } else {
            // The existing column name serves both as the key name and as the select expression.
            oidFieldName = oidSql = oidField.getInternalName();
        }

        List<String> statFields = new ArrayList<>();
        List<String> sqlStatFields = new ArrayList<>();
        if (params.statistics != null) {
            statFields = getStatisticFields(resultDataset, sqlStatFields);
        }

        boolean groupByContainsShapeField = false;
        // The flag is true exactly when the geometry is carried as a non-grouped out field.
        if (geometryOutField != null && !groupByFields.contains(geometryOutField)) {
            groupByContainsShapeField = true;
            outFields.add(geometryOutField);
            resultDataset.addField(resultDataset.createField(geometryOutField));
            addChildFields(params, dataset, resultDataset, outFields, geometryOutField);
        }

        String sql;
        // With no copied columns, a plain GROUP BY (or a whole-table aggregate when nothing is
        // grouped) is enough.
        if (outFields.isEmpty()) {
            if (groupByFields.isEmpty()) {
                sql = getStatisticsOnlySql(sqlStatFields, oidSql);
            } else {
                sql = getStatisticsWithGroupBySql(sqlStatFields, oidSql, oidField, groupByFields);
            }
        } else {
            boolean groupByOid = false;
            Dataset.Field newOidField;
            // Applies only when the OID is grouped and shares the query with statistics or other
            // group keys.
            if (oidField != null && (!sqlStatFields.isEmpty() || groupByFields.size() > 1)) {
                // the grouped oid cannot serve as key here, so a generated row number replaces it
                if (groupByFields.size() > 1 || (relationalDataStoreService.isFieldNull(dataset.getTable(), oidField.getInternalName()) && !groupByContainsShapeField)) {
                    ((Dataset.Field.Simple) resultDataset.getField(oidField.getName())).setType(esriFieldTypeInteger);
                    // The old OID column stays in the result but is retyped to integer, so only
                    // the generated column carries OID type.
                    newOidField = createAndAddNewOidField(resultDataset);
                    oidFieldName = newOidField.getInternalName();
                    oidSql = String.format("ROW_NUMBER() OVER() AS %s", escapeIdentifier(oidFieldName));
                    // The generated column replaces the grouped OID as the result's key.
                    resultDataset.setKeyField(newOidField.getName());
                    // Tells the builder to select the row number instead of s.<oid>.
                    groupByOid = true;
                } else {
                    // Otherwise the grouped OID, read from the source row, stays the key.
                    newOidField = oidField;
                }
            } else {
                newOidField = oidField;
            }
            sql = getStatisticsWithOutFieldsSql(sqlStatFields, oidSql, newOidField, groupByFields, oidFieldName, outFields, statFields, groupByOid);
        }

        // Not persisted: only the SQL and the result fields are handed on, and no layer is
        // created.
        if (!persist) {
            return AGSDatasetFactory.createFeatureSetDatasetFromSql(sql, outDataset, resultDataset.getName(), resultDataset.getFields(), workspace, relationalDataStoreService);
        }

        if (params.materialize) {
            // The key column is passed by its final name, which may be the generated one from
            // above.
            relationalDataStoreService.createTable(resultDataset.getTable(), sql, new String[] {oidFieldName}, geometryOutField);
        } else {
            // The table reference is registered before the view exists.
            workspace.addTableReference(resultDataset);
            relationalDataStoreService.createView(resultDataset.getTable(), sql);
        }

        // Published only after the backing table or view has been created.
        resultDataset.createAndSetFeatureLayer(featureServiceService);

        return resultDataset;
    }

    private static Dataset.Field.Simple createAndAddNewOidField(HostedDataset.Simple resultDataset) {
        // Picks a name derived from "objectid" that differs from every result field registered so
        // far, so it must run after those fields are added.
        String name = getUniqueNameFor("objectid", resultDataset.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList()), UNDERSCORE);
        return resultDataset.addField(name, "objectid", esriFieldTypeOID, true, null);
    }

    private String getStatisticsOnlySql(List<String> sqlStatFields, String oidSql) {
        // Without statistics and grouping there is nothing to compute; with them, the query
        // returns one row for the whole table.
        throwIf(sqlStatFields.isEmpty(), "no statistics to calculate");
        return new StringTemplate(
            "SELECT ${oid},${stats} FROM ${view}")
            .put("oid", oidSql)
            .put("stats", sqlStatFields.stream().collect(Collectors.joining(",")))
            .put("view", escapeIdentifier(dataset.getTable()))
            .build();
    }

    private String getStatisticsWithGroupBySql(List<String> sqlStatFields, String oidSql, Dataset.Field oidField, List<Dataset.Field> groupByFields) {
        // The OID is dropped here because it is already selected as ${oid}. In MessageFormat ''''
        // yields '', the SQL empty string. A string group shows MAX of its members (one of the
        // case variants) unless any member is blank, in which case it shows NULL.
        String fieldsOut = groupByFields.stream()
            .filter(f -> f != oidField)
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format(" CASE WHEN MAX(CASE WHEN trim({0}) = '''' THEN 1 ELSE 0 END)=0 THEN MAX({0}) END AS {0}", escapeIdentifier(f.getInternalName())) : escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));

        // Unlike fieldsOut, this list keeps the OID, so grouping still splits on it.
        String groupBy = groupByFields.stream()
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("COALESCE(lower(trim({0})),'''')", escapeIdentifier(f.getInternalName())) : escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));

        // Statistics present: they are appended after the group columns.
        if (!sqlStatFields.isEmpty()) {
            return new StringTemplate(
                "SELECT ${oid}${fields},${stats} FROM ${view} GROUP BY ${groupBy}")
                .put("oid", oidSql)
                .put("fields", !fieldsOut.isEmpty() ? "," + fieldsOut : "")
                .put("stats", sqlStatFields.stream().collect(Collectors.joining(",")))
                .put("view", escapeIdentifier(dataset.getTable()))
                .put("groupBy", groupBy)
                .build();
        } else {
            // No statistics: the query only lists the distinct normalized groups.
            return new StringTemplate(
                "SELECT ${oid}${fields} FROM ${view} GROUP BY ${groupBy}")
                .put("oid", oidSql)
                .put("fields", !fieldsOut.isEmpty() ? "," + fieldsOut : "")
                .put("view", escapeIdentifier(dataset.getTable()))
                .put("groupBy", groupBy)
                .build();
        }
    }

    /**
     * The oid expression is s.<oid> when the grouped source OID is kept as key; otherwise it is
     * oidSql, such as the generated row number.
     */
    private String getStatisticsWithOutFieldsSql(List<String> sqlStatFields, String oidSql, Dataset.Field oidField, List<Dataset.Field> groupByFields, String oidFieldName, List<Dataset.Field> outFields, List<String> statFields, boolean groupByOid) {
        // DISTINCT ON needs keys, so copied columns without a group-by are rejected.
        throwIf(groupByFields.isEmpty(), "group-by needs to be specified when outFields is not empty");
        // Group values come from the chosen source row s, with blank strings turned into NULL.
        String groupByOutFields = groupByFields.stream()
            .filter(f -> f != oidField)
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("CASE WHEN COALESCE((trim(s.{0})),'''') = '''' THEN NULL ELSE s.{0} END AS {0}", escapeIdentifier(f.getInternalName())) : "s." + escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));
        String qualifiedGroupBy = groupByFields.stream()
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("COALESCE(lower(trim(s.{0})),'''')", escapeIdentifier(f.getInternalName())) : "s." + escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));

        // Without statistics, DISTINCT ON keeps one source row per normalized key and carries its
        // out fields; with no ORDER BY, which row survives is left to the database.
        if (sqlStatFields.isEmpty()) {
            return new StringTemplate(
                "SELECT DISTINCT ON(${groupBy}) ${oid}${groupByOutFields}${outFields} FROM ${view} s")
                .put("groupBy", qualifiedGroupBy)
                .put("oid", oidSql)
                .put("view", escapeIdentifier(dataset.getTable()))
                .put("groupByOutFields", !groupByOutFields.isEmpty() ? "," + groupByOutFields : "")
                .put("outFields", !outFields.isEmpty() ? "," + outFields.stream().map(f -> "s." + f.getInternalName()).map(SQLUtils::escapeIdentifier).collect(Collectors.joining(",")) : "")
                .build();
        }
        // The normalized key is aliased under the original column name, so t.<col> holds the
        // lowercased, trimmed value.
        String selectGroupBy = groupByFields.stream()
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("COALESCE(lower(trim({0})),'''') AS {0}", escapeIdentifier(f.getInternalName())) : escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));

        String groupBy = groupByFields.stream()
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("COALESCE(lower(trim({0})),'''')", escapeIdentifier(f.getInternalName())) : escapeIdentifier(f.getInternalName()))
            .collect(Collectors.joining(","));

        // Because t.<col> is normalized, the join compares it with the same normalization of
        // s.<col>, not the raw value.
        String joinFields = groupByFields.stream()
            .map(f -> f.getType().equals(esriFieldTypeString) ?
                MessageFormat.format("t.{0} = COALESCE(lower(trim(s.{0})),'''')", escapeIdentifier(f.getInternalName())) : MessageFormat.format("t.{0} = s.{0}", escapeIdentifier(f.getInternalName())))
            .collect(Collectors.joining(" AND "));

        // Example: three source rows in group "a" give one inner row t with the statistics; the
        // join yields three rows, and DISTINCT ON keeps one. The RIGHT JOIN keeps every aggregated
        // group.
        return new StringTemplate(
            "SELECT DISTINCT ON(${qualifiedGroupBy}) ${oid}${groupByOutFields}${outFields}${statsOutField} FROM ${view} s RIGHT JOIN (SELECT ${selectGroupBy},${stats} FROM ${view} GROUP BY ${groupBy}) t ON ${joinFields}")
            .put("qualifiedGroupBy", qualifiedGroupBy)
            .put("selectGroupBy", selectGroupBy)
            .put("groupBy", groupBy)
            .put("oid", !groupByOid && oidField != null ? "s." + escapeIdentifier(oidFieldName) : oidSql)
            .put("view", escapeIdentifier(dataset.getTable()))
            .put("stats", sqlStatFields.stream().collect(Collectors.joining(",")))
            .put("groupByOutFields", !groupByOutFields.isEmpty() ? "," + groupByOutFields : "")
            .put("outFields", !outFields.isEmpty() ? "," + outFields.stream().map(f -> "s." + f.getInternalName()).map(SQLUtils::escapeIdentifier).collect(Collectors.joining(",")) : "")
            .put("statsOutField", !statFields.isEmpty() ? "," + statFields.stream().map(f -> "t." + f).collect(Collectors.joining(",")) : "")
            .put("joinFields", joinFields)
            .build();
    }

    /**
     * Child fields of each group field go into execute's outFields list, so they alone can route
     * execute to the out-fields query.
     */
    private List<Dataset.Field> getGroupByFields(HostedDataset.Simple resultDataset, List<Dataset.Field> outFields) {
        List<Dataset.Field> groupByFields = new ArrayList<>();
        for (String groupByField : params.groupBy) {
            Dataset.Field field = dataset.getField(groupByField);
            groupByFields.add(field);
            resultDataset.addField(resultDataset.createField(field));
            addChildFields(params, dataset, resultDataset, outFields, field);
        }
        return groupByFields;
    }

    /**
     * A statistic without a source field gets an integer column. sqlStatFields receives "expr AS
     * name" for the inner select, and the returned list holds bare names referenced as t.<name>.
     */
    private List<String> getStatisticFields(HostedDataset.Simple resultDataset, List<String> sqlStatFields) {
        List<String> statFields = new ArrayList<>();
        for (Statistic statistic : params.statistics) {
            Dataset.Field field = statistic.field != null ? dataset.getField(statistic.field) : null;
            Dataset.Field.Simple statField = resultDataset.addField(statistic.outField, statistic.outField, field != null ? statistic.getStatFieldType(field.getType()) : esriFieldTypeInteger, null, true, null);
            sqlStatFields.add(MessageFormat.format("{0} AS {1}", relationalDataStoreService.getAggregateFunction(statistic.type, field != null ? field.getInternalName() : null), escapeIdentifier(statField.getInternalName())));
            statFields.add(statField.getInternalName());
        }
        return statFields;
    }

    /**
     * Child fields named explicitly in outFields are skipped here because execute's loop adds them
     * itself, which avoids duplicate columns.
     */
    static public void addChildFields(AggregateParameters parameters, Dataset dataset, SimpleDataset resultDataset, List<Dataset.Field> outFields, Dataset.Field field) {
        field.getChildFields().forEach(c -> {
            if (parameters.outFields == null || !parameters.outFields.contains(c)) {
                Dataset.Field child = dataset.getField(c);
                outFields.add(child);
                resultDataset.addField(resultDataset.createField(child));
            }
        });
    }
}
