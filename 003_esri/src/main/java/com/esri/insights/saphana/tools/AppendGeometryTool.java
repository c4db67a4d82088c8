/*
 * Attaches a geometry column from an append dataset to a source dataset on SAP HANA by generating
 * and running SQL over the two datasets' queries. getQueryWithMatchingExistingPoints copies the
 * append rows into a scratch table and rewrites their keys, so appended points that coincide with
 * existing source points reuse those keys. createBridgeTable then stores one matching append key
 * for each source key combination, and generateResultSql joins the source through that bridge to
 * the append rows to pick up the shape. The bridge table must be filled before the query from
 * generateResultSql is run, because that query reads the table. createResultDataset hands the
 * final query to AppendGeometryUtils to lay out entity types and relationships, and every
 * statement goes through the one shared sqlRunner.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.tools.AppendGeometryToolBase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static com.esri.insights.saphana.tools.AppendGeometryUtils.updateKeyFieldInShapeTableToMatchExistingPoints;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static java.util.stream.Stream.concat;

public class AppendGeometryTool extends AppendGeometryToolBase<HanaField, HanaDataset, HanaSpatialReference, HanaSQLRunner, HanaQuery> {
    /**
     * Executes every statement this class issues and allocates its scratch tables; it is the only
     * state this class adds on top of the base class.
     */
    private final HanaSQLRunner sqlRunner;

    public AppendGeometryTool(Dataset<? extends Field> sourceDataset, Dataset<? extends Field> appendDataset, AppendGeometryParameters parameters, HanaSQLRunner sqlRunner, DatasetImporterHana datasetImporter) {
        super(sourceDataset, appendDataset, parameters, datasetImporter);
        this.sqlRunner = sqlRunner;
    }

    @Override
    protected HanaQuery getDatasetQuery(HanaDataset geometryDataset) {
        // Returns the dataset's full query over all its fields, unlike getDatasetQueryForFields
        // below, which narrows the query to given fields.
        return geometryDataset.getQuery();
    }

    @Override
    public HanaQuery getDatasetQueryForFields(HanaDataset ds, List<HanaField> keys) {
        // Asks the dataset which entity type the given key fields belong to, then builds a query
        // spec for that entity type limited to those fields.
        EntityType<HanaField> et = ds.getEntityTypeForFields(keys);
        return ds.getQuerySpec(et, keys);
    }

    @Override
    protected void createBridgeTable(CatalogTable tableName, HanaField newKeyField,
                                     HanaQuery sourceSql, HanaQuery geometrySql,
                                     ResultReceiver resultReceiver, CancellationService cancellationService) {
        // The bridge table maps each source key combination to the key of a matching append row.
        // Join fields match when the values are equal or both NULL, so rows with missing join
        // values still pair with append rows that also lack them; a plain "=" would drop those
        // rows. A source row matching several append rows gets one bridge row, keyed to the lowest
        // matching key.
        HanaField appendKeyField = getAppendKeyField();
        // Source key order matters here. The same list sets the leading SELECT columns, the GROUP
        // BY and the bridge table's leading columns in createTable below, and the INSERT uses
        // SELECT * with no column list, so values land by position. For join fields a and b, the
        // ON clause reads (s.a=t.a OR (s.a IS NULL AND t.a IS NULL)) AND (s.b=t.b OR ...). Each
        // name is resolved to its internal name in the source dataset and the append dataset
        // respectively.
        List<HanaField> sourceKeyFields = getSourceKeyFields();
        // join source and shape tables on the join fields
        String sql = StringTemplate.format("INSERT INTO ${bridgeTable} (" +
                                                   "SELECT * FROM (" +
                                                   " SELECT ${sourceKeys}," +
                                                   "MIN(t.${appendKey}) as ${newKey} " +
                                                   "FROM (${sourceQuery}) s " +
                                                   " JOIN (${appendQuery}) t ON ${joinFields} GROUP BY ${sourceKeys}) bt)")
                .put("bridgeTable", ENQUOTER.enquote(tableName))
                .put("sourceQuery", sourceSql.getTableSource())
                .put("appendQuery", geometrySql.getTableSource())
                .put("sourceKeys", sourceKeyFields.stream()
                        .map(f -> "s." + ENQUOTER.enquote(f.getInternalName()))
                        .collect(joining(",")))
                .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                .put("joinFields", params.getJoinFields().stream()
                        .map(f -> format("(s.%1$s=t.%2$s " +
                                                 "OR (s.%1$s IS NULL AND t.%2$s IS NULL))",
                                         ENQUOTER.enquote(sourceDataset.getField(f).getInternalName()),
                                         ENQUOTER.enquote(geometryDataset.getField(f).getInternalName())))
                        .collect(joining(" AND ")))
                .build();
        // The table is created before the INSERT runs, with its columns in the order source keys
        // then new key, matching the SELECT list built above.
        HanaColumnTableService.createTable(
                tableName,
                concat(sourceKeyFields.stream(),
                       newArrayList(newKeyField).stream()).collect(toList()),
                sqlRunner,
                cancellationService);
        // The INSERT embeds both the source query and the append query, so it is run as a query
        // combined from both rather than from either one alone.
        HanaQuery hanaQuery = HanaQuery.combine(sourceSql, geometrySql);
        sqlRunner.execute(HanaQuery.newInstance(sql, hanaQuery), cancellationService);
    }

    @Override
    protected HanaQuery generateResultSql(CatalogTable tableName, HanaField newKeyField, HanaField newShapeField,
                                          HanaQuery sourceSql, HanaQuery geometrySql) {
        // Both joins are LEFT JOINs, so every source row survives; a source row with no bridge
        // entry gets NULL for the new key and for the new shape.
        HanaField appendKeyField = getAppendKeyField();
        // The geometry column is looked up in the append dataset by the configured name and
        // aliased to the new shape field's internal name.
        HanaField geometryField = geometryDataset.getField(params.getGeometryField());
        // Each source key column is compared to the bridge table with a plain '=', so a source row
        // whose key holds NULL finds no bridge row and gets a NULL shape. The bridge holds one row
        // per key combination, so this join matches at most one bridge row per source row.
        List<HanaField> sourceKeyFields = getSourceKeyFields();
        HanaQuery hanaQuery = HanaQuery.combine(sourceSql, geometrySql);
        return HanaQuery.newInstance(StringTemplate.format("SELECT s.*," +
                                                                     "${newKey}," +
                                                                     "t.${appendGeometry} as ${newShape}  " +
                                                                     "FROM (${sourceQuery}) s " +
                                                                     "LEFT JOIN ${bridgeTable} ON ${sourceKeys} " +
                                                                     "LEFT JOIN (${appendQuery}) t  " +
                                                                     " ON t.${appendKey}=${newKey}")
                                             .put("bridgeTable", ENQUOTER.enquote(tableName))
                                             .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                                             .put("newShape", ENQUOTER.enquote(newShapeField.getInternalName()))
                                             .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                                             .put("appendGeometry", ENQUOTER.enquote(geometryField.getInternalName()))
                                             .put("sourceQuery", sourceSql.getTableSource())
                                             .put("appendQuery", geometrySql.getTableSource())
                                             .put("sourceKeys", sourceKeyFields.stream()
                                                     .map(f -> ENQUOTER.enquote(f.getInternalName()))
                                                     .map(f -> "s." + f + " = " + ENQUOTER.enquote(tableName) + "." + f)
                                                     .collect(joining(" AND ")))
                                             .build(), hanaQuery);
    }

    @Override
    protected HanaDataset createResultDataset(HanaQuery spec, HanaField newKeyField, HanaField newShapeField,
                                              HanaDataset sourceDataset, SourceJoin<HanaQuery> sj, CancellationService cancellationService) {
        // Join fields are named by the parameters and resolved here against the source dataset;
        // the entity type reported for them decides where AppendGeometryUtils places the new
        // shape.
        List<HanaField> sourceKeyFields = getSourceKeyFields();
        List<HanaField> sourceJoinFields = params.getJoinFields().stream().map(sourceDataset::getField).collect(toList());
        EntityType<HanaField> et = sourceDataset.getEntityTypeForFields(sourceJoinFields);
        return AppendGeometryUtils.createResultDataset(sqlRunner, sourceDataset,
                                                       et,
                                                       sourceJoinFields,
                                                       newKeyField, sourceKeyFields, spec, sj, newShapeField, params.isNormalize(), cancellationService);
    }

    @Override
    protected HanaQuery getQueryWithMatchingExistingPoints(HanaDataset sourceDataset, HanaDataset geometryDataset, ResultReceiver resultReceiver, CancellationService cancellationService) {
        // copy values from appended geometry to a table
        CatalogTable tableForShapes = HanaUtils.generateRandomTable(sqlRunner, "append_shape_");
        // The append rows are copied into a fresh table so that their key column can be rewritten
        // in place by an UPDATE.
        String tableForShapesSql = StringTemplate.format("INSERT INTO ${shapeTable} ("
                                                                 + "SELECT * FROM (${appendQuery}))")
                                                 .put("shapeTable", ENQUOTER.enquote(tableForShapes))
                                                 .put("appendQuery", geometryDataset.getQuery().getTableSource())
                                                 .build();
        // The table takes the append dataset's own fields, so SELECT * from the append query fills
        // it column for column; it must exist before the INSERT on the next line.
        HanaColumnTableService.createTable(tableForShapes, geometryDataset.getFields(), sqlRunner, cancellationService);
        sqlRunner.execute(HanaQuery.newInstance(tableForShapesSql, geometryDataset.getQuery()), cancellationService);

        HanaField appendKeyField = getAppendKeyField();
        // Its spatial reference limits the match to source points in the same reference, and its
        // internal name addresses the shape column inside the copied table.
        HanaField geometryField = geometryDataset.getField(params.getGeometryField());

        // reuse keys of existing source points with the same coordinates
        updateKeyFieldInShapeTableToMatchExistingPoints(sourceDataset,
                                                        geometryField.getExtent().getSpatialReference(),
                                                        geometryField.getInternalName(),
                                                        appendKeyField,
                                                        tableForShapes,
                                                        sqlRunner,
                                                        cancellationService);

        // The returned query reads the rewritten copy rather than the append query, so later steps
        // see the reused keys; it is built with the append query as its context.
        String sql = StringTemplate.format("SELECT * FROM ${shapeTable}")
                                   .put("shapeTable", ENQUOTER.enquote(tableForShapes))
                                   .build();
        return HanaQuery.newInstance(sql, geometryDataset.getQuery());
    }

    @Override
    protected HanaField cloneFieldWithName(HanaDataset ds, HanaField field, String newFieldName) {
        // The display name is made unique among the dataset's current field names. The internal
        // name is generated from that unique name by a service seeded with the same fields, and
        // every other property is copied from the given field by the builder.
        final HanaInternalFieldNameService fieldNameService = new HanaInternalFieldNameService(ds.getFields());
        String validNewFieldName = HanaUtils.getValidFieldName(newFieldName, ds.getFields().stream().map(Field::getName).collect(toSet()));
        return new HanaField.Builder(field).withName(validNewFieldName).withInternalName(fieldNameService.generateInternalName(validNewFieldName)).build();
    }

    @Override
    protected String getValidFieldName(String fieldName, Set<String> otherNames) {
        // Uses the same HANA naming rule that cloneFieldWithName applies, so both produce names in
        // one style.
        return HanaUtils.getValidFieldName(fieldName, otherNames);
    }

    @Override
    protected HanaSourceTable buildSourceTable(CatalogTable tableName, List<String> columns) {
        return new HanaSourceTable(tableName, columns);
    }

    @Override
    protected HanaSourceJoin buildSourceJoin(HanaQuery spec, SourceDatabase<HanaQuery> left, SourceDatabase<HanaQuery> right, JoinParameters.JoinType type, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
        return new HanaSourceJoin(spec, left, right, type, joinConditions, renamedColumns);
    }

    @Override
    protected HanaSourceSql buildSourceSql(Source source, List<String> columns, HanaQuery spec) {
        return new HanaSourceSql(spec, columns, source);
    }

    @Override
    protected CatalogTable generateCatalogTable(String name) {
        // Creates the catalog name through the shared runner, the same way the scratch shape table
        // is named.
        return HanaUtils.generateRandomTable(sqlRunner, name);
    }
}
