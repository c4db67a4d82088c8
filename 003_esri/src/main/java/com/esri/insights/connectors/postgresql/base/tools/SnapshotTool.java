/*
 * Snapshots a PostgreSQL dataset into new tables for SnapshotToolBase, which owns params and
 * runner. getDataset imports the input with only the fields the snapshot queries ask for, capped
 * at MAX_DISPLAY_FEATURES rows. createSnapshot builds one multi-statement script and sends it to
 * the runner in a single call. The script holds a CREATE TABLE AS over the entity's source query,
 * filtered by constructFilter, then a unique index on the key fields, a GIST index per geometry
 * column, an index per related key group, and ANALYZE. createSnapshotDistinctTable does the same
 * for distinct values of given fields. The remaining overrides build the fields, sources and
 * result dataset that point at the new tables.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SnapshotToolBase;
import com.esri.insights.jdbc.SourceDatabase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * PostgreSQL snapshot tool implementation.
 */
public class SnapshotTool extends SnapshotToolBase<PostgresField, PostgresDataset, PostgresQuerySpec> {
    private final Dataset<? extends Field> inDataset;
    private final DatasetImporterPostgres datasetImporter;

    /**
     * The base receives the PostgreSQL enquoter, the same one used directly in the SQL built
     * below.
     */
    public SnapshotTool(SnapshotParameters params, Dataset<? extends Field> dataset, PostgreSQLRunner runner, DatasetImporterPostgres datasetImporter) {
        super(params, runner, IdentifierEnquoterPostgres.ENQUOTER);
        this.inDataset = dataset;
        this.datasetImporter = datasetImporter;
    }

    @Override
    protected PostgresDataset getDataset(final ResultReceiver resultReceiver,
                                         final ToolServices toolServices,
                                         final CancellationService cancellationService) {
        // Collects the out fields of all queries, dropping duplicates while keeping first-seen
        // order. For example, queries with [a, b] and [b, c] give [a, b, c].
        List<String> requiredFields = params.getQueries()
                .stream()
                .map(SnapshotParameters.Query::getOutFields)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // The row limit is MAX_DISPLAY_FEATURES read as an int, matching the LIMIT used when the
        // snapshot tables are filled.
        return datasetImporter.importIfNotOwned(
                inDataset,
                requiredFields,
                null,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                new QueryService.Limit(SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).intValue(), null),
                cancellationService);
    }

    @Override
    protected String getColName(final PostgresField field) {
        return field.getInternalName();
    }

    @Override
    protected CatalogTable generateTable() {
        return PGUtils.generateRandomTable(runner, "snapshot_");
    }

    @Override
    protected PostgresField createResultField(final CatalogTable targetTable, final PostgresField f, final List<String> childFields, final String displayField) {
        // Copies f but points it at the snapshot table and clears its expression, since CREATE
        // TABLE AS stores each selected value as a plain column there. Child and display fields
        // are replaced with the given ones.
        return new PostgresField.Builder(f)
                .withTable(targetTable.getName())
                .withExpression(null)
                .withChildFields(childFields)
                .withDisplayField(displayField)
                .build();
    }

    @Override
    protected PostgresQuerySpec createQuerySpec(final PostgresDataset dataset, final String sql) {
        return new PostgresQuerySpec(sql);
    }

    @Override
    protected PostgresSourceTable createSourceTable(final CatalogTable table, final List<PostgresField> fields) {
        return new PostgresSourceTable(
                                table,
                                fields.stream()
                                              .map(PostgresField::getInternalName)
                                              .collect(Collectors.toList()));
    }

    @Override
    protected PostgresSourceSql createSourceSql(final Source source, final List<String> columns, final PostgresQuerySpec query) {
        return new PostgresSourceSql(query, columns, source);
    }

    @Override
    protected PostgresDataset createResultDataset(final PostgresDataset dataset, final List<EntityType<PostgresField>> entityTypes, final List<Relationship<EntityType<PostgresField>>> snapshotRelationships, final SourceDatabase<PostgresQuerySpec> source) {
        // The result keeps the source dataset's name and connector id but is STATIC and stamped
        // with the current time.
        return new PostgresDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withRelationships(snapshotRelationships)
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    @Override
    protected void createSnapshot(final ResultReceiver resultReceiver,
                                           final CatalogTable targetTable,
                                           final PostgresDataset dataset,
                                           final EntityType<PostgresField> entityType,
                                           final Collection<PostgresField> queryFields,
                                           final List<List<PostgresField>> relatedKeyFields,
                                           final CancellationService cancellationService) {
        // The key fields define the unique index. The LinkedHashSet drops repeated query fields
        // while keeping their order for the source query.
        final List<PostgresField> keyFields = entityType.getKeyFields(dataset.getFields());
        final Set<PostgresField> fieldsToIncludeInQuery = new LinkedHashSet<>(queryFields);

        final String sourceQuery = dataset.getQuery(entityType, fieldsToIncludeInQuery);
        // Null when no query carries a map geometry, which leaves out both the WHERE clause and
        // the bound parameters.
        final SqlPart filterPredicate = constructFilter(dataset);

        // The filter sits outside the subquery alias t, so it refers to columns by their internal
        // names. LIMIT caps rows at MAX_DISPLAY_FEATURES. For key id with a filter, this gives
        // "CREATE TABLE x AS SELECT * FROM (q) t WHERE … LIMIT n;CREATE UNIQUE INDEX ON x
        // ("id");". PostgreSQL rejects the unique index if the copied rows repeat a key.
        String sql =
                StringTemplate.format("CREATE TABLE ${targetTable} AS SELECT * FROM (${sourceQuery}) t${optFilter} LIMIT ${limit};" +
                               "CREATE UNIQUE INDEX ON ${targetTable} (${keyFields});")
                        .put("targetTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
                        .put("sourceQuery", sourceQuery)
                        .put("keyFields", keyFields.stream()
                                .map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("optFilter", filterPredicate != null ? " WHERE " + filterPredicate.getSql() : "")
                        .put("limit", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
                        .build();

        // add spatial indexes
        sql += queryFields
                .stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .map(field -> String.format("CREATE INDEX ON %s USING GIST(%s);",
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable),
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName())))
                .collect(Collectors.joining(""));

        // add key indexes
        sql += relatedKeyFields.stream().map(k -> StringTemplate.format("CREATE INDEX ON ${targetTable} (${keys});")
                .put("targetTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
                .put("keys", k.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .build()).collect(Collectors.joining(""));

        // add statistics
        sql += String.format("ANALYZE %s;", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable));

        // The filter carries one placeholder per map geometry, so its WKB parameters must be bound
        // with the script. Without a filter the script has no placeholders and runs
        // unparameterised.
        if (filterPredicate != null) {
            runner.execute(sql, filterPredicate.params, cancellationService);
        } else {
            runner.execute(sql, cancellationService);
        }
    }

    @Override
    protected void createSnapshotDistinctTable(final CatalogTable targetTable,
                                               final PostgresDataset dataset,
                                               final List<String> fieldNames,
                                               final CancellationService cancellationService) {
        // Unlike createSnapshot, this reads from the dataset's table source rather than an
        // entity-type query, with no filter. It indexes each selected field separately before
        // ANALYZE refreshes planner statistics.
        final List<PostgresField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toList());
        String sql =
                StringTemplate.format("CREATE TABLE ${targetTable} AS SELECT DISTINCT ${requiredFields} FROM (${sourceQuery}) t LIMIT ${limit};")
                        .put("targetTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
                        .put("sourceQuery", dataset.getQuerySpec().getTableSource())
                        .put("requiredFields", fields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))
                                .collect(Collectors.joining(",")))
                        .put("limit", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
                        .build();

        // create indexes
        sql += fields
                .stream()
                .map(f -> String.format("CREATE INDEX ON %s (%s);", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable), IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName()))).collect(Collectors.joining(""));

        sql += String.format("ANALYZE %s;", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable));

        // The whole script, CREATE, the indexes and ANALYZE, is sent to the runner in one call.
        runner.execute(sql, cancellationService);
    }

    @Override
    protected SqlPart constructFilter(PostgresDataset dataset) {
        // Each query with a map geometry contributes one ST_Intersects test on the query's single
        // geometry out field. The tests are ORed together, and each adds one WKB parameter in the
        // same order as its placeholder. Two such queries give "A OR B" with two parameters in
        // that order.
        StringJoiner joiner = new StringJoiner(" OR ");
        List<Object> parameters = new ArrayList<>();
        for (final SnapshotParameters.Query query : params.getQueries()) {
            if (query.getMapGeometry() != null) {
                final PostgresField geometryField = query.getOutFields()
                        .stream()
                        .map(dataset::getField)
                        .filter(f -> f.getType() == FieldType.GEOMETRY)
                        .collect(StreamUtils.exactlyOne());

                // The OGC function names used for the expressions depend on the geometry field, as
                // chosen by PGUtils.
                OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoField(geometryField);

                // The literal is built from WKB using the SDE SRID of the field's extent, so the
                // query geometry is read in the column's own coordinate system.
                final String geometryLiteralExpression = ogcFunctions.ST_GeometryFromWKB(geometryField.getExtent()
                        .getSpatialReference()
                        .getSdesrid());

                final String filterExpression = ogcFunctions.ST_Intersects(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()), geometryLiteralExpression);
                joiner.add(filterExpression);
                // The map geometry is projected into the field's spatial reference before WKB
                // encoding, matching the SRID given to the literal above.
                Geometry geometry = GeometryUtils.projectAndNormalizeGeometry(query.getMapGeometry(),
                        geometryField.getExtent().getSpatialReference().toCoreSpatialReference()).getGeometry();
                parameters.add(GeometryWkbUtils.toWkbGeometry(geometry));
            }
        }
        // An empty joiner means no query had a map geometry, and null then tells createSnapshot to
        // skip the WHERE clause.
        return joiner.length() > 0 ? new SqlPart(joiner.toString(), parameters): null;
    }
}
