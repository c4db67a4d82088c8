/*
 * Copies a SQL Server dataset into a new, randomly named table and describes that table as a
 * static dataset. The overrides are the SQL Server hooks of SnapshotToolBase. getDataset brings
 * the input into SQL Server. createSnapshot copies the needed columns with SELECT TOP ... INTO,
 * capped by the MAX_DISPLAY_FEATURES setting and optionally narrowed by constructFilter's spatial
 * predicate, then adds a clustered primary key and indexes. createSnapshotDistinctTable makes the
 * same kind of copy for distinct value combinations. Result fields and sources point at the new
 * table through internal column names and the runner's schema, which is read once in the
 * constructor.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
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
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SnapshotToolBase;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class SnapshotToolSqlServer extends
        SnapshotToolBase<SqlServerField, SqlServerDataset, QuerySpecification> {

    private static final Logger LOG = LoggerFactory
            .getLogger(SnapshotToolSqlServer.class);
    public static final String FIELDS = "fields";
    private static final String TARGET_TABLE = "targetTable";
    private final Dataset<? extends Field> inDataset;
    private final DatasetImporterSqlServer datasetImporter;
    /**
     * Read from the runner once; createResultField uses it to build catalog ids for columns of the
     * new table.
     */
    private final String schema;

    public SnapshotToolSqlServer(SnapshotParameters params,
            Dataset<? extends Field> dataset, SQLServerSQLRunner runner,
            DatasetImporterSqlServer datasetImporter) {
        super(params, runner, IdentifierEnquoterMSSQL.ENQUOTER);
        this.inDataset = dataset;
        this.datasetImporter = datasetImporter;
        this.schema = runner.getSchema();
    }

    /**
     * Imports only the columns the queries ask for: the out fields of all queries, in first-seen
     * order with duplicates removed, so [a, b] and [b, c] give [a, b, c]. The limit passed along
     * is built from MAX_DISPLAY_FEATURES, the same setting the SELECT TOP statements below use.
     */
    @Override
    protected SqlServerDataset getDataset(ResultReceiver resultReceiver,
            ToolServices toolServices, CancellationService cancellationService) {
        List<String> requiredFields = params.getQueries().stream()
                .map(SnapshotParameters.Query::getOutFields)
                .flatMap(Collection::stream).distinct()
                .collect(Collectors.toList());

        return datasetImporter.importIfNotOwned(inDataset, requiredFields,
                null, resultReceiver, toolServices.getQueryServiceProvider(),
                new QueryService.Limit(SettingsProvider.get(
                        SettingsProvider.Setting.MAX_DISPLAY_FEATURES)
                        .intValue(), null), cancellationService);
    }

    /**
     * Generated SQL names columns by internal name, which is also the name SELECT INTO gives each
     * column of the new table.
     */
    @Override
    protected String getColName(SqlServerField field) {
        return field.getInternalName();
    }

    /**
     * The table gets a random name with the prefix snap_; runner is cast back to
     * SQLServerSQLRunner, the type the constructor received.
     */
    @Override
    protected CatalogTable generateTable() {
        return SqlServer.generateRandomTable((SQLServerSQLRunner) runner,
                "snap_");
    }

    /**
     * Copies the source field and points its catalog id at the same internal column name in the
     * new table under the runner's schema, since SELECT INTO keeps the selected names.
     */
    @Override
    protected SqlServerField createResultField(CatalogTable targetTable,
            SqlServerField f, List<String> childFields, String displayField) {
        return new SqlServerField.Builder(f).withCatalogId(
                CatalogId.createColumn(schema, targetTable.getName(),
                        f.getInternalName())).withChildFields(childFields)
                .withDisplayField(displayField).build();
    }

    /**
     * Keeps the dataset's DECLARE statements and WITH clauses, so sql can still use the variables
     * and common table expressions of the original query.
     */
    @Override
    protected QuerySpecification createQuerySpec(SqlServerDataset dataset,
            String sql) {
        return new QuerySpecification(sql, dataset.getQuerySpec()
                .getDeclares(), dataset.getQuerySpec().getWiths());
    }

    /**
     * The table source lists its columns by internal name, in the order of fields.
     */
    @Override
    protected SourceTable<QuerySpecification> createSourceTable(
            CatalogTable table, List<SqlServerField> fields) {
        return new SqlServerSourceTable(table, fields.stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList()));
    }

    @Override
    protected SourceSql<QuerySpecification> createSourceSql(Source source,
            List<String> columns, QuerySpecification query) {
        return new SqlServerSourceSql(query, columns, source);
    }

    /**
     * Name and connector id come from the input dataset; state is STATIC and the creation time is
     * now, because the result is a fixed copy.
     */
    @Override
    protected SqlServerDataset createResultDataset(SqlServerDataset dataset,
            List<EntityType<SqlServerField>> entityTypes,
            List<Relationship<EntityType<SqlServerField>>>
                    snapshotRelationships,
            SourceDatabase<QuerySpecification> source) {
        return new SqlServerDataset.Builder()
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
    protected void createSnapshot(ResultReceiver resultReceiver,
            CatalogTable targetTable, SqlServerDataset dataset,
            EntityType<SqlServerField> entityType,
            Collection<SqlServerField> queryFields,
            List<List<SqlServerField>> relatedKeyFields,
            CancellationService cancellationService) {
        // Declares go into a set so the filter's declares can be added to them; constructFilter's
        // list starts with the dataset's own declares, and the set keeps one of each wherever
        // Declare equality matches them.
        Set<QuerySpecification.Declare> declares = ListUtils
                .newSet(dataset.getQuerySpec().getDeclares());

        SnapshotToolBase.SqlPart filterPredicate = constructFilter(dataset);

        String predicateIfPresent = "";
        // When no query has a map geometry, constructFilter returns null and the copy is
        // unfiltered; otherwise its DECLARE statements must travel with the query, because the
        // predicate names their variables.
        if (filterPredicate != null) {
            predicateIfPresent = "WHERE " + filterPredicate.getSql();
            filterPredicate.getParams().forEach(o -> declares.add((QuerySpecification.Declare) o));
        }
        // Selected columns are the query fields plus every related key field, with duplicates
        // removed in first-seen order: query fields [id, shape] with related keys [[id],
        // [parentId]] give id, shape, parentId. createIndexes later indexes those related keys on
        // the new table.
        List<SqlServerField> selectFields = new ArrayList<>(queryFields);
        relatedKeyFields.forEach(selectFields::addAll);
        selectFields = selectFields.stream().distinct()
                .collect(Collectors.toList());
        QuerySpecification sourceQuery = dataset.getQuerySpec(entityType, queryFields);
        // SELECT ... INTO creates targetTable from the result, so the table must not exist yet;
        // TOP caps it at MAX_DISPLAY_FEATURES rows, and the WHERE clause, when present, filters
        // the wrapped source aliased s.
        StringTemplate selectInto = new StringTemplate(
                "SELECT TOP ${maxNumberOfRows} ${fields} "
                        + "INTO ${tableName} FROM (${source}) s ${predicateIfPresent} ")
                .put("tableName",
                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
                .put("fields", toInternalNames(selectFields))
                .put("source", sourceQuery.getTableSource())
                .put("maxNumberOfRows",
                        SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES)
                                .longValue()).put("predicateIfPresent",
                        predicateIfPresent);

        // The statement carries the merged declares and the source's WITH clauses, so its
        // variables and common table expressions resolve.
        QuerySpecification createTableSpec = new QuerySpecification(
                selectInto.build(), declares, sourceQuery.getWiths());
        StringJoiner joiner = new StringJoiner("; ");
        joiner.add(createTableSpec.getTableSource());
        createTableSpec = QuerySpecification.newInstance(joiner.toString(),
                createTableSpec);

        ((SQLServerSQLRunner) runner).execute(createTableSpec,
                cancellationService);
        // The key is added before the indexes, because a SQL Server spatial index needs a
        // clustered primary key on its table.
        List<SqlServerField> keyFields = entityType.getKeyFields(dataset.getFields());
        ceratePrimaryKey(targetTable.getName(), keyFields, queryFields,
                cancellationService);
        createIndexes(targetTable.getName(), keyFields, queryFields,
                relatedKeyFields, cancellationService);
    }

    // Only for tables with a geometry field: key columns are made NOT NULL, then a clustered primary key is added
    private void ceratePrimaryKey(String targetTable,
            Collection<SqlServerField> keyFields,
            Collection<SqlServerField> requiredFields,
            CancellationService cancellationService) {

        // A clustered primary key is what a SQL Server spatial index requires, so only snapshots
        // holding a geometry field get one; SQL Server also refuses nullable primary key columns,
        // so each key column is first altered to NOT NULL with its type taken from DbType.
        if (requiredFields.stream()
                .anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            String alterNotNullSql = keyFields.stream().map(f -> String
                    .format(" ALTER TABLE %s ALTER COLUMN %s %s NOT NULL;",
                            IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable),
                            IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()),
                            DbType.fromFieldType(f.getType(), false).toString()))
                    .collect(Collectors.joining(" "));

            // The constraint name is a random identifier built from PK_ plus the table name; all
            // key columns, enquoted and comma separated, form one composite key.
            String primaryKeySql = new StringTemplate(" ALTER TABLE "
                    + "${targetTable} ADD CONSTRAINT ${primaryKey} "
                    + " PRIMARY KEY CLUSTERED ( ${keys} );")
                    .put("targetTable",
                            IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
                    .put("primaryKey",
                            SqlServer.generateRandomIdentifier("PK_" + targetTable))
                    .put("keys", keyFields.stream()
                            .map(SqlServerField::getInternalName)
                            .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
                            .collect(Collectors.joining(",")))
                    .build();

            // Both statements run in order; a failure in either is logged at trace level and
            // swallowed, so the snapshot is kept without a key, and createIndexes likewise
            // tolerates a spatial index that then cannot be built.
            try {
                runner.execute(alterNotNullSql, cancellationService);
                runner.execute(primaryKeySql, cancellationService);
            } catch (Exception e) {
                LOG.trace("Could not PRIMARY KEY CLUSTERED for snapshot {}",
                        primaryKeySql, e.getMessage());
            }
        }
    }

    @Override
    protected void createSnapshotDistinctTable(CatalogTable targetTable,
            SqlServerDataset dataset, List<String> fieldNames,
            CancellationService cancellationService) {
        // Each named field is resolved on the dataset, and one entity type covering them all
        // supplies the source query.
        List<SqlServerField> fields = fieldNames.stream()
                .map(dataset::getField).collect(Collectors.toList());
        QuerySpecification sourceQuery = dataset.getQuerySpec(dataset.getEntityTypeForFields(fields),
                fields);
        // Grouping by every selected column leaves one row per distinct combination of values, so
        // the table holds distinct tuples, at most MAX_DISPLAY_FEATURES of them.
        String groupByIfReturnDistinct = StringTemplate
                .format("GROUP BY ${fields} ")
                .put("fields", toInternalNames(fields)).build();
        String sql = new StringTemplate(
                "SELECT TOP ${maxNumberOfRows} ${fields} "
                        + "INTO ${targetTable} FROM (${source}) s ${groupByIfReturnDistinct}")
                .put("targetTable",
                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
                .put("fields", toInternalNames(fields))
                .put("source", sourceQuery.getTableSource())
                .put("maxNumberOfRows",
                        SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES)
                                .longValue())
                .put("groupByIfReturnDistinct", groupByIfReturnDistinct)
                .toString();
        ((SQLServerSQLRunner) runner).execute(
                new QuerySpecification(sql, dataset.getQuerySpec()
                        .getDeclares(), sourceQuery.getWiths()),
                cancellationService);
    }

    /**
     * Builds the select list: each internal name enquoted, joined by a comma and a space, in the
     * collection's order.
     */
    private static String toInternalNames(Collection<SqlServerField> fields) {
        return fields.stream().map(SqlServerField::getInternalName)
                .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
                .collect(Collectors.joining(", "));
    }

    /**
     * Adds one single-column index per related key field. Then, among the required fields, it adds
     * a spatial index on each geometry column and a plain index on each field that is also a
     * source key. Each failure is logged and skipped, so a missing index never fails the snapshot,
     * and a geometry key field can get both kinds.
     */
    private void createIndexes(String tableName,
            Collection<SqlServerField> sourceKeyFields , Collection<SqlServerField> requiredFields,
            List<List<SqlServerField>> relatedKeyFields, // must be
                                                         // non-null
            CancellationService cancellationService) {

        // One template serves all plain indexes; column and a fresh random idx_ name are set on it
        // before each render.
        StringTemplate createFieldIndex = new StringTemplate(
                "CREATE INDEX ${name} ON ${targetTable} (${column})").put(
                "targetTable",
                IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableName));
        for (List<SqlServerField> related : relatedKeyFields) {
            for (SqlServerField field : related) {
                String indexSql = createFieldIndex.put("column",
                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
                        .put("name",
                                SqlServer.generateRandomIdentifier("idx_"))
                        .toString();
                executeIndex(indexSql, cancellationService);
            }
        }
        for (SqlServerField field : requiredFields) {
            String indexSql = null;
            if (field.getType() == FieldType.GEOMETRY) {
                try {
                    // The spatial index bounds come from the field's extent, as an envelope.
                    SqlServerIndexService.createSpatialIndex(tableName, field.getInternalName(), field.getExtent().toEnvelope(), false, runner, cancellationService);
                } catch (Exception e) {
                    LOG.trace("Could not create spatial indexes for snapshot {}",
                            tableName, e.getMessage());
                }
            }
            // Only key fields that are also being copied get a plain index here; key fields
            // outside requiredFields are skipped.
            if (sourceKeyFields.contains(field)) {
                indexSql = createFieldIndex.put("column",
                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()))
                        .put("name", SqlServer.generateRandomIdentifier("idx_"))
                        .toString();
                executeIndex(indexSql, cancellationService);
            }
        }
    }

    /**
     * Null SQL is ignored; an execution error is logged at trace level and not rethrown.
     */
    private void executeIndex(String indexSql,
            CancellationService cancellationService) {
        if (indexSql != null) {
            try {
                runner.execute(indexSql, cancellationService);
            } catch (Exception e) {
                LOG.trace("Could not create index for snapshot {}", indexSql, e.getMessage());
            }
        }
    }

    /**
     * Builds one STIntersects test per query that has a map geometry and joins them with OR, so a
     * row passes when its geometry intersects any of them. Each test reads a geometry variable
     * whose DECLARE is added to the returned params after the dataset's own declares; with no map
     * geometry at all, the result is null.
     */
    @Override
    protected SnapshotToolBase.SqlPart constructFilter(SqlServerDataset dataset) {
        StringJoiner joiner = new StringJoiner(" OR ");
        StringTemplate filterTemplate = new StringTemplate(
                "${shapeField}.STIntersects(${var}) = 1");
        List<QuerySpecification.Declare> declares = Lists
                .newArrayList(dataset.getQuerySpec().getDeclares());
        for (SnapshotParameters.Query query : params.getQueries()) {
            if (query.getMapGeometry() != null) {
                // The query's out fields must contain exactly one geometry field, collected with
                // StreamUtils.exactlyOne; that field is the one the predicate tests.
                SqlServerField geometryField = query.getOutFields().stream()
                        .map(dataset::getField).filter(
                                f -> f.getType() == FieldType.GEOMETRY)
                        .collect(StreamUtils.exactlyOne());
                // the suffix keeps variable names unique when queries run within the same millisecond
                String var = "@snap" + System.currentTimeMillis() + "_" + declares.size();
                // declares grows by one for each geometry, so names differ within one call:
                // starting from two dataset declares, two geometries get the suffixes _2 and _3.
                filterTemplate.put("shapeField",
                        IdentifierEnquoterMSSQL.ENQUOTER.enquote(geometryField.getInternalName())).put("var", var);
                joiner.add(filterTemplate.build());

                // The map geometry is projected into the field's spatial reference, so the
                // comparison happens in the column's coordinates.
                Geometry geometry = GeometryUtils.projectAndNormalizeGeometry(query.getMapGeometry(),
                        geometryField.getExtent().getSpatialReference()
                                .toCoreSpatialReference()).getGeometry();
                // The geometry is bound as WKB to the ? parameter and rebuilt with the column's
                // database SRID; STIntersects returns NULL when SRIDs differ, so the SRID must
                // match the column's.
                StringTemplate declareTemplate = new StringTemplate(
                        "DECLARE ${var} geometry = geometry::STGeomFromWKB(?, ${srid})")
                        .put("var", var).put("srid", geometryField
                                .getExtent().getSpatialReference().getDatabaseSRID());
                declares.add(new QuerySpecification.Declare(declareTemplate.build(), GeometryWkbUtils.toWkbGeometry(geometry)));
            }
        }

        // A non-empty joiner means at least one predicate was added; the params then hold every
        // declare, with the dataset's own first.
        return joiner.length() > 0 ?
                new SnapshotToolBase.SqlPart(joiner.toString(),
                declares.stream().map(d -> d).collect(Collectors.toList())) :
                null;
    }

}
