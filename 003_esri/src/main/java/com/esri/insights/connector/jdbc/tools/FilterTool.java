/*
 * Turns a filter condition on a JDBC dataset into a SQL query that wraps the dataset's own query,
 * then reports a new dataset built on that query. execute either builds a limit query or asks
 * createFilterSpec for a FilterSpecification. createFilterSpec dispatches on the condition kind
 * and recurses through compound conditions. Each builder returns a WHERE fragment, an optional
 * JOIN fragment, extra SELECT expressions and any referenced fields that the dataset query
 * excludes, and createFilterSql fills these into one template. When the connection can write, the
 * dialect supports write back and FilterParams.Spatial.hasSpatialDatasetFilter accepts the
 * condition, the query is stashed through WriteBackService. Geometry extents are then recomputed
 * against the final query.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Conditions;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.ExpressionVisitorJDBC;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.DateNumberFormatServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.ProjectionServiceJDBC;
import com.esri.insights.connector.jdbc.services.QueryGenerator;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.esri.insights.jdbc.CardinalityService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class FilterTool implements Tool {

    // Maximum segment length used when densifying geometries for geography fields
    private static final int MAXIMUM_PATH_LENGTH = 179;

    /**
     * The condition to apply and the input dataset reference are read from params on each execute
     * call; resultProvider resolves dataset references, both for the input and for spatial target
     * datasets.
     */
    private final FilterParameters params;
    private final SQLDialect sqlDialect;
    private final SQLRunnerJDBC sqlRunner;
    private final ConnectionDetails connectionDetails;
    private final ExtentServiceJDBC extentService;
    private final ResultProvider resultProvider;
    /**
     * Passed to every WriteBackService this tool creates, both for the result stash and for
     * projected target geometries.
     */
    private final String cacheKey;

    public FilterTool(
            FilterParameters params,
            SQLDialect sqlDialect,
            SQLRunnerJDBC sqlRunner,
            ConnectionDetails connectionDetails,
            ExtentServiceJDBC extentService,
            ResultProvider resultProvider,
            String cacheKey
    ) {
        this.params = params;
        this.sqlDialect = sqlDialect;
        this.sqlRunner = sqlRunner;
        this.connectionDetails = connectionDetails;
        this.extentService = extentService;
        this.resultProvider = resultProvider;
        this.cacheKey = cacheKey;
    }

    /**
     * The result dataset keeps the input's name, connector id and creation data, and gets the new
     * SQL source, rebuilt entity types and updated relationships.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        DatasetJDBC inDataset = resultProvider.get(params.getParams().getInDataset(), DatasetJDBC.class);

        FilterParams.Condition condition = params.getParams().getCondition();
        String resultSql;
        // Stays empty for a limit filter, so updateEntity then turns no field into a simple field.
        Set<FieldJDBC> referencedDateComponentFields = new HashSet<>();
        if (condition instanceof FilterParams.LimitFilter) {
            resultSql = createLimitFilterSql(inDataset, (FilterParams.LimitFilter) condition);
        } else {
            var filterSpec = createFilterSpec(inDataset, condition, resultReceiver, cancellationService);
            resultSql = createFilterSql(filterSpec, inDataset);
            referencedDateComponentFields = filterSpec.referencedFieldsWithoutSQL;
        }
        // The new query spec pairs the filter SQL with the input's query spec, which the stash and
        // extent calculations below receive.
        QuerySpecification outQuery = QuerySpecification.newInstance(resultSql, inDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()));

        // Materializing needs all three conditions; if any fails, table stays null and the fields
        // built in updateEntity get a null table.
        boolean materialized = connectionDetails.hasWritePermission() &&
                sqlDialect.supportCapability(Capabilities.WRITE_BACK) &&
                FilterParams.Spatial.hasSpatialDatasetFilter(condition);

        WriteBackService writeBackService = null;
        CatalogTable table = null;

        if (materialized) {
            writeBackService = new WriteBackService(sqlDialect, sqlRunner, cacheKey);
            table = writeBackService.getTable(connectionDetails);
            // outQuery is replaced by the stashed query, so the extents and the source built below
            // refer to the stored table rather than to the filter SQL.
            outQuery = stash(outQuery, inDataset, writeBackService, table, resultReceiver, cancellationService);
        }

        // This runs after the stash so that geometry extents are calculated on the query the
        // result will actually use.
        List<EntityType<FieldJDBC>> resultEntityTypes = updateEntity(inDataset.getEntityTypes(), referencedDateComponentFields, outQuery, table);

        // Column names are the internal names of all fields, flattened entity by entity in entity
        // order; SourceSqlJDBC receives them together with the query and the input's source.
        List<String> columns = resultEntityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream)
                .map(FieldJDBC::getInternalName)
                .collect(Collectors.toList());

        SourceSqlJDBC source = new SourceSqlJDBC(outQuery, columns, inDataset.getSource());

        resultReceiver.update(new DatasetJDBC.Builder()
                .withName(inDataset.getName())
                .withConnectorId(inDataset.getConnectorId())
                .withEntityTypes(resultEntityTypes)
                .withState(materialized ? State.mix(State.STATIC, inDataset.getState()) : inDataset.getState())
                .withCreated(inDataset.getCreated())
                .withRelationships(CardinalityService.getUpdatedRelationships(inDataset.getRelationships(), resultEntityTypes))
                .withSource(source)
                .build()
        );
    }

    /**
     * Finds the geometry field of the first spatial condition that getGeometryInCondition reaches.
     * It stashes the spec keyed by the key fields of that field's entity type and by the
     * geometry's internal name. If the condition holds no spatial part, the spec comes back
     * unchanged.
     */
    public QuerySpecification stash(QuerySpecification spec, DatasetJDBC dataset, WriteBackService writeBackService, CatalogTable table, ResultReceiver resultReceiver, CancellationService cancellationService) {
        GeometryFieldJDBC geometry = getGeometryInCondition(dataset);

        if (geometry != null) {

            EntityType<FieldJDBC> entity = dataset.getEntityTypeForFields(List.of(geometry));

            return writeBackService.stash(table, spec, entity.getKeyFields(dataset.getFields()), geometry.getInternalName(), resultReceiver, cancellationService);
        }
        return spec;
    }

    /**
     * A limit filter selects every field not excluded from the query, by name, and applies the
     * filter's ordering and row limit through QueryGenerator. Only the table source of the
     * generated query is kept as the result SQL.
     */
    private String createLimitFilterSql(DatasetJDBC dataset, FilterParams.LimitFilter filter) {
        List<OrderBy> orderBy = filter.getOrderByFields();
        int limit = filter.getLimit();
        return new QueryGenerator(sqlDialect)
                .createQuery(
                        dataset,
                        dataset.getFields()
                                .stream()
                                .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
                                .map(AbstractField::getName)
                                .collect(Collectors.toList()),
                        orderBy,
                        null,
                        limit,
                        false
                )
                .getTableSource();
    }

    /**
     * Rebuilds every entity type, keeping its key field names. Fields that the filter referenced
     * but the dataset query excludes become simple fields bound to the table. Geometry fields get
     * a fresh extent computed on the given query. Every other field is copied with the table set.
     */
    private List<EntityType<FieldJDBC>> updateEntity(
            List<EntityType<FieldJDBC>> entityTypes,
            Set<FieldJDBC> fieldsNoQuery,
            QuerySpecification query,
            CatalogTable table
    ) {
        return entityTypes.stream().map(e -> {
            Collection<FieldJDBC> updatedFields = e.getFields().stream().map(f -> {
                // The fieldsNoQuery check comes first, so a geometry field in that set becomes a
                // simple field and gets no recomputed extent.
                if (fieldsNoQuery.contains(f)) {
                    return new FieldJDBC.Builder<>(f.toSimpleField()).withTable(table).build();
                } else if (f instanceof GeometryFieldJDBC) {
                    GeometryFieldJDBC geomField = (GeometryFieldJDBC) f;
                    return new GeometryFieldJDBC.Builder(geomField).withExtent(extentService.calculateExtent(geomField, query)).withTable(table).build();
                } else {
                    return new FieldJDBC.Builder<>(f).withTable(table).build();
                }
            }).collect(Collectors.toList());
            return new EntityType<>(e.getKeyFieldNames(), updatedFields);
        }).collect(Collectors.toList());
    }

    /**
     * With no extra SELECT expressions, the source is wrapped as f and filtered directly.
     * Otherwise an inner SELECT c.* adds the computed columns first, so the WHERE can name them.
     * In both templates the join fragment comes before the predicate, so a join's b columns are
     * visible to the WHERE.
     */
    private String createFilterSql(FilterSpecification filterSpec, DatasetJDBC dataset) {
        String resultSql;
        if (filterSpec.expressionsForSelect.isEmpty()) {
            resultSql = "SELECT f.* " +
                    "FROM (${source}) f " +
                    "${joinSql} ${predicate}";
        } else {
            resultSql = "SELECT f.* " +
                    "      FROM (SELECT c.*, ${filterExpressions} FROM (${source}) c) f " +
                    "      ${joinSql} ${predicate}";
        }
        String source;
        // When the predicate uses fields that the dataset query excludes, the source must select
        // them as well. It then selects the non-excluded fields plus those referenced fields; for
        // example, a filter on one excluded date-component field adds just that one field to the
        // select list.
        if (filterSpec.referencedFieldsWithoutSQL.isEmpty()) {
            source = dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource();
        } else {
            List<FieldJDBC> selectedFields = dataset.getFields().stream().filter(Predicate.not(FieldJDBC::isExcludedFromQuery)).collect(Collectors.toList());
            selectedFields.addAll(filterSpec.referencedFieldsWithoutSQL);
            source = dataset.getQuerySpecification(selectedFields, sqlDialect.getIdentifierEnquoter()).getTableSource();
        }
        // A null WHERE fragment drops the clause entirely; the join-only spec from a non-negated
        // dataset filter has none, so its INNER JOIN alone removes rows.
        String predicate = filterSpec.queryForWhere == null ? "" : " WHERE " + filterSpec.queryForWhere;
        String joinSql = filterSpec.queryForJoin == null ? "" : filterSpec.queryForJoin;
        return new StringTemplate(resultSql)
                .put("filterExpressions", String.join(", ", filterSpec.expressionsForSelect))
                .put("predicate", predicate)
                .put("source", source)
                .put("joinSql", joinSql)
                .build();
    }

    /**
     * Attribute, expression, compound and spatial conditions each have a builder, and compound
     * conditions call back into this method for every child. Any other condition type throws
     * IllegalStateException.
     */
    private FilterSpecification createFilterSpec(DatasetJDBC dataset, FilterParams.Condition condition, ResultReceiver resultReceiver, CancellationService cancellationService) {
        FilterSpecification part;
        if (condition instanceof FilterParams.Attribute) {
            part = buildAttribute(dataset, (FilterParams.Attribute) condition, cancellationService);
        } else if (condition instanceof FilterParams.ExpressionFilter) {
            part = buildExpression(dataset, (FilterParams.ExpressionFilter) condition, cancellationService);
        } else if (condition instanceof FilterParams.Compound) {
            part = buildCompound(dataset, (FilterParams.Compound) condition, resultReceiver, cancellationService);
        } else if (condition instanceof FilterParams.Spatial) {
            part = buildSpatial(dataset, (FilterParams.Spatial) condition, resultReceiver, cancellationService);
        } else {
            throw new IllegalStateException("Generic Connector doesn't support spatial yet");
        }
        return part;
    }

    /**
     * Fields are looked up by display name; Collectors.toMap throws IllegalStateException if two
     * fields share a name. The condition becomes a predicate, and the visitor renders it as SQL
     * with date and number formatting resolved through DateNumberFormatServiceJDBC.
     */
    private FilterSpecification buildAttribute(DatasetJDBC dataset, FilterParams.Attribute condition, CancellationService cancellationService) {
        Map<String, FieldJDBC> fieldMap = dataset.getFields().stream().collect(Collectors.toMap(FieldJDBC::getName, fld -> fld));
        Expression.Predicate predicate = Conditions.asPredicate(condition, fieldMap, false);
        DateNumberFormatServiceJDBC dateNumberFormatService = new DateNumberFormatServiceJDBC(sqlRunner, sqlDialect, cancellationService);
        var visitor = new ExpressionVisitorJDBC(dataset, dateNumberFormatService, sqlDialect);
        predicate.accept(visitor);
        return FilterSpecification.forWhereOnly(visitor.toSql(), findReferencedFieldsWithoutSQL(predicate, dataset), null);
    }

    // Collects the referenced fields that are excluded from the dataset query
    private static Set<FieldJDBC> findReferencedFieldsWithoutSQL(Expression expression, DatasetJDBC dataset) {
        Set<FieldJDBC> referencedFieldsWithoutSQL = new HashSet<>();
        Deque<Expression> deque = new ArrayDeque<>();
        deque.add(expression);
        // pop takes from the head and addAll appends to the tail, so the tree is walked breadth
        // first. A field referenced several times is still stored once, because the result is a
        // set.
        while (!deque.isEmpty()) {
            Expression current = deque.pop();
            if (current instanceof FieldReference) {
                final FieldReference fieldReference = (FieldReference) current;
                FieldJDBC field = dataset.getField(fieldReference.getName());
                // Only excluded fields select the date component sub field
                if (field.isExcludedFromQuery()) {
                    referencedFieldsWithoutSQL.add(field);
                }
            }
            deque.addAll(current.getChildren());
        }
        return referencedFieldsWithoutSQL;
    }

    /**
     * Standardized SQL and calc-field syntax are parsed by different parsers against the same
     * field list, and both give one Expression tree for the visitor.
     */
    private FilterSpecification buildExpression(DatasetJDBC dataset, FilterParams.ExpressionFilter condition, CancellationService cancellationService) {
        Expression expression;
        if (condition.isStandardizedSql()) {
            expression = StandardSQL.parseExpression(condition.getExpression(), dataset.getFields());
        } else {
            expression = CalcField.parseExpression(condition.getExpression(), dataset.getFields());
        }
        DateNumberFormatServiceJDBC dateNumberFormatService = new DateNumberFormatServiceJDBC(sqlRunner, sqlDialect, cancellationService);
        var visitor = new ExpressionVisitorJDBC(dataset, dateNumberFormatService, sqlDialect);
        expression.accept(visitor);
        boolean supportsWindowFunctionInWhereClause = sqlDialect.supportCapability(Capabilities.WINDOW_FUNCTION_IN_WHERE);
        // If the dialect cannot evaluate a window function inside WHERE, the expression is
        // computed as an extra column instead. The dialect's CASE_WHEN_ELSE wraps it with 1 and 0,
        // under a random identifier prefixed "cond" and kept within the dialect's maximum
        // identifier length. The WHERE then only tests that column for 1, which makes
        // createFilterSql choose its inner-select template.
        if (!supportsWindowFunctionInWhereClause && expression.isWindowFunction()) {
            String newColumnName = new IdentifierGenerator(sqlDialect.getIdentifierSetting().getMaxLength()).newRandomIdentifier("cond");
            String filterColumn = StringTemplate.format("${caseWhen} AS ${name}")
                    .put("caseWhen", sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate(visitor.toSql(), 1, 0))
                    .put("name", sqlDialect.enquote(newColumnName))
                    .build();
            return FilterSpecification.forWhereOnly(
                    sqlDialect.enquote(newColumnName) + " = 1 ",
                    findReferencedFieldsWithoutSQL(expression, dataset),
                    Collections.singletonList(filterColumn)
            );
        } else {
            return FilterSpecification.forWhereOnly(visitor.toSql(), findReferencedFieldsWithoutSQL(expression, dataset), null);
        }
    }

    /**
     * Each child is built in turn. Their WHERE fragments are collected, and their excluded-field
     * sets and SELECT expressions are merged. Only one join fragment is kept: when several
     * children produce one, the last child's wins.
     */
    private FilterSpecification buildCompound(
            DatasetJDBC dataset,
            FilterParams.Compound condition,
            ResultReceiver resultReceiver,
            CancellationService cancellationService
    ) {
        List<String> queriesForWhere = new ArrayList<>();
        Set<FieldJDBC> referencedFieldsWithoutSQL = new HashSet<>();
        List<String> expressionsForSelect = new ArrayList<>();
        String queryForJoin = null;
        for (FilterParams.Condition child : condition.getFilters()) {
            FilterSpecification filterPart = createFilterSpec(dataset, child, resultReceiver, cancellationService);
            if (filterPart != null) {
                if (filterPart.queryForWhere != null) {
                    queriesForWhere.add(filterPart.queryForWhere);
                }
                referencedFieldsWithoutSQL.addAll(filterPart.referencedFieldsWithoutSQL);
                expressionsForSelect.addAll(filterPart.expressionsForSelect);
                queryForJoin = filterPart.queryForJoin != null ? filterPart.queryForJoin : queryForJoin;
            }
        }
        // The fragments are folded from the left with the dialect's AND or OR function; for [a, b,
        // c] this gives translate(translate(a, b), c). At least one child must give a WHERE
        // fragment, or get(0) throws IndexOutOfBoundsException.
        SQLFunction sepa;
        if (condition.getOperator() == FilterParams.Compound.Operator.AND) {
            sepa = sqlDialect.getFunction(SQLFunctionName.AND);
        } else {
            sepa = sqlDialect.getFunction(SQLFunctionName.OR);
        }
        String left = queriesForWhere.get(0);
        for (int i = 1; i < queriesForWhere.size(); i++) {
            String right = queriesForWhere.get(i);
            left = sepa.translate(left, right);
        }
        // The parentheses keep the combined fragment intact when a parent compound folds it
        // together with its siblings.
        left = "(" + left + ")";
        return new FilterSpecification(left, queryForJoin, referencedFieldsWithoutSQL, expressionsForSelect);
    }

    /**
     * Without a target dataset, the field is compared with the condition's own geometry as a
     * literal. With one, the target is resolved and the filter becomes a join against it.
     */
    private FilterSpecification buildSpatial(
            DatasetJDBC dataset,
            FilterParams.Spatial condition,
            ResultReceiver resultReceiver,
            CancellationService cancellationService
    ) {
        GeometryFieldJDBC inField = dataset.getGeometryField(condition.getField());
        if (condition.getTargetDataset() == null) {
            String conditionSql = buildFilterByGeometrySql(inField, condition);
            return FilterSpecification.forWhereOnly(conditionSql, null, null);
        } else {
            var target = condition.getTargetDataset();
            DatasetJDBC targetDataset = resultProvider.get(target.getDataset(), DatasetJDBC.class);
            GeometryFieldJDBC targetGeometryField = targetDataset.getGeometryField(target.getGeometryField());
            return buildFilterByDatasetJoinSql(dataset, inField, targetDataset, targetGeometryField, condition, resultReceiver, cancellationService);
        }
    }

    /**
     * The condition geometry is projected and normalized into the field's spatial reference. For
     * geography fields it is also densified. It is then turned into WKT and tested with the
     * operator's spatial function, and negated operators get a NOT prefix.
     */
    private String buildFilterByGeometrySql(GeometryFieldJDBC inField, FilterParams.Spatial condition) {
        SpatialReference spatialReference = inField.getExtent().getSpatialReference();
        MapGeometry mapGeometry = GeometryUtils.projectAndNormalizeGeometry(condition.getGeometry(), spatialReference.toCoreSpatialReference());

        Geometry geom = mapGeometry.getGeometry();

        if (inField.isGeography()) {
            geom = GeometryUtils.densify(mapGeometry, MAXIMUM_PATH_LENGTH);
        }

        // The single quotes make the WKT a SQL string literal for the from-text function.
        String wkt = String.format("'%s'", GeometryWktUtils.toWkt(geom));

        SQLFunction spatialFunction = getSpatialFunction(condition.getOperator());

        String sql = spatialFunction.translate(
                sqlDialect.enquote(inField.getInternalName()),
                sqlFromWktToGeo(wkt, inField.getExtent().getSpatialReference().getLatestWkid(), inField.isGeography())
        );

        return condition.getOperator().isNegated() ? "NOT " + sql : sql;
    }

    /**
     * The geography constructor takes only the WKT, while the geometry constructor also receives
     * the SRID, here the latest wkid of the field's spatial reference.
     */
    private String sqlFromWktToGeo(String wkt, int srid, boolean isGeography) {
        if (isGeography) {
            SQLFunction geogFromWKT = sqlDialect.getFunction(SQLFunctionName.ST_GEOGRAPHY_FROM_TEXT);
            return geogFromWKT.translate(wkt);
        } else {
            SQLFunction geomFromWKT = sqlDialect.getFunction(SQLFunctionName.ST_GEOMETRY_FROM_TEXT);
            return geomFromWKT.translate(wkt, srid);
        }
    }

    /**
     * Builds a subquery of source key values whose geometry satisfies the spatial predicate
     * against at least one target row, and joins it back to f on those keys. A non-negated
     * operator uses an INNER join, which keeps only matching rows. A negated one uses a LEFT join
     * plus a WHERE that requires every b key to be null, which keeps only rows without any match.
     */
    private FilterSpecification buildFilterByDatasetJoinSql(
            DatasetJDBC inDataset,
            GeometryFieldJDBC inGeometryField,
            DatasetJDBC targetDataset,
            GeometryFieldJDBC targetGeometryField,
            FilterParams.Spatial spatialCondition,
            ResultReceiver resultReceiver,
            CancellationService cancellationService
    ) {
        EntityType<FieldJDBC> inEntity = inDataset.getEntityTypeForFields(List.of(inGeometryField));

        List<String> keyFields = inEntity.getKeyFields(inDataset.getFields())
                .stream()
                .map(FieldJDBC::getInternalName)
                .collect(Collectors.toUnmodifiableList());

        // The function here is the plain intersects or within test even for NOT_ operators;
        // negation comes from the join type and the null check below.
        String condition = getSpatialFunction(spatialCondition.getOperator()).translate(
                "s." + sqlDialect.enquote(inGeometryField.getInternalName()),
                "t." + sqlDialect.enquote(targetGeometryField.getInternalName())
        );

        // If the two spatial references differ, the target geometry is projected into the input
        // field's SDE SRID. When writing is allowed, that projected query is also stashed, so the
        // join reads stored projected geometries.
        boolean differentSR = !inGeometryField.getExtent().getSpatialReference().equals(targetGeometryField.getExtent().getSpatialReference());

        QuerySpecification targetQuery = targetDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter());

        boolean canMaterialize = connectionDetails.hasWritePermission() && sqlDialect.supportCapability(Capabilities.WRITE_BACK);

        if (differentSR) {
            EntityType<FieldJDBC> targetEntity = targetDataset.getEntityTypeForFields(List.of(targetGeometryField));

            targetQuery = ProjectionServiceJDBC.project(
                    sqlDialect,
                    targetEntity.getKeyFields(targetDataset.getFields()),
                    targetGeometryField,
                    "",
                    inGeometryField.getExtent().getSpatialReference().getSdesrid(),
                    targetQuery);

            if (canMaterialize) {
                WriteBackService writeBackService = new WriteBackService(sqlDialect, sqlRunner, cacheKey);
                CatalogTable tableForProjectedGeometry = writeBackService.getTable(connectionDetails);
                targetQuery = writeBackService.stash(tableForProjectedGeometry, targetQuery, targetEntity.getKeyFields(targetDataset.getFields()),
                        targetGeometryField.getInternalName(), resultReceiver, cancellationService);
            }
        }

        // GROUP BY on the source keys collapses a source row that matches several targets into one
        // b row, so the key join back to f adds no duplicate rows.
        String filterSql = new StringTemplate("SELECT ${sourceKeys} " +
                "FROM (${sourceSql}) s " +
                "INNER JOIN (${targetSql}) t " +
                "ON ${condition}" +
                "GROUP BY ${sourceKeys}")
                .put("sourceKeys", keyFields.stream().map(f -> "s." + sqlDialect.enquote(f)).collect(Collectors.joining(",")))
                .put("sourceSql", inDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource())
                .put("targetSql", targetQuery.getTableSource())
                .put("condition", condition)
                .build();

        // For key fields id and region this gives f.id = b.id AND f.region = b.region, with each
        // name quoted by the dialect.
        String keySql = keyFields.stream()
                .map(f -> String.format("%s = %s", "f." + sqlDialect.enquote(f), "b." + sqlDialect.enquote(f)))
                .collect(Collectors.joining(" AND "));

        String joinSql = new StringTemplate("${joinType} JOIN (${filterSql}) b ON ${keyCondition}")
                .put("joinType", spatialCondition.getOperator().isNegated() ? "LEFT" : "INNER")
                .put("filterSql", filterSql)
                .put("keyCondition", keySql)
                .build();

        String whereSql = null;
        if (spatialCondition.getOperator().isNegated()) {
            SQLFunction isNull = sqlDialect.getFunction(SQLFunctionName.IS_NULL);
            // Every key must be null in b, which happens only for rows the LEFT join found no
            // match for.
            whereSql = keyFields.stream().map(k -> isNull.translate("b." + sqlDialect.enquote(k))).collect(Collectors.joining(" AND "));
        }
        return FilterSpecification.forJoin(joinSql, whereSql);
    }

    /**
     * Each plain operator and its NOT_ variant map to the same SQL function; callers apply the
     * negation themselves. Any other operator throws InsightsException.
     */
    private SQLFunction getSpatialFunction(FilterParams.Spatial.Operator operator) {
        SQLFunction function;
        switch (operator) {
            case INTERSECTS:
            case NOT_INTERSECTS:
                function = sqlDialect.getFunction(SQLFunctionName.ST_INTERSECTS);
                break;
            case WITHIN:
            case NOT_WITHIN:
                function = sqlDialect.getFunction(SQLFunctionName.ST_WITHIN);
                break;
            default:
                throw InsightsException.unknown("Unsupported operator: " + operator);
        }
        return function;
    }

    /**
     * The partial SQL produced for one condition: a WHERE fragment, an optional JOIN fragment,
     * referenced fields that the dataset query excludes, and extra SELECT expressions.
     * createFilterSql and buildCompound read all four fields directly.
     */
    private static final class FilterSpecification {
        private final String queryForWhere;
        private final String queryForJoin;
        private final Set<FieldJDBC> referencedFieldsWithoutSQL;
        private final List<String> expressionsForSelect;

        /**
         * The join fragment comes first here but second in the constructor, so the arguments are
         * swapped on the way through.
         */
        private static FilterSpecification forJoin(String joinQuery, String whereQuery) {
            return new FilterSpecification(whereQuery, joinQuery, null, null);
        }

        private static FilterSpecification forWhereOnly(String query, Set<FieldJDBC> referencedFieldsWithoutSQL, List<String> expressionsForSelect) {
            return new FilterSpecification(query, null, referencedFieldsWithoutSQL, expressionsForSelect);
        }

        private FilterSpecification(
                String queryForWhere,
                String queryForJoin,
                Set<FieldJDBC> referencedFieldsWithoutSQL,
                List<String> expressionsForSelect
        ) {
            this.queryForWhere = queryForWhere;
            this.referencedFieldsWithoutSQL = ListUtils.newSet(referencedFieldsWithoutSQL);
            this.expressionsForSelect = ListUtils.newList(expressionsForSelect);
            this.queryForJoin = queryForJoin;
        }
    }

    /**
     * Walks the condition tree from the tool's own condition, appending compound children at the
     * tail, so the first spatial condition in breadth-first order wins. Returns that condition's
     * geometry field in the given dataset, or null when no spatial condition is present.
     */
    @Nullable
    public GeometryFieldJDBC getGeometryInCondition(DatasetJDBC dataset) {
        Deque<FilterParams.Condition> conditions = new ArrayDeque<>();
        conditions.add(params.getParams().getCondition());
        while (!conditions.isEmpty()) {
            FilterParams.Condition current = conditions.pop();
            if (current instanceof FilterParams.Compound) {
                conditions.addAll(((FilterParams.Compound) current).getFilters());
            }
            if (current instanceof FilterParams.Spatial) {
                return dataset.getGeometryField(((FilterParams.Spatial) current).getField());
            }
        }
        return null;
    }
}
