/*
 * Attaches geometry from a second PostgreSQL dataset to each row of a source dataset by matching
 * on the configured join fields, with the base class driving the steps and this class supplying
 * the SQL and Postgres-specific objects. A bridge table pairs each source key with at most one
 * matching append key. The result query left-joins the source through that bridge to the append
 * query to pick up its geometry, so the bridge table must exist before the result query is run.
 * When existing points are to be matched, the append query is first copied into its own table,
 * which a utility call then works on. All SQL goes through the shared sqlRunner, and params,
 * sourceDataset and geometryDataset come from the base class.
 */
package com.esri.insights.connectors.postgresql.base.tools;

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
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.AppendGeometryToolBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;
import static com.esri.insights.connectors.postgresql.base.PGUtils.getOgcFunctions;
import static java.util.Collections.emptyList;

public class AppendGeometryTool extends AppendGeometryToolBase<PostgresField, PostgresDataset, SpatialReferenceSde, PostgreSQLRunner, PostgresQuerySpec> {
    /**
     * Used only to choose the OGC function set passed to the point-matching utility.
     */
    private final SpatialType spatialType;
    /**
     * Runs every CREATE, index and analyze statement this tool issues, always with the caller's
     * cancellation service.
     */
    private final PostgreSQLRunner sqlRunner;

    public AppendGeometryTool(Dataset<? extends Field> dataset,
                              Dataset<? extends Field> appendDataset,
                              AppendGeometryParameters parameters, PostgreSQLRunner sqlRunner,
                              DatasetImporterPostgres datasetImporter, SpatialType spatialType) {
        super(dataset, appendDataset, parameters, datasetImporter);
        this.sqlRunner = sqlRunner;
        this.spatialType = spatialType;
    }

    @Override
    public PostgresQuerySpec getDatasetQuery(PostgresDataset dataset) {
        // Returns the dataset's existing query spec unchanged, with no narrowing to particular
        // fields.
        return dataset.getQuerySpec();
    }

    @Override
    public PostgresQuerySpec getDatasetQueryForFields(PostgresDataset dataset, List<PostgresField> fields) {
        // The entity type is derived from the requested fields, so the query built next selects
        // only those fields and comes back wrapped in a new spec.
        EntityType<PostgresField> entityType = dataset.getEntityTypeForFields(fields);
        return new PostgresQuerySpec(dataset.getQuery(entityType, fields));
    }

    @Override
    protected void createBridgeTable(CatalogTable bridgeTable, PostgresField newKeyField, PostgresQuerySpec sourceQuerySpec, PostgresQuerySpec appendQuerySpec, ResultReceiver resultReceiver, CancellationService cancellationService) {
        // The bridge table holds the source key columns plus the append key renamed to newKey,
        // indexed on each side so both later joins can use an index.
        PostgresField appendKeyField = getAppendKeyField();
        List<PostgresField> sourceKeyFields = getSourceKeyFields();

        // The join fields match when their values are equal or both NULL. A plain equality would
        // drop rows whose join value is NULL on both sides. The inner JOIN leaves out source rows
        // with no match. If one source row matches several append rows, DISTINCT ON keeps only the
        // lowest append key, so no source row repeats in the result.
        String sql = StringTemplate.format("CREATE TABLE ${bridgeTable} AS SELECT DISTINCT ON (${sourceKeys}) ${sourceKeys}, t.${appendKey} as ${newKey} FROM (${sourceQuery}) s " +
                " JOIN (${appendQuery}) t ON ${joinFields} ORDER BY ${sourceKeys}, t.${appendKey};" +
                "CREATE INDEX ON ${bridgeTable} (${sourceIndex});" +
                "CREATE INDEX ON ${bridgeTable} (${newKey});")
                .put("bridgeTable", ENQUOTER.enquote(bridgeTable))
                .put("sourceKeys", sourceKeyFields.stream()
                        .map(f -> "s." + ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                .put("sourceQuery", sourceQuerySpec.getTableSource())
                .put("appendQuery", appendQuerySpec.getTableSource())
                .put("joinFields", params.getJoinFields().stream()
                        .map(f -> String.format("(s.%1$s=t.%2$s OR (s.%1$s IS NULL AND t.%2$s IS NULL))",
                                ENQUOTER.enquote(sourceDataset.getField(f).getInternalName()),
                                ENQUOTER.enquote(geometryDataset.getField(f).getInternalName()))
                        ).collect(Collectors.joining(" AND ")))
                .put("sourceIndex", sourceKeyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .build();

        // The template holds three semicolon-separated statements, sent together in one execute
        // call.
        sqlRunner.execute(sql, cancellationService);
        // Comes after the table and both indexes have been created, since it needs the finished
        // table.
        PGUtils.analyzeTable(bridgeTable.getName(), sqlRunner, cancellationService);
    }

    @Override
    protected PostgresQuerySpec generateResultSql(CatalogTable bridgeTable, PostgresField newKeyField, PostgresField newShapeField, PostgresQuerySpec sourceQuerySpec, PostgresQuerySpec appendQuerySpec) {
        PostgresField appendKeyField = getAppendKeyField();
        // The geometry column is resolved by the parameter's field name on geometryDataset, not on
        // the source.
        PostgresField appendGeometryField = geometryDataset.getField(params.getGeometryField());
        List<PostgresField> sourceKeyFields = getSourceKeyFields();

        // Both joins are LEFT, so every source row is kept; a row with no bridge entry gets NULL
        // for newKey and for the new shape. USING works because the bridge columns were selected
        // from the source keys without aliases and so carry the same internal names.
        return new PostgresQuerySpec(StringTemplate.format("SELECT s.*,${newKey},t.${appendGeometry} as ${newShape} " +
                " FROM (${sourceQuery}) s LEFT JOIN ${bridgeTable} USING (${sourceKeys}) " +
                "LEFT JOIN (${appendQuery}) t " +
                "  ON t.${appendKey}=${newKey}")
                .put("bridgeTable", ENQUOTER.enquote(bridgeTable))
                .put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
                .put("newShape", ENQUOTER.enquote(newShapeField.getInternalName()))
                .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .put("appendGeometry", ENQUOTER.enquote(appendGeometryField.getInternalName()))
                .put("sourceQuery", sourceQuerySpec.getTableSource())
                .put("appendQuery", appendQuerySpec.getTableSource())
                .put("sourceKeys", sourceKeyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .build());
    }

    @Override
    protected PostgresDataset createResultDataset(PostgresQuerySpec resultSqlSpec, PostgresField newKeyField, PostgresField newShapeField, PostgresDataset sourceDataset, SourceJoin<PostgresQuerySpec> source, CancellationService cancellationService) {
        List<PostgresField> sourceKeyFields = getSourceKeyFields();
        // Join fields are resolved against the source dataset, and the source entity type is taken
        // from just those fields.
        List<PostgresField> sourceJoinFields = params.getJoinFields().stream()
                .map(sourceDataset::getField).collect(Collectors.toList());
        EntityType<PostgresField> sourceEntityType = sourceDataset.getEntityTypeForFields(sourceJoinFields);

        // The normalize flag comes straight from the parameters; the empty list and fresh list are
        // passed as given.
        return AppendGeometryUtils.createResultDataset(sqlRunner, sourceDataset, sourceEntityType, sourceJoinFields, emptyList(), newKeyField, sourceKeyFields, newShapeField,
                new ArrayList<>(), params.isNormalize(), source, cancellationService);
    }

    @Override
    protected PostgresQuerySpec getQueryWithMatchingExistingPoints(PostgresDataset sourceDataset,
                                                                   PostgresDataset appendDataset,
                                                                   ResultReceiver resultReceiver,
                                                                   CancellationService cancellationService) {
        PostgresField appendKeyField = getAppendKeyField();

        // The table name is random with the "append_shape_" prefix, so repeated runs do not
        // collide.
        CatalogTable shapeTable = PGUtils.generateRandomTable(sqlRunner, "append_shape_");

        // Copies the whole append query into a real table indexed on the append key, giving the
        // utility call below a concrete table to work on instead of a query.
        String sql = StringTemplate.format("CREATE TABLE ${shapeTable} AS SELECT * FROM (${appendQuery}) s;" +
                "CREATE INDEX ON ${shapeTable} (${appendKey});")
                .put("shapeTable", ENQUOTER.enquote(shapeTable))
                .put("appendQuery", appendDataset.getQuerySpec().getTableSource())
                .put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
                .build();

        sqlRunner.execute(sql, cancellationService);
        PGUtils.analyzeTable(shapeTable.getName(), sqlRunner, cancellationService);

        PostgresField appendGeometry = appendDataset.getField(params.getGeometryField());
        // The spatial reference comes from the append geometry field's extent, and the OGC
        // functions are chosen by spatialType.
        AppendGeometryUtils.updateKeyFieldInShapeTableToMatchExistingPoints(sourceDataset,
                appendGeometry.getExtent().getSpatialReference(),
                appendGeometry.getInternalName(),
                appendKeyField, shapeTable, getOgcFunctions(spatialType), sqlRunner, cancellationService);

        // The returned spec reads the table itself, so whatever the utility call left in it
        // becomes the append data for the later steps.
        return new PostgresQuerySpec(StringTemplate.format("SELECT * FROM ${table}")
                .put("table", ENQUOTER.enquote(shapeTable)).build());
    }

    @Override
    protected PostgresField cloneFieldWithName(PostgresDataset dataset, PostgresField field, String name) {
        // The name service is seeded with the dataset's existing fields so the generated internal
        // name fits among them.
        InternalFieldNameService fieldNameService = new InternalFieldNameService(dataset.getFields());
        // The display name is first made valid against the existing display names, and the
        // internal name is then built from that adjusted name, not from the one requested.
        String newFieldName = PGUtils.getValidFieldName(name,
                dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
        return new PostgresField.Builder(field).withName(newFieldName)
                .withInternalName(fieldNameService.generateInternalName(newFieldName)).build();
    }

    @Override
    protected String getValidFieldName(String fieldName, Set<String> otherNames) {
        // Delegates to the same PGUtils rule that cloneFieldWithName uses, so both paths produce
        // names the same way.
        return PGUtils.getValidFieldName(fieldName, otherNames);
    }

    @Override
    protected PostgresSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
        // Postgres-specific source description for a physical table and its column list.
        return new PostgresSourceTable(table, columns);
    }

    @Override
    protected PostgresSourceJoin buildSourceJoin(PostgresQuerySpec querySpec,
                                                 SourceDatabase<PostgresQuerySpec> leftSource,
                                                 SourceDatabase<PostgresQuerySpec> rightSource,
                                                 JoinParameters.JoinType joinType,
                                                 List<JoinParameters.JoinCondition> joinConditions,
                                                 Map<String, String> renamedColumns) {
        // All join details are handed unchanged to the Postgres join source, including the column
        // renames.
        return new PostgresSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
    }

    @Override
    protected SourceDatabase<PostgresQuerySpec> buildSourceSql(Source source, List<String> columns, PostgresQuerySpec querySpec) {
        // Note the argument order differs from the parameter order: the query spec goes first.
        return new PostgresSourceSql(querySpec, columns, source);
    }

    @Override
    protected CatalogTable generateCatalogTable(String prefix) {
        // Uses the same runner as every other table created here, so the random name is generated
        // by the runner that will use it.
        return PGUtils.generateRandomTable(sqlRunner, prefix);
    }
}
