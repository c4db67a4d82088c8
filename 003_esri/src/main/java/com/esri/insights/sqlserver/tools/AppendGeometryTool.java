/*
 * Supplies the SQL Server statements for appending geometry from one dataset to another by
 * matching join fields. createBridgeTable writes a temporary table that maps each source key to
 * one append key. generateResultSql then left-joins the source rows through that table to the
 * append rows to pull in the geometry, and createResultDataset wraps that query as a new dataset.
 * getQueryWithMatchingExistingPoints copies the append rows into their own indexed table and has
 * AppendGeometryUtils update their key column there. All SQL goes through the one runner given to
 * the constructor, and the remaining methods build SQL Server field, table and source objects for
 * the base class.
 */
package com.esri.insights.sqlserver.tools;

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
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.tools.AppendGeometryToolBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;
import static com.esri.insights.sqlserver.SqlServer.generateRandomIdentifier;
import static com.esri.insights.sqlserver.SqlServer.generateRandomTable;

/**
 * The type arguments bind the base algorithm to the SQL Server field, dataset, spatial reference,
 * runner and query specification types.
 */
public final class AppendGeometryTool extends AppendGeometryToolBase<SqlServerField, SqlServerDataset, SpatialReferenceSqlServer, SQLServerSQLRunner, QuerySpecification> {

    /**
     * Runs every statement this tool issues and is also passed in whenever a randomly named table
     * is generated; it is set once in the constructor.
     */
    private final SQLServerSQLRunner sqlRunner;
    public AppendGeometryTool(Dataset<? extends Field> dataset, Dataset<? extends Field> appendDataset, AppendGeometryParameters parameters, SQLServerSQLRunner sqlRunner, DatasetImporterSqlServer datasetImporter) {
        super(dataset, appendDataset, parameters, datasetImporter);
        this.sqlRunner = sqlRunner;
    }

    @Override
    protected QuerySpecification getDatasetQuery(SqlServerDataset dataset) {
        return dataset.getQuerySpec();
    }

    @Override
    public QuerySpecification getDatasetQueryForFields(SqlServerDataset dataset, List<SqlServerField> fields) {
        // The entity type covering these fields is resolved first and passed along with them, so
        // the query is shaped for just this field set.
        EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(fields);
        return dataset.getQuerySpec(entityType, fields);
    }

    @Override
    protected void createBridgeTable(CatalogTable bridgeTable, SqlServerField newKeyField, QuerySpecification sourceQuery, QuerySpecification appendQuery, ResultReceiver resultReceiver, CancellationService cancellationService) {
        // This append key field supplies the column behind the appendGeometry placeholder below,
        // so both the ROW_NUMBER ordering and the new key column use the append key, not a
        // geometry column.
        SqlServerField appendKeyField = getAppendKeyField();
        // Source keys are joined by commas for both the select list and PARTITION BY, so keys a
        // and b give s.a,s.b with enquoted names, and each distinct pair keeps one row. Each join
        // field becomes an equality that also treats two NULLs as equal, and these groups are
        // joined by AND.
        List<SqlServerField> sourceKeyFields = getSourceKeyFields();
        // Matching rows are stored in a bridge table that maps each source key to the append key.
        // A source row with several matching append rows keeps only the row with the lowest append
        // key. Source rows with no match are left out, and generateResultSql brings them back.
        String sql = StringTemplate.format("SELECT * INTO ${bridgeTable} FROM (" +
                "   SELECT ${sourceKeys},t.${appendGeometry} as ${newKey}," +
                "   ROW_NUMBER() OVER (PARTITION BY ${sourceKeys} ORDER BY t.${appendGeometry}) AS [bridge_rn]" +
                "   FROM (${sourceQuery}) s    JOIN (${appendQuery}) t" +
                " ON ${joinFields}) bt WHERE [bridge_rn] = 1;" +
                "CREATE INDEX ${idxName} ON ${bridgeTable} (${newKey}); "
        )
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("appendQuery", appendQuery.getTableSource())
                .put("bridgeTable", ENQUOTER.enquote(bridgeTable))
                .put("sourceKeys", sourceKeyFields.stream().map(f -> "s." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("appendGeometry", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                .put("joinFields", params.getJoinFields().stream()
                        .map(f -> String.format("(s.%1$s=t.%2$s OR (s.%1$s IS NULL AND t.%2$s IS NULL))"
                                , ENQUOTER.enquote(sourceDataset.getField(f).getInternalName())
                                , ENQUOTER.enquote(geometryDataset.getField(f).getInternalName()))
                        )
                        .collect(Collectors.joining(" AND ")))
                .put("idxName", generateRandomIdentifier("idx_"))
                .build();
        // The statement embeds both table sources, so it runs under a specification combined from
        // both inputs.
        QuerySpecification combined = QuerySpecification.combine(sourceQuery, appendQuery);
        // SELECT INTO creates the bridge table, so no table with that name may exist yet. The
        // index on the new key serves the join on that column in generateResultSql.
        sqlRunner.execute(QuerySpecification.newInstance(sql, combined), cancellationService);
    }

    @Override
    protected QuerySpecification generateResultSql(CatalogTable bridgeTable, SqlServerField newKeyField, SqlServerField newShapeField, QuerySpecification sourceQuery, QuerySpecification appendQuery) {
        SqlServerField appendKeyField = getAppendKeyField();
        // Unlike createBridgeTable, this reads the actual geometry field from the geometry
        // dataset, as named by the geometry parameter.
        SqlServerField appendGeometryField = geometryDataset.getField(params.getGeometryField());
        List<SqlServerField> sourceKeyFields = getSourceKeyFields();
        QuerySpecification combined = QuerySpecification.combine(sourceQuery, appendQuery);
        // Both joins are LEFT, so every source row is kept, and rows without a match get NULL in
        // the new key and new shape columns. Source keys are compared with a plain = and joined by
        // AND, so keys a and b give s.a = bridge.a AND s.b = bridge.b. A source row with a NULL
        // key therefore finds no bridge row.
        return QuerySpecification.newInstance(StringTemplate.format("SELECT s.*,${newKey},t.${appendGeometry} as ${newShape} " +
                        " FROM (${sourceQuery}) s " +
                                "LEFT JOIN ${bridgeTable} ON ${sourceKeys}" +
                                " LEFT JOIN (${appendQuery}) t" +
                                "   ON t.${appendKey}=${newKey}")
                        .put("bridgeTable", ENQUOTER.enquote(bridgeTable))
                        .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                        .put("newShape", ENQUOTER.enquote(newShapeField.getInternalName()))
                        .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                        .put("appendGeometry", ENQUOTER.enquote(appendGeometryField.getInternalName()))
                        .put("sourceQuery", sourceQuery.getTableSource())
                        .put("appendQuery", appendQuery.getTableSource())
                        .put("sourceKeys", sourceKeyFields.stream().map(f -> (ENQUOTER.enquote(f.getInternalName()))).map(f -> "s." + f + " = " + ENQUOTER.enquote(bridgeTable) + "." + f).collect(Collectors.joining(" AND ")))
                        .build(),  combined);

    }

    @Override
    protected SqlServerDataset createResultDataset(QuerySpecification resultSql, SqlServerField newKeyField, SqlServerField newShapeField, SqlServerDataset sourceDataset, SourceJoin<QuerySpecification> source, CancellationService cancellationService) {
        List<SqlServerField> sourceKeyFields = getSourceKeyFields();
        // Join field names are resolved against the source dataset. Their entity type, together
        // with the source keys and the new key and shape fields, goes to AppendGeometryUtils,
        // which builds the dataset.
        List<SqlServerField> sourceJoinFields = params.getJoinFields().stream().map(sourceDataset::getField).collect(Collectors.toList());
        EntityType<SqlServerField> sourceEntityType = sourceDataset.getEntityTypeForFields(sourceJoinFields);
        // A fresh empty list fills the list argument, and the normalize flag is taken directly
        // from the parameters.
        return AppendGeometryUtils.createResultDataset(sqlRunner, sourceDataset, sourceEntityType, sourceJoinFields, newKeyField, sourceKeyFields, resultSql, source, newShapeField, new ArrayList<>(), params.isNormalize(), cancellationService);
    }

    @Override
    protected QuerySpecification getQueryWithMatchingExistingPoints(SqlServerDataset sourceDataset, SqlServerDataset appendDataset, ResultReceiver resultReceiver, CancellationService cancellationService) {
        SqlServerField appendKeyField = getAppendKeyField();
        // The append rows are copied into a randomly named table with the append_shape_ prefix, so
        // the update step rewrites keys in that copy rather than in the append dataset's own
        // source.
        CatalogTable shapeTable = generateRandomTable(sqlRunner, "append_shape_");
        String sql = StringTemplate.format("SELECT * INTO ${shapeTable} FROM (${appendQuery}) st;" +
                "CREATE INDEX ${idxName} ON ${shapeTable} (${appendKey}); "
        )
                .put("shapeTable", ENQUOTER.enquote(shapeTable))
                .put("appendQuery", appendDataset.getQuerySpec().getTableSource())
                .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .put("idxName", generateRandomIdentifier("idx_"))
                .build();
        // The copy and its index on the append key must exist before the update below runs against
        // shapeTable.
        sqlRunner.execute(QuerySpecification.newInstance(sql, appendDataset.getQuerySpec()), cancellationService);
        SqlServerField appendGeometry = appendDataset.getField(params.getGeometryField());
        // The spatial reference comes from the append geometry field's extent, and the geometry
        // column is passed by its internal name.
        AppendGeometryUtils.updateKeyFieldInShapeTableToMatchExistingPoints(sourceDataset, appendGeometry.getExtent().getSpatialReference(), appendGeometry.getInternalName(), appendKeyField, shapeTable, sqlRunner, cancellationService);
        String finalSql = StringTemplate.format("SELECT * FROM ${shapeTable}").put("shapeTable", ENQUOTER.enquote(shapeTable)).build();
        // The returned query reads the copied table rather than the append dataset's source, so
        // later steps see the updated keys, while the append dataset's specification is still
        // passed in.
        return QuerySpecification.newInstance(finalSql, appendDataset.getQuerySpec());
    }

    @Override
    protected SqlServerField cloneFieldWithName(SqlServerDataset dataset, SqlServerField field, String name) {
        SqlServerInternalFieldNameService fieldNameService = new SqlServerInternalFieldNameService(dataset.getFields());
        // The display name is made unique against the dataset's current field names. The internal
        // name is then generated from it by a service built over the existing fields. The builder
        // starts from the given field, and only these two names are replaced.
        String newFieldName = getValidFieldName(name, dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
        return new SqlServerField.Builder(field).withName(newFieldName).withInternalName(fieldNameService.generateInternalName(newFieldName)).build();
    }

    @Override
    protected String getValidFieldName(String fieldName, Set<String> otherNames) {
        return SqlServer.getValidFieldName(fieldName, otherNames);
    }

    @Override
    protected SqlServerSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
        return new SqlServerSourceTable(table, columns);
    }

    @Override
    protected SqlServerSourceJoin buildSourceJoin(QuerySpecification querySpec, SourceDatabase<QuerySpecification> leftSource, SourceDatabase<QuerySpecification> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {
    return     new SqlServerSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

    @Override
    protected SourceDatabase<QuerySpecification> buildSourceSql(Source source, List<String> columns, QuerySpecification querySpec) {
        // The arguments are passed in the order the SqlServerSourceSql constructor takes them:
        // specification first, then columns, then source.
        return new SqlServerSourceSql(querySpec, columns, source);
    }

    @Override
    protected CatalogTable generateCatalogTable(String prefix) {
        // Uses the same random-table helper as getQueryWithMatchingExistingPoints, with a prefix
        // chosen by the caller.
        return SqlServer.generateRandomTable(sqlRunner, prefix);
    }
}
