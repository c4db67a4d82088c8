/*
 * Copies a dataset's rows into new, randomly named tables in the connection's owned schema and
 * describes the result as a STATIC dataset backed by those tables. The base class drives the
 * process: getDataset imports only the fields that the snapshot queries need, createSnapshot
 * creates a table and fills it with a capped SELECT, and createSnapshotDistinctTable fills a table
 * with distinct combinations of values. When any query carries a map geometry, constructFilter ORs
 * together one spatial-intersection predicate per such query and binds each geometry as WKB, in
 * the same order as the predicates. Every row count is capped by the MAX_DISPLAY_FEATURES setting.
 * The schema field is shared between table generation and the catalog ids of the result fields, so
 * the two always point at the same schema.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SnapshotToolBase;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaConnectionDetails;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class SnapshotToolHana extends SnapshotToolBase<HanaField, HanaDataset, HanaQuery> {
    /**
     * This is the dataset as the caller gave it, which may not be HANA-owned; it is only imported
     * in getDataset.
     */
    private final Dataset<? extends Field> inDataset;
    private final DatasetImporterHana datasetImporter;
    /**
     * Generated tables and the result fields' catalog ids both use this schema, so they point at
     * the same place.
     */
    private final String schema;

    public SnapshotToolHana(SnapshotParameters params,
                            Dataset<? extends Field> dataset,
                            HanaSQLRunner runner,
                            DatasetImporterHana datasetImporter,
                            HanaConnectionDetails hanaConnectionDetails) {
        super(params, runner, IdentifierEnquoterHANA.ENQUOTER);
        this.inDataset = dataset;
        this.datasetImporter = datasetImporter;
        schema = hanaConnectionDetails.getOwnedSchema();
    }

    @Override
    protected HanaDataset getDataset(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // This is the distinct union of out fields across all queries. For example, [a, b] and [b,
        // c] give [a, b, c].
        List<String> requiredFields = params.getQueries().stream()
                .map(SnapshotParameters.Query::getOutFields)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // Import is limited to the required fields and to MAX_DISPLAY_FEATURES rows.
        return datasetImporter.importIfNotOwned(inDataset,
                requiredFields,
                null,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                new QueryService.Limit(SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).intValue(), null),
                cancellationService
        );
    }

    @Override
    protected String getColName(HanaField field) {
        // The internal name serves as the column name, matching the column lists used in
        // createSourceTable and the insert SQL.
        return field.getInternalName();
    }

    @Override
    protected CatalogTable generateTable() {
        return HanaUtils.generateRandomTable(schema, "snapshot_");
    }

    @Override
    protected HanaField createResultField(CatalogTable targetTable, HanaField f, List<String> childFields, String displayField) {
        // The scale, expression, internal name and HANA type are set again from f. The catalog id
        // names the column with the same internal name in the target table within the owned
        // schema.
        return new HanaField.Builder(f)
                .withScale(f.getScale())
                .withExpression(f.getExpression())
                .withInternalName(f.getInternalName())
                .withHanaFieldType(f.getHanaFieldType())
                .withChildFields(childFields)
                .withCatalogID(CatalogId.createColumn(schema, targetTable.getName(), f.getInternalName()))
                .withDisplayField(displayField)
                .build();
    }

    @Override
    protected HanaQuery createQuerySpec(HanaDataset dataset, String sql) {
        return new HanaQuery(sql, null);
    }

    @Override
    protected HanaSourceTable createSourceTable(CatalogTable table, List<HanaField> fields) {
        // The column names are the fields' internal names, in the order the fields are given.
        return new HanaSourceTable(table,
                fields.stream().map(HanaField::getInternalName).collect(Collectors.toList()));
    }

    @Override
    protected HanaSourceSql createSourceSql(Source source, List<String> columns, HanaQuery query) {
        return new HanaSourceSql(query, columns, source);
    }

    @Override
    protected HanaDataset createResultDataset(HanaDataset dataset, List<EntityType<HanaField>> entityTypes, List<Relationship<EntityType<HanaField>>> snapshotRelationships, SourceDatabase<HanaQuery> source) {
        return new HanaDataset.Builder()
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
                                  CatalogTable table,
                                  HanaDataset dataset,
                                  EntityType<HanaField> entityType,
                                  Collection<HanaField> queryFields,
                                  List<List<HanaField>> relatedFields,
                                  CancellationService cancellationService) {
        // The filter is null when no query carries a map geometry, and in that case all rows up to
        // the limit are copied.
        SqlPart filterPredicate = constructFilter(dataset);

        HanaQuery sourceQuery = dataset.getQuerySpec(entityType, queryFields);
        // The table has to exist before the INSERT that fills it.
        HanaColumnTableService.createTableWithShapeFields(table, queryFields, runner);
        // Columns are qualified with the subquery alias t and enquoted. For example, two queries
        // with geometries produce " WHERE p1 OR p2" with two placeholders, and at most
        // MAX_DISPLAY_FEATURES rows are taken.
        String sql = StringTemplate.format("SELECT TOP  ${limit} ${fields} FROM (${sourceQuery}) t ${optFilter}")
                .put("fields", queryFields.stream()
                        .map(f -> "t." + IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining((","))))
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("optFilter", filterPredicate != null ? " WHERE " + filterPredicate.getSql() : "")
                .put("limit", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
                .build();
        // The bound parameters are passed only when a filter exists, because only then does the
        // SQL contain placeholders.
        if (filterPredicate != null)
            HanaColumnTableService.insertWithSql(table, sql, runner, filterPredicate.params, cancellationService);
        else
            HanaColumnTableService.insertWithSql(table, sql, runner, cancellationService);
    }

    @Override
    protected void createSnapshotDistinctTable(CatalogTable targetTable,
                                               HanaDataset dataset,
                                               List<String> fieldNames,
                                               CancellationService cancellationService) {
        List<HanaField> fields = fieldNames.stream()
                .map(dataset::getField)
                .collect(Collectors.toList());
        HanaColumnTableService.createTableWithShapeFields(targetTable, fields, runner);
        // GROUP BY over the same column list gives one row per distinct combination of values,
        // capped by TOP. This reads the dataset's full query, not a spec built for an entity type.
        String selectInto = new StringTemplate("SELECT TOP ${maxNumberOfRows} ${fields} FROM (${source}) s GROUP BY ${fields}")
                .put("fields", toInternalNames(fields))
                .put("source", dataset.getQuery().getTableSource())
                .put("maxNumberOfRows", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
                .build();
        HanaColumnTableService.insertWithSql(targetTable, selectInto, runner, cancellationService);
    }

    private static String toInternalNames(Collection<HanaField> fields) {
        // Each internal name is enquoted for HANA, and the names are joined with ", " to be used
        // in both the SELECT list and the GROUP BY.
        return fields.stream()
                .map(HanaField::getInternalName)
                .map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                .collect(Collectors.joining(", "));
    }

    @Override
    protected SqlPart constructFilter(HanaDataset dataset) {
        // The predicates are joined with OR, so a row is kept if it intersects the map geometry of
        // any query.
        StringJoiner joiner = new StringJoiner(" OR ");
        List<Object> parameters = new ArrayList<>();
        for (SnapshotParameters.Query query : params.getQueries()) {
            if (query.getMapGeometry() != null) {
                // Collected with StreamUtils.exactlyOne, so each query that carries a map geometry
                // is expected to list exactly one geometry field among its out fields.
                HanaField geometryField = query.getOutFields().stream()
                        .map(dataset::getField)
                        .filter(f -> f.getType() == FieldType.GEOMETRY)
                        .collect(StreamUtils.exactlyOne());
                // The SRID comes from the geometry field's spatial reference. The ? placeholder
                // receives the WKB bytes added below.
                String filterExpression = new StringTemplate("${shapeField}.ST_Intersects(ST_GeomFromWKB(?, ${srid})) = 1")
                        .put("srid", geometryField.getExtent().getSpatialReference().getSdesrid())
                        .put("shapeField", IdentifierEnquoterHANA.ENQUOTER.enquote(geometryField.getInternalName()))
                        .build();
                joiner.add(filterExpression);
                // The map geometry is projected into the field's own spatial reference and
                // normalized, so the WKB matches the SRID written into the predicate.
                Geometry geometry = GeometryUtils.projectAndNormalizeGeometry(
                        query.getMapGeometry(),
                        geometryField.getExtent().getSpatialReference().toCoreSpatialReference()
                ).getGeometry();
                // Parameters are added in the same order as the predicates, so each ? is bound to
                // its own query's geometry.
                parameters.add(GeometryWkbUtils.toWkbGeometry(geometry));
            }
        }
        // An empty joiner means that no query had a geometry, and null tells the caller to apply
        // no filter.
        return joiner.length() > 0 ? new SqlPart(joiner.toString(), parameters) : null;
    }
}
