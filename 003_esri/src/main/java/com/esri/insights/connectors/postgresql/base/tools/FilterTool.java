/*
 * Runs a filter step over a PostgreSQL-backed dataset by wrapping the input dataset's table source
 * in generated SQL and publishing the filtered dataset to the result receiver. execute first
 * resolves the input dataset into inDataset, which every SQL builder reads, so the builders only
 * work after that call. A limit filter becomes an ORDER BY/LIMIT query; other conditions are
 * translated recursively into a predicate carried by FilterNode together with any geometry field
 * they filter. In workspace mode, a spatial filter against another dataset has its matching keys
 * stored in an indexed table that is joined back. Reprojection tables are recorded in
 * tempTableNames and dropped in a finally block.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Conditions;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.FilterParams.Attribute;
import com.esri.insights.api.analysis.FilterParams.Compound;
import com.esri.insights.api.analysis.FilterParams.Condition;
import com.esri.insights.api.analysis.FilterParams.LimitFilter;
import com.esri.insights.api.analysis.FilterParams.Spatial;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.PostgresVisitor;
import com.esri.insights.connectors.postgresql.base.TableManagementService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;
import static com.esri.insights.connectors.postgresql.base.PGUtils.operatorExpression;

/**
 * Execution of the filter step
 */
public class FilterTool implements Tool {

    /**
     * Template key under which the input dataset's table source is substituted in the generated
     * SQL.
     */
    private static final String SOURCE = "source";
    private final FilterParams.Condition condition;
    private final FilterToolServices services;
    private final ResultProvider resultProvider;
    private final ExecutionType executionType;
    private final Supplier<String> tableNameSupplier;
    /**
     * Reprojection tables created by projectGeometryToTempTable; execute drops each of them in its
     * finally block.
     */
    private final List<String> tempTableNames = new ArrayList<>();
    private final DatasetImporterPostgres datasetImporter;
    private final FilterParams filterParams;
    /**
     * Null until execute assigns it; every SQL builder below reads the input's fields and table
     * source from here.
     */
    private PostgresDataset inDataset;

    public FilterTool(FilterParams filter, FilterToolServices services,
                      ResultProvider resultProvider, ExecutionType executionType,
                      Supplier<String> nameSupplier, DatasetImporterPostgres datasetImporter) {
        this.filterParams = filter;
        // The root condition is cached so execute and createLimitFilterSql can test and cast it
        // without going back to filterParams.
        this.condition = filter.getCondition();
        this.services = services;
        this.resultProvider = resultProvider;
        this.executionType = executionType;
        this.tableNameSupplier = nameSupplier;
        this.datasetImporter = datasetImporter;
    }

    //operators supported when filtering by the geometries of another dataset
    private static boolean supportedInDatasetSpatialFilter(FilterParams.Spatial.Operator operator) {
        // Any other operator returns false, and createSpatialSql then rejects the dataset filter
        // with an IllegalArgumentException.
        switch (operator) {
            case INTERSECTS:
            case NOT_INTERSECTS:
            case WITHIN:
            case NOT_WITHIN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {
        // Resolved before the try block because every builder reads inDataset; nothing has been
        // added to tempTableNames by this execution yet.
        this.inDataset = getDataset(filterParams.getInDataset(), resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);
        try {
            // True when Spatial.hasSpatialDatasetFilter reports that the condition filters by the
            // geometries of another dataset; materialization also needs workspace mode and a
            // geometry field.
            boolean materialize = Spatial.hasSpatialDatasetFilter(condition);
            String geometryFieldName = null;
            StringTemplate filterTemplate;
            // A limit filter yields no geometry field, so geometryFieldName stays null and the
            // materialization branch below is skipped.
            if (condition instanceof LimitFilter) {
                filterTemplate = createLimitFilterSql();
            } else {
                FilterNode filterNode = createFilterSql(condition, resultReceiver, toolServices.getQueryServiceProvider(),
                        cancellationService);
                geometryFieldName = filterNode.getGeometryFieldName().orElse(null);
                // The alias f matters: spatial predicates refer to the filtered column as
                // f.<column>, so renaming it breaks them.
                filterTemplate = new StringTemplate("SELECT * FROM (${source}) f WHERE ${predicate}")
                        .put("predicate", filterNode.getSql())
                        .put(SOURCE, inDataset.getQuerySpec().getTableSource());
            }
            State state = inDataset.getState();
            Long created = inDataset.getCreated();
            //spatial filtering should be materialized in workspace
            if (materialize && executionType.equals(ExecutionType.WORKSPACE) && geometryFieldName != null) {
                // The name comes from FilterNode, which holds the field's name rather than its
                // internal column name, so it is looked up again here.
                PostgresField geometryField = inDataset.getField(geometryFieldName);
                EntityType<PostgresField> entityType = inDataset.getEntityTypeForFields(Collections.singleton(geometryField));
                String tableName = tableNameSupplier.get();
                // Key columns of the entity type that holds the geometry field, enquoted and
                // comma-joined; for keys id and part this gives the two quoted names separated by
                // ", ".
                String keyFieldsSql = entityType.getKeyFields(inDataset.getFields())
                        .stream()
                        .map(PostgresField::getInternalName)
                        .map(ENQUOTER::enquote)
                        .collect(Collectors.joining(", "));
                // DISTINCT ON keeps one row per key combination, so the stored table lists each
                // matching key once.
                StringTemplate createTableSource = new StringTemplate("SELECT DISTINCT ON(${keyFields}) ${keyFields} FROM (${filteredSql}) a")
                        .put("keyFields", keyFieldsSql)
                        .put("filteredSql", filterTemplate.build());
                // This table is registered as a reference on the receiver and is not added to
                // tempTableNames, so the finally block leaves it in place.
                services.tableManagementService.createTable(tableName, createTableSource.build(),
                        cancellationService);
                resultReceiver.addReference(new Reference(Reference.Type.TABLE, tableName));
                // The result now depends on stored rows, so STATIC is mixed into the state and
                // created becomes the earlier of the input's time and now.
                state = State.mix(state, State.STATIC);
                created = State.earliest(created, Instant.now().toEpochMilli());
                // Indexes the key columns that the following join uses.
                services.indexService.createIndexSimple(tableName, keyFieldsSql, cancellationService);
                // The final query keeps every input row whose key appears in the stored table,
                // with all input columns, instead of re-running the spatial predicate.
                filterTemplate = new StringTemplate("SELECT d.* FROM (${source}) d " +
                        "INNER JOIN ${tableName} USING (${keyField})")
                        .put(SOURCE, inDataset.getQuerySpec().getTableSource())
                        .put("tableName", ENQUOTER.enquote(tableName))
                        .put("keyField", keyFieldsSql);
            }
            // In workspace mode the geometry extents are recomputed from the filtered query; other
            // fields pass through unchanged.
            List<EntityType<PostgresField>> entityTypes = createEntityTypesAndUpdateExtent(filterTemplate.build(),
                    cancellationService);
            PostgresQuerySpec querySpec = new PostgresQuerySpec(filterTemplate.build());
            // Column list is the fields of all entity types flattened in entity-type order, by
            // internal name.
            List<String> columns = entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream)
                    .map(PostgresField::getInternalName)
                    .collect(Collectors.toList());
            PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, this.inDataset.getSource());
            // Name, connector, source items and relationships come from the input; relationships
            // are recomputed against the new entity types.
            resultReceiver.update(new PostgresDataset.Builder()
                    .withName(inDataset.getName())
                    .withConnectorId(inDataset.getConnectorId())
                    .withEntityTypes(entityTypes)
                    .withSourceItems(inDataset.getSourceItems())
                    .withState(state)
                    .withRelationships(CardinalityService.getUpdatedRelationships(inDataset.getRelationships(),
                            entityTypes))
                    .withCreated(created)
                    .withSource(source).build());
        } finally {
            // delete temp tables
            for (String tempTableName : tempTableNames) {
                // Runs on success and on exceptions, removing only the reprojection tables
                // recorded during this filter.
                services.tableManagementService.dropTable(tempTableName);
            }
        }
    }

    private PostgresDataset getDataset(String datasetId, ResultReceiver resultReceiver,
                                       QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        // Looks the dataset up by id; importIfNotOwned returns it as a PostgresDataset that this
        // connector can query.
        Dataset<? extends Field> dataset = resultProvider.get(datasetId, Dataset.class);
        return datasetImporter.importIfNotOwned(dataset, resultReceiver, queryServiceProvider, cancellationService);
    }

    private StringTemplate createLimitFilterSql() {
        // execute calls this only when condition is a LimitFilter, which is what makes the cast
        // hold.
        LimitFilter limitFilter = (LimitFilter) condition;
        final List<OrderBy> orderByFields = limitFilter.getOrderByFields();
        // Lists every input field explicitly and orders by each OrderBy mapped to its internal
        // column with its nulls priority; a limit of 10 on one order field ends with "ORDER BY
        // <column clause> limit 10".
        return new StringTemplate("SELECT ${fields} FROM (${source}) f ORDER BY ${orderByFields} limit ${limitCount}")
                .put("fields", inDataset.getFields()
                        .stream()
                        .map(PostgresField::getInternalName)
                        .map(ENQUOTER::enquote)
                        .collect(Collectors.joining(", ")))
                .put(SOURCE, inDataset.getQuerySpec().getTableSource())
                .put("orderByFields",
                        orderByFields.stream()
                                .map(f -> f.getOrderByWithNullsPriority(ENQUOTER.enquote(
                                                inDataset.getField(f.getField()).getInternalName()))
                                ).collect(Collectors.joining(",")))
                .put("limitCount", limitFilter.getLimit());
    }

    /**
     * Dispatches on the condition type; compound conditions call back into this method for each
     * child, so nesting of any depth is translated.
     */
    private FilterNode createFilterSql(Condition condition, ResultReceiver receiver,
                                       QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        FilterNode filterNode;
        if (condition instanceof Attribute) {
            filterNode = createAttributeSql((Attribute) condition, receiver, cancellationService);
        } else if (condition instanceof Compound) {
            filterNode = createCompoundSql((Compound) condition, receiver, queryServiceProvider,
                    cancellationService);
        } else if (condition instanceof Spatial) {
            filterNode = createSpatialSql((Spatial) condition, receiver, queryServiceProvider, cancellationService);
        } else if (condition instanceof FilterParams.ExpressionFilter) {
            filterNode = createExpressionSql((FilterParams.ExpressionFilter) condition);
        } else {
            // Any condition type outside these four branches aborts the filter.
            throw new UnsupportedOperationException();
        }
        return filterNode;
    }

    private FilterNode createExpressionSql(FilterParams.ExpressionFilter condition) {
        Expression expression;
        // The flag chooses which grammar parses the expression text; both resolve names against
        // the input fields, and PostgresVisitor renders the parsed tree to SQL.
        if (condition.isStandardizedSql()) {
            expression = StandardSQL.parseExpression(condition.getExpression(), inDataset.getFields());
        } else {
            expression = CalcField.parseExpression(condition.getExpression(), inDataset.getFields());
        }
        PostgresVisitor visitor = new PostgresVisitor(inDataset);
        expression.accept(visitor);
        // Expression filters report no geometry field, so on their own they never trigger
        // materialization in execute.
        return new FilterNode(visitor.toSql());
    }

    private FilterNode createSpatialSql(Spatial condition, ResultReceiver resultReceiver,
                                        QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        // A literal geometry filter works in every execution type; only filtering by another
        // dataset is refused in QUERY mode.
        if (condition.getTargetDataset() == null) {
            OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoField(inDataset.getField(condition.getField()));
            return spatialLiteral(condition, ogcFunctions);
        } else if (executionType.equals(ExecutionType.QUERY)) {
            //SpatialDatasetFilter not supported in query mode.
            throw new IllegalArgumentException("dataset filtering not supported in cross-filter");
        }
        if (!supportedInDatasetSpatialFilter(condition.getOperator())) {
            throw new IllegalArgumentException("spatial filter type not supported in dataset filter: " +
                    condition.getOperator());
        }
        return spatialDataset(condition, resultReceiver, queryServiceProvider, cancellationService);
    }

    private FilterNode spatialDataset(Spatial condition, ResultReceiver resultReceiver,
                                      QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        // The target dataset goes through the same import as the input so its table source can be
        // used in the subquery.
        PostgresDataset filterDataset = getDataset(condition.getTargetDataset().getDataset(), resultReceiver,
                queryServiceProvider, cancellationService);
        PostgresField filterField = filterDataset.getField(condition.getTargetDataset().getGeometryField());
        String filterSourceQuerySql = filterDataset.getQuerySpec().getTableSource();
        PostgresField shapeField = inDataset.getField(condition.getField());
        OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoFields(filterField, shapeField);
        // When the two geometry columns use different spatial references, the target geometries
        // are reprojected into the input's reference in a temp table, and the subquery reads from
        // that table.
        if (!shapeField.getExtent().getSpatialReference().equals(filterField.getExtent().getSpatialReference())) {
            //reproject geometry to a temp table before executing the join
            String tempTableName = projectGeometryToTempTable(ogcFunctions, filterField, filterDataset,
                    shapeField.getExtent().getSpatialReference(), cancellationService);
            filterSourceQuerySql = String.format("SELECT * FROM %s", ENQUOTER.enquote(tempTableName));
        }
        // Same lookup as filterField; its internal name is the column the subquery compares
        // against.
        PostgresField targetShapeField = filterDataset.getField(condition.getTargetDataset().getGeometryField());
        // Correlated subquery: a row of f is kept if some filter row satisfies the operator, and a
        // negated operator gives "not EXISTS", keeping rows that match no filter row.
        StringTemplate clauseTemplate = new StringTemplate("${not} EXISTS " +
                "(SELECT 1 " +
                "FROM (${filterSourceQuerySql}) filter " +
                "WHERE ${filterDatasetExpression} " +
                ")")
                .put("not", condition.getOperator().isNegated() ? "not" : "")
                .put("datasetSql", inDataset.getQuerySpec().getTableSource())
                .put("filterSourceQuerySql", filterSourceQuerySql)
                .put("filterDatasetExpression",
                        operatorExpression(ogcFunctions, condition.getOperator(),
                                "f." + ENQUOTER.enquote(shapeField.getInternalName()),
                                "filter." + ENQUOTER.enquote(targetShapeField.getInternalName()))
                );
        // Reports the input's geometry field so execute and createCompoundSql can tell which field
        // was filtered spatially.
        return new FilterNode(clauseTemplate.build(), shapeField.getName());
    }

    private String projectGeometryToTempTable(OGCFunctions ogcFunctions, PostgresField geometryField,
                                              PostgresDataset inputDataset, SpatialReferenceSde targetSr,
                                              CancellationService cancellationService) {
        // The temp table holds only the transformed geometry, stored under the original internal
        // name so the subquery's filter.<column> reference still resolves.
        String tempTableName = tableNameSupplier.get();
        String transformExpression = ogcFunctions.ST_Transform(ENQUOTER.enquote(geometryField.getInternalName()), targetSr.getSdesrid());
        StringTemplate createTableSource = new StringTemplate("SELECT ${st_transform} AS ${shapeField} FROM (${baseQuery}) t")
                .put("st_transform", transformExpression)
                .put("shapeField", ENQUOTER.enquote(geometryField.getInternalName()))
                .put("srid", targetSr.getSdesrid())
                .put("baseQuery", inputDataset.getQuerySpec().getTableSource());
        // Recorded before creation, so the name is in the drop list even if createTable throws.
        tempTableNames.add(tempTableName);
        services.tableManagementService.createTable(tempTableName, createTableSource.build(),
                cancellationService);
        // A spatial index on the reprojected column supports the EXISTS subquery that reads this
        // table.
        services.indexService.newSpatialIndex(tempTableName, geometryField, cancellationService);
        return tempTableName;
    }

    private FilterNode spatialLiteral(Spatial condition, OGCFunctions ogcFunctions) {
        PostgresField shapeField = inDataset.getField(condition.getField());
        // The literal geometry is projected into the column's spatial reference before conversion
        // to WKT, so the literal carries the same SRID as the column it is compared with.
        MapGeometry mapGeometry = GeometryUtils.projectAndNormalizeGeometry(condition.getGeometry(),
                shapeField.getExtent().getSpatialReference().toCoreSpatialReference());
        String wkt = GeometryWktUtils.toWkt(mapGeometry);
        final String literalDeclaration = ogcFunctions.ST_GeometryFromWKT(wkt, shapeField.getExtent().getSpatialReference().getSdesrid());
        // A negated operator becomes a "NOT " prefix around the positive spatial expression.
        StringTemplate clauseTemplate = new StringTemplate("${not}${filterLiteralExpression}")
                .put("not", condition.getOperator().isNegated() ? "NOT " : "")
                .put("filterLiteralExpression",
                        getSpatialLiteralExpression(condition.getOperator(), literalDeclaration, shapeField,
                                ogcFunctions));
        return new FilterNode(clauseTemplate.build(), shapeField.getName());
    }

    protected String getSpatialLiteralExpression(FilterParams.Spatial.Operator operator, String literalDeclaration,
                                                 PostgresField geometryField, OGCFunctions ogcFunctions) {
        // Refers to the column through alias f, which is the alias execute gives the input source.
        String toBeFiltered = String.format("%s.%s", "f", ENQUOTER.enquote(geometryField.getInternalName()));
        // For ENVELOPE_INTERSECTS both sides are reduced to their envelopes, so bounding boxes are
        // compared rather than the exact shapes.
        if (Spatial.Operator.ENVELOPE_INTERSECTS.equals(operator)) {
            toBeFiltered = ogcFunctions.ST_Envelope(toBeFiltered);
            literalDeclaration = ogcFunctions.ST_Envelope(literalDeclaration);
        }
        return operatorExpression(ogcFunctions, operator, toBeFiltered, literalDeclaration);
    }

    private FilterNode createCompoundSql(Compound compound, ResultReceiver receiver,
                                         QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        // AND joins children with " and ", every other operator with " or "; children A and B
        // under AND give "(A and B)", and a compound with no children gives "()".
        String separator = compound.getOperator().equals(Compound.Operator.AND) ? " and " : " or ";
        StringJoiner joiner = new StringJoiner(separator, "(", ")");
        Set<String> filteredGeometryFields = new HashSet<>();
        for (FilterParams.Condition childCondition : compound.getFilters()) {
            FilterNode child = createFilterSql(childCondition, receiver, queryServiceProvider, cancellationService);
            joiner.add(child.getSql());
            // Collects the geometry fields filtered by the children; the set collapses repeats of
            // the same field.
            String geomFieldName = child.getGeometryFieldName().orElse(null);
            if (geomFieldName != null) {
                filteredGeometryFields.add(geomFieldName);
            }
        }
        // Two distinct geometry fields are refused because execute can materialize by only one
        // geometry field; the same field used twice is accepted.
        if (filteredGeometryFields.size() > 1) {
            throw new IllegalArgumentException("one single geometry field supported");
        }
        return new FilterNode(joiner.toString(),
                filteredGeometryFields.size() == 1 ? filteredGeometryFields.iterator().next() : null);
    }

    private FilterNode createAttributeSql(Attribute condition, ResultReceiver receiver,
                                          CancellationService cancellationService) {
        // Maps field names to fields for Conditions.asPredicate; Collectors.toMap throws
        // IllegalStateException if two fields share a name.
        Map<String, PostgresField> fieldMap = inDataset.getFields()
                .stream()
                .collect(Collectors.toMap(AbstractField::getName, fld -> fld));
        Expression.Predicate predicate = Conditions.asPredicate(condition, fieldMap);
        PostgresVisitor visitor = new PostgresVisitor(inDataset);
        predicate.accept(visitor);
        String filter = visitor.toSql();
        // index the expression field when the predicate references a single field
        ArrayList<FieldReference> fieldReferences = new ArrayList<>(getColumns(predicate));
        if (fieldReferences.size() == 1) {
            FieldReference targetFieldReference = fieldReferences.get(0);
            PostgresField field = inDataset.getField(targetFieldReference.getName());
            // The index is created only for computed fields that have an expression, a type and a
            // table; plain columns are filtered without it.
            if (field.getExpression() != null && field.getType() != null && field.getTable() != null) {
                services.indexService.createExpressionIndex(field, cancellationService);
            }
        }
        return new FilterNode(filter);
    }

    private List<EntityType<PostgresField>> createEntityTypesAndUpdateExtent(String sqlQuery,
                                                                             CancellationService cancellationService) {
        // Rebuilds each entity type; geometry fields get a new extent in workspace mode, all other
        // fields are reused as they are.
        return inDataset.getEntityTypes().stream().map(e -> {
            List<PostgresField> fields = e.getFields().stream().map(field -> {
                if (field.getType().equals(FieldType.GEOMETRY) && executionType == ExecutionType.WORKSPACE) {
                    return createGeometryField(sqlQuery, e.getKeyFields(inDataset.getFields()), field,
                            cancellationService);
                }
                return field;
            }).collect(Collectors.toList());
            return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(),
                    fields);
        }).collect(Collectors.toList());
    }

    private PostgresField createGeometryField(String sqlQuery, List<PostgresField> keyFields, PostgresField field,
                                              CancellationService cancellationService) {
        // DISTINCT ON the key columns gives one shape per entity, so rows repeated by the filter
        // query do not affect the extent.
        String sourceQuery = StringTemplate.format("SELECT DISTINCT ON(${keyFields}) ${shape} FROM (${baseQuery}) s")
                .put("keyFields", keyFields
                        .stream()
                        .map(f -> ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("shape", ENQUOTER.enquote(field.getInternalName()))
                .put("baseQuery", sqlQuery).build();
        // Copies the field and replaces only its extent, computed in the field's own spatial
        // reference, spatial type and geometry type.
        return new PostgresField.Builder(field)
                .withExtent(services.extentService.calculateExtent(sourceQuery, field.getInternalName(),
                        field.getExtent().getSpatialReference(), field.getSpatialType(), field.getGeometryType(),
                        cancellationService)).build();
    }

    /**
     * Breadth-first walk over the expression tree using a FIFO queue; field references are
     * collected as leaves and their children are not visited.
     */
    Set<FieldReference> getColumns(Expression.Predicate predicate) {
        Set<FieldReference> fieldReferences = new HashSet<>();
        Queue<Expression> expressionStack = new ArrayDeque<>();
        expressionStack.add(predicate);
        while (!expressionStack.isEmpty()) {
            Expression expression = expressionStack.poll();
            if (expression instanceof FieldReference) {
                fieldReferences.add((FieldReference) expression);
            } else {
                expressionStack.addAll(expression.getChildren());
            }
        }
        return fieldReferences;
    }

    /**
     * Pairs a predicate's SQL with the name of the geometry field it filters, if any; attribute
     * and expression nodes leave the name empty.
     */
    private static class FilterNode {

        private final String sql;
        private final Optional<String> geometryFieldName;

        public FilterNode(String sql) {
            this(sql, null);
        }

        public FilterNode(String sql, String geometryFieldName) {
            this.sql = sql;
            this.geometryFieldName = Optional.ofNullable(geometryFieldName);
        }

        public String getSql() {
            return sql;
        }

        public Optional<String> getGeometryFieldName() {
            return geometryFieldName;
        }
    }


    /**
     * Bundles the table, extent and index services that the filter needs to create tables, compute
     * extents and build indexes.
     */
    public static class FilterToolServices {
        private final TableManagementService tableManagementService;
        private final ExtentService extentService;
        private final PostgresIndexService indexService;

        public FilterToolServices(TableManagementService tableManagementService, ExtentService extentService,
                                  PostgresIndexService indexService) {
            this.tableManagementService = tableManagementService;
            this.extentService = extentService;
            this.indexService = indexService;
        }
    }
}
