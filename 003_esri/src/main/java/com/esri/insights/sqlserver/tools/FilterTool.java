/*
 * Builds a filtered SQL Server dataset by wrapping the input dataset's query in generated T-SQL.
 * executeTool imports the input dataset and looks for the first spatial condition that refers to
 * another dataset, turning it into an INNER JOIN fragment. It turns the rest of the condition tree
 * into a WHERE fragment, or, for a limit filter, replaces the query with an ORDER BY … FETCH
 * query. In workspace execution, the matching keys of a dataset-based spatial filter are written
 * to a table, and geometry extents are recalculated over the filtered query. FilterPart carries
 * each fragment between the recursive builders: its predicate with DECLAREs and WITHs, any
 * computed columns the predicate needs, and, for a join, the filtered geometry field's name.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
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
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.expressions.CalcField;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.StandardSQL;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.DateNumberFormatService;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerExpressionVisitorExt;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * All fields are final and set once by the constructor, so repeated executeTool calls on one
 * instance build from the same FilterParameters.
 */
public class FilterTool implements Tool {

	private final static String SOURCE = "source";
	private final static String CONDITION = "condition";
	/**
	 * SELECT … INTO creates the target table from the subquery's result;
	 * generateResultQueryForSpatialFilter uses it to store the distinct key values of rows that
	 * pass a dataset-based spatial filter.
	 */
	private final static String CREATE_TABLE_SQL = "SELECT ${id} INTO ${target} FROM (${source}) s;";
	protected final FilterParameters params;
	protected final ResultProvider resultProvider;
	protected final DatasetImporterSqlServer datasetImporter;
	private final SqlServerIndexService indexService;
	private final ProjectService projectService;
	/**
	 * QUERY makes dataset-based spatial filters throw; WORKSPACE turns on key storage for those
	 * filters and extent recalculation for geometry fields.
	 */
	private final ExecutionType executionType;
	private final ExtentService extentService;
	private final SQLServerSQLRunner sqlRunner;

	public FilterTool(FilterParameters toolParameters, ResultProvider resultProvider, SqlServerIndexService indexService,
					  ExtentService extentService, ProjectService projectService, SQLServerSQLRunner sqlRunner,
					  ExecutionType executionType, DatasetImporterSqlServer datasetImporter) {
		this.params = toolParameters;
		this.resultProvider = resultProvider;
		this.indexService = indexService;
		this.projectService = projectService;
		this.sqlRunner = sqlRunner;
		this.executionType = executionType;
		this.extentService = extentService;
		this.datasetImporter = datasetImporter;
	}

	public static String declare(String name, SqlServerField field, MapGeometry geometry) {
		var mapGeometry = GeometryUtils.projectAndNormalizeGeometry(geometry,
				field.getExtent().getSpatialReference().toCoreSpatialReference());
		var wkt = GeometryWktUtils.toWkt(mapGeometry);
		return new StringTemplate("DECLARE @${name} ${type} = ${type}::STGeomFromText('${wkt}', ${srid})")
				.put("name", name)
				.put("type", field.getSqlServerType().getText())
				.put("wkt", wkt)
				.put("srid", field.getExtent().getSpatialReference().getDatabaseSRID())
				.build();
	}

	/**
	 * The expression is parsed against the dataset's fields as either standardized SQL or
	 * calculated-field syntax, and the visitor then renders it as T-SQL.
	 */
	private FilterPart buildExpression(SqlServerDataset dataset, FilterParams.ExpressionFilter condition,
									   CancellationService cancellationService) {

		var expression = condition.isStandardizedSql() ?
				StandardSQL.parseExpression(condition.getExpression(), dataset.getFields()) :
				CalcField.parseExpression(condition.getExpression(), dataset.getFields());
		var visitor = new SqlServerExpressionVisitorExt(dataset, new DateNumberFormatService(sqlRunner, cancellationService));
		expression.accept(visitor);
		// SQL Server allows windowed functions only in SELECT or ORDER BY, not in WHERE. So the
		// predicate becomes a 0/1 column with a random quoted name, carried in nestedColumns, and
		// the filter only tests that column for 1.
		if (expression.isWindowFunction()) {
			var name = SqlServer.generateRandomIdentifier("con");
			var filterColumn = StringTemplate.format("CASE WHEN ${condition} THEN 1 ELSE 0 END AS ${name}")
					.put("condition", visitor.toSql())
					.put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(name))
					.build();
			return new FilterPart(QuerySpecification.newInstance(IdentifierEnquoterMSSQL.ENQUOTER.enquote(name) + " = 1 "),
					Collections.singletonList(filterColumn));
		}
		return new FilterPart(QuerySpecification.newInstance(visitor.toSql()));
	}

	/**
	 * Selects every dataset field by its quoted internal name from the source and sorts by the
	 * requested fields, each resolved by name to its internal name and wrapped by getOrderBy.
	 * OFFSET 0 with FETCH NEXT keeps the first limit rows; a limit of 10 yields "FETCH NEXT 10
	 * ROWS ONLY".
	 */
	private static String createLimitFilterSql(FilterParams.LimitFilter limitFilter, SqlServerDataset dataset) {
		var orderByFields = limitFilter.getOrderByFields();
		return new StringTemplate("SELECT ${fields} FROM (${source}) d " +
				"ORDER BY ${orderByFields} OFFSET 0 ROWS FETCH NEXT ${limit} ROWS ONLY")
				.put("fields", dataset.getFields().stream()
						.map(SqlServerField::getInternalName)
						.map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
						.collect(Collectors.joining(", ")))
				.put(SOURCE, dataset.getQuerySpec().getTableSource())
				.put("orderByFields", orderByFields.stream()
						.map(f -> f.getOrderBy(IdentifierEnquoterMSSQL.ENQUOTER.enquote(dataset.getField(f.getField()).getInternalName())))
						.collect(Collectors.joining(",")))
				.put("limit", limitFilter.getLimit())
				.build();
	}

	@Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
		// The receiver gets the finished dataset; all SQL generation and any table creation happen
		// inside executeTool.
		resultReceiver.update(executeTool(resultReceiver, toolServices.getQueryServiceProvider(), cancellationService));
	}

	public SqlServerDataset executeTool(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
		SqlServerDataset dataset = getDataset(resultReceiver, queryServiceProvider, cancellationService);
		// Null unless the condition tree holds a spatial condition with a target dataset. For a
		// limit filter it is always null, because such a condition is neither Compound nor
		// Spatial.
		FilterPart joinPart = createJoinExpressionForSpatialDatasetFilter(dataset, resultReceiver,
				queryServiceProvider, cancellationService);
		QuerySpecification filteredQuery;
		var condition = params.getParams().getCondition();
		// A limit filter replaces the whole query and keeps the source's declares and withs
		// through the second argument.
		if (condition instanceof FilterParams.LimitFilter) {
			filteredQuery = QuerySpecification.newInstance(createLimitFilterSql(((FilterParams.LimitFilter) condition), dataset), dataset.getQuerySpec());
		} else {
			FilterPart filterSpec = buildCondition(dataset, condition, queryServiceProvider, cancellationService);
			String subQuery;
			QuerySpecification combined;
			// buildCondition returns null only when the top-level condition is a spatial filter
			// with a target dataset, and in that case joinPart is non-null. The query is then just
			// the source joined to the matches.
			if (filterSpec == null) {
				subQuery = "SELECT [f].* FROM (${source}) [f] ${joinSpatialPart}";
				combined = QuerySpecification.combine(dataset, Objects.requireNonNull(joinPart).query);
			} else {
				if (filterSpec.nestedColumns.isEmpty()) {
					subQuery = "SELECT [f].* FROM (${source}) [f] ${joinSpatialPart}WHERE ${filter} ";
					combined = QuerySpecification.combine(dataset, filterSpec.query);
				} else {
					// Computed columns, such as window-function flags, are added in an inner
					// SELECT aliased [c], so the outer WHERE can refer to them by name.
					subQuery = "SELECT [f].* FROM (  SELECT [c].*, ${nestedColumns} FROM (${source}) [c]) [f] ${joinSpatialPart}WHERE ${filter} ";
					combined = QuerySpecification.combine(dataset, filterSpec.query);
				}
			}
			var template = new StringTemplate(subQuery)
				.put(SOURCE, dataset.getQuerySpec().getTableSource())
				.put("joinSpatialPart", joinPart == null ? "" : joinPart.query.getTableSource());
			if (filterSpec != null) {
				template.put("nestedColumns", filterSpec.nestedColumns.stream().collect(Collectors.joining(", ")));
				template.put("filter", filterSpec.query.getTableSource());
			}
			// The SQL text comes from the template, while the declares and withs come from
			// combining the dataset's query with the filter's query.
			filteredQuery = new QuerySpecification(template.build(), combined.getDeclares(), combined.getWiths());
		}
		State state = dataset.getState();
		Long created = dataset.getCreated();

		boolean isSpatialFilter = joinPart != null;
		// After the join, the spatial filter's matching keys are stored in a table and the result
		// joins the source to it. The result therefore no longer reads the target dataset, so the
		// state is mixed with STATIC and the created time becomes the earlier of the old one and
		// now.
		if (isSpatialFilter && executionType.equals(ExecutionType.WORKSPACE)) {
			state = State.mix(state, State.STATIC);
			created = State.earliest(created, Instant.now().toEpochMilli());
			String resultQuery = generateResultQueryForSpatialFilter(dataset, resultReceiver, joinPart, filteredQuery, cancellationService);
			filteredQuery = QuerySpecification.newInstance(resultQuery, dataset.getQuerySpec());
		}

		// This first dataset is built only so createEntityTypesAndUpdateExtent can derive
		// per-entity queries over the filtered SQL; it is not returned.
		List<String> columns = dataset.getEntityTypes().stream().map(
				EntityType::getFields).flatMap(Collection::stream).map(SqlServerField::getInternalName).
				collect(Collectors.toList());
		SqlServerDataset filtered = new SqlServerDataset.Builder().
				withEntityTypes(dataset.getEntityTypes())
				.withConnectorId(dataset.getConnectorId())
				.withSource(new SqlServerSourceSql(filteredQuery, columns, dataset.getSource())).build();
		List<EntityType<SqlServerField>> entityTypes = createEntityTypesAndUpdateExtent(filtered, cancellationService);

		// The column list is rebuilt from the updated entity types, so the returned source matches
		// the fields that carry the new extents.
		columns = entityTypes.stream().map(
				EntityType::getFields).flatMap(Collection::stream).map(SqlServerField::getInternalName).
				collect(Collectors.toList());
		SqlServerSourceSql source = new SqlServerSourceSql(filteredQuery, columns, dataset.getSource());

		// Name, source items, state and created time come from the input, and relationships are
		// recomputed against the new entity types.
		return new SqlServerDataset.Builder()
				.withName(dataset.getName())
				.withConnectorId(dataset.getConnectorId())
				.withEntityTypes(entityTypes)
				.withSourceItems(dataset.getSourceItems())
				.withState(state)
				.withCreated(created)
				.withRelationships(CardinalityService.getUpdatedRelationships(dataset.getRelationships(),
						entityTypes))
				.withSource(source).build();

	}

	/**
	 * Resolves the input dataset id through the ResultProvider and hands it to the importer, which
	 * returns the SqlServerDataset whose query the generated SQL wraps.
	 */
	protected SqlServerDataset getDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider,
										  CancellationService cancellationService) {
		Dataset<? extends Field> inDataset = resultProvider.get(params.getParams().getInDataset(),
				Dataset.class);
		return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
	}

	/**
	 * Same lookup for any dataset id; buildSpatialDatasets uses it to load the target of a spatial
	 * filter.
	 */
	protected SqlServerDataset getDataset(String datasetId, ResultReceiver resultReceiver,
										  QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
		Dataset<? extends Field> inDataset = resultProvider.get(datasetId, Dataset.class);
		return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
	}

	private FilterPart createJoinExpressionForSpatialDatasetFilter(SqlServerDataset dataset,
																   ResultReceiver resultReceiver,
																   QueryServiceProvider queryServiceProvider,
																   CancellationService cancellationService) {
		// Only the first match is used. Other spatial conditions with a target dataset reach
		// buildSpatial, which returns null for them, so buildCompound drops them.
		var spatialConditions = getSpatialDatasetFilter(params.getParams().getCondition());
		if (spatialConditions.isEmpty()) {
			return null;
		}
		return buildSpatialDatasets(dataset, spatialConditions.get(0), resultReceiver, queryServiceProvider, cancellationService);
	}

	/**
	 * The deque is used first in, first out (add appends, pop takes from the front), so the tree
	 * is walked breadth-first. A top-level spatial condition therefore comes before any nested
	 * one, and spatial conditions without a target dataset are skipped.
	 */
	private static List<FilterParams.Spatial> getSpatialDatasetFilter(FilterParams.Condition condition) {
		Deque<FilterParams.Condition> conditions = new ArrayDeque<>();
		conditions.add(condition);
		List<FilterParams.Spatial> spatialConditions = new ArrayList<>();
		while (!conditions.isEmpty()) {
			var current = conditions.pop();
			if (current instanceof FilterParams.Compound) {
				conditions.addAll(((FilterParams.Compound) current).getFilters());
			} else if (current instanceof FilterParams.Spatial && ((FilterParams.Spatial) current).getTargetDataset() != null) {
				spatialConditions.add(((FilterParams.Spatial) current));
			}
		}
		return spatialConditions;
	}

	/**
	 * Builds a subquery that returns the key fields of the left entity rows matching the spatial
	 * predicate against the target. It then joins that subquery as [sf] to the outer [f] on those
	 * keys.
	 */
	private FilterPart buildSpatialDatasets(SqlServerDataset leftDataset,
											FilterParams.Spatial condition, ResultReceiver resultReceiver,
											QueryServiceProvider queryServiceProvider,
											CancellationService cancellationService) {

		if (executionType == ExecutionType.QUERY) {
			throw new IllegalArgumentException("dataset filtering not supported in cross filter");
		}

		String targetDatasetId = condition.getTargetDataset().getDataset();
		SqlServerDataset target = getDataset(targetDatasetId, resultReceiver, queryServiceProvider, cancellationService);
		// The target geometry is cast or projected, when needed, to match the left field's type
		// and spatial reference before the predicate compares them.
		QuerySpecification projectedQuery = projectIfNecessary(leftDataset, target, condition, resultReceiver, cancellationService);
		SqlServerField field = leftDataset.getField(condition.getField());
		String opTemplate = getSpatialOperator(condition.getOperator());
		EntityType<SqlServerField> entityType =
				leftDataset.getEntityTypeForFields(Collections.singleton(field));
		List<String> keyFields = entityType.getKeyFields(leftDataset.getFields()).stream()
				.map(SqlServerField::getInternalName).collect(Collectors.toList());
		String targetGeometryInternalName = target.getField(condition.getTargetDataset().getGeometryField())
				.getInternalName();
		String joinSql = getSqlWithTargetDataset(leftDataset, condition, field, opTemplate,
				projectedQuery, targetGeometryInternalName, keyFields);
		String joinExpression = createJoinExpression(keyFields, "f", "sf");
		String query = new StringTemplate("INNER JOIN (${joinSql})" +
				IdentifierEnquoterMSSQL.ENQUOTER.enquote("sf") + " ON ${joinExpression}")
				.put("joinSql", joinSql).put("joinExpression", joinExpression).build();

		// A left row matching several target rows appears several times in [sf], so the join can
		// repeat rows; the GROUP BY in generateResultQueryForSpatialFilter collapses these. The
		// field's name is kept so that method can find the entity type again.
		return new FilterPart(QuerySpecification.newInstance(query, target.getQuerySpec()), field.getName());
	}

	/**
	 * Aliases the target as b and the source as j, filling g1 with j's geometry and g2 with b's
	 * geometry. Key fields of j are selected, so the result lists the source rows that meet the
	 * predicate.
	 */
	private static String getSqlWithTargetDataset(SqlServerDataset dataset,
												  FilterParams.Spatial condition, SqlServerField field,
												  String opTemplate, QuerySpecification projectedTargetQuery,
												  String targetGeometryInternalName, List<String> keyFields) {
		StringTemplate template;
		// Negated operators map to the positive SQL method, so negation is an anti-join. FULL JOIN
		// on the positive predicate, then keep rows with no target match, where b's geometry is
		// NULL. For NOT_INTERSECTS, source rows that intersect nothing are kept, and so are rows
		// whose own geometry is NULL.
		if (condition.getOperator().isNegated()) {
			template = new StringTemplate("SELECT ${fields} FROM (${target}) b " +
					"FULL JOIN (SELECT * FROM (${source}) t ) j ON " + opTemplate + "${condition} " +
					"WHERE ${g2} IS NULL");
		} else {
			template = new StringTemplate("SELECT ${fields} FROM (${target}) b " +
					"JOIN (SELECT * FROM (${source}) t ) j ON " + opTemplate + "${condition}");
		}
		template.put(CONDITION, "= 1").put("fields", keyFields.stream()
				.map(f -> "j." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f)).collect(Collectors.joining(",")))
				.put(SOURCE, dataset.getQuerySpec().getTableSource())
				.put("target", projectedTargetQuery.getTableSource())
				.put("g1", IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable("j", field.getInternalName())))
				.put("g2", IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable("b", targetGeometryInternalName)));

		return template.build();
	}

	/**
	 * Builds one equality per key, joined by AND. For keys id and sub with tables f and sf, the
	 * result is "[f].[id] = [sf].[id] AND [f].[sub] = [sf].[sub]" with the enquoter's quoting. An
	 * empty key collection yields an empty string.
	 */
	public static String createJoinExpression(Collection<String> keyFields, String tableA, String tableB) {
		return keyFields.stream().map(field -> new StringTemplate("${tableA}.${f} = ${tableB}.${f}")
				.put("tableA", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableA))
				.put("tableB", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tableB))
				.put("f", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field))
				.build()).collect(Collectors.joining(" AND "));
	}

	private String generateResultQueryForSpatialFilter(SqlServerDataset dataset,
													   ResultReceiver resultReceiver,
													   FilterPart joinPart,
													   QuerySpecification querySpecification,
													   CancellationService cancellationService) {
		CatalogTable tempTable = SqlServer.generateRandomTable(sqlRunner, "sp_df");
		// The new table is registered as a reference on the receiver before the SELECT … INTO
		// creates it.
		resultReceiver.addReference(new Reference(Reference.Type.TABLE, tempTable.getName()));
		SqlServerField geometryField = dataset.getField(joinPart.geometryFieldName);
		EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(Collections.singleton(geometryField));
		List<SqlServerField> keyFields = entityType.getKeyFields(dataset.getFields());
		String keyFieldsSql = keyFields.stream()
				.map(SqlServerField::getInternalName)
				.map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
				.collect(Collectors.joining(", "));

		// GROUP BY on the entity's key names removes the duplicates the spatial join can produce,
		// so each key is stored once.
		String sourceSQL = new StringTemplate("SELECT ${keys} FROM (${innerSQL}) p GROUP BY ${keys}")
				.put("keys", entityType.getKeyFieldNames().stream()
						.map(name -> "p." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(name))
						.collect(Collectors.joining(",")))
				.put("innerSQL", querySpecification.getTableSource())
				.build();

		StringTemplate create = new StringTemplate(CREATE_TABLE_SQL)
				.put("id", keyFieldsSql)
				.put("target", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTable))
				.put(SOURCE, sourceSQL);

		// Runs the CREATE with the filtered query's declares and withs, since the inner SQL may
		// refer to declared geometry variables.
		sqlRunner.execute(QuerySpecification.newInstance(create.build(), querySpecification), cancellationService);
		// The returned query joins the original source to the stored keys on every key field, so
		// it returns each filtered row once.
		return new StringTemplate("SELECT d.* FROM (${source}) d INNER JOIN " +
				"${tempTable} t ON (${keyField})")
				.put(SOURCE, dataset.getQuerySpec().getTableSource())
				.put("tempTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTable))
				.put("keyField", keyFields.stream()
						.map(k -> "d." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(k.getInternalName()) +
								" = t." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(k.getInternalName()))
						.collect(Collectors.joining(" and ")))
				.build();
	}

	/**
	 * Only in WORKSPACE execution: each geometry field gets an extent calculated over the filtered
	 * query, limited to its entity and that field. All other fields pass through unchanged, and
	 * each entity type is rebuilt with its original key field names.
	 */
	private List<EntityType<SqlServerField>> createEntityTypesAndUpdateExtent(SqlServerDataset
																					  dataset,
																			  CancellationService cancellationService) {
		return dataset.getEntityTypes().stream().map(e -> {
			var fields = e.getFields().stream().map(field -> {
				if (field.getType().equals(FieldType.GEOMETRY) && executionType == ExecutionType.WORKSPACE) {
					var entityQuery = dataset.getQuerySpec(e, Collections.singletonList(field));
					return createGeometryField(entityQuery, field, cancellationService);
				}
				return field;
			}).collect(Collectors.toList());
			return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
		}).collect(Collectors.toList());
	}

	/**
	 * Copies the field and replaces only its extent; the spatial reference and SQL Server type
	 * passed to the extent service are the field's own.
	 */
	private SqlServerField createGeometryField(QuerySpecification filteredQuery, SqlServerField field,
											   CancellationService cancellationService) {
		return new SqlServerField.Builder(field).withExtent(extentService.calculateExtent(filteredQuery,
				field.getInternalName(), field.getExtent().getSpatialReference(), field.getSqlServerType(), cancellationService)).build();

	}

	private FilterPart buildCondition(SqlServerDataset dataset, FilterParams.Condition condition,
									  QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
		FilterPart part = null;
		// Every condition that is not Compound, Attribute or ExpressionFilter is cast to Spatial.
		if (condition instanceof FilterParams.Compound) {
			part = buildCompound(dataset, ((FilterParams.Compound) condition), queryServiceProvider, cancellationService);
		} else if (condition instanceof FilterParams.Attribute) {
			part = buildAttribute(dataset, ((FilterParams.Attribute) condition), cancellationService);
		} else if (condition instanceof FilterParams.ExpressionFilter) {
			part = buildExpression(dataset, ((FilterParams.ExpressionFilter) condition), cancellationService);
		} else {
			part = buildSpatial(dataset, ((FilterParams.Spatial) condition));
		}
		return part;
	}

	/**
	 * Builds children recursively and joins their queries with the compound operator, each wrapped
	 * with parentheses. Null children (dataset-based spatial filters) are skipped, and all child
	 * computed columns are collected so the outer query adds them once.
	 */
	private FilterPart buildCompound(SqlServerDataset dataset, FilterParams.Compound condition,
									 QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {

		String op = condition.getOperator().equals(FilterParams.Compound.Operator.AND) ? " AND " : " OR ";
		List<QuerySpecification> filters = new ArrayList<>();
		List<String> nestedColumns = new ArrayList<>();
		for (FilterParams.Condition child : condition.getFilters()) {
			var filterPart = buildCondition(dataset, child, queryServiceProvider, cancellationService);
			if (filterPart != null) {
				filters.add(filterPart.query);
				nestedColumns.addAll(filterPart.nestedColumns);
			}
		}
		return new FilterPart(QuerySpecification.concat(filters, op, "(", ")"), nestedColumns);
	}

	private FilterPart buildAttribute(SqlServerDataset dataset, FilterParams.Attribute condition,
									  CancellationService cancellationService) {
		FilterPart filterPart = buildFilterPart(dataset, condition, cancellationService);
		SqlServerField conditionField = dataset.getField(condition.getField());
		// a "not equal" filter on text also keeps rows whose value is NULL
		if (condition.getOperator().equals(FilterParams.Attribute.Operator.NEQ) &&
				conditionField.getType().isText() && !condition.getValues().contains(null)) {
			// In SQL, NULL compared with <> is unknown, not true, so without the added EQ-null
			// branch those rows would be dropped. The two parts are OR'ed, for example "(city <>
			// value) OR (city is null)" in the visitor's wording.
			List<QuerySpecification> filters = new ArrayList<>();
			List<String> nestedColumns = new ArrayList<>();
			filters.add(filterPart.query);
			nestedColumns.addAll(filterPart.nestedColumns);
			var nullCondition = new FilterParams.Attribute(conditionField.getName(), FilterParams.Attribute.Operator.EQ,
					Collections.singletonList(null));
			var nullFilterPart = buildFilterPart(dataset, nullCondition, cancellationService);
			filters.add(nullFilterPart.query);
			nestedColumns.addAll(nullFilterPart.nestedColumns);

			return new FilterPart(QuerySpecification.concat(filters, " OR ", "(", ")"), nestedColumns);
		}
		return filterPart;
	}

	/**
	 * Maps fields by name. Collectors.toMap throws IllegalStateException if two fields share a
	 * name.
	 */
	private FilterPart buildFilterPart(SqlServerDataset dataset, FilterParams.Attribute condition,
									   CancellationService cancellationService) {
		Map<String, SqlServerField> fieldMap = dataset.getFields().stream()
				.collect(Collectors.toMap(AbstractField::getName, fld -> fld));
		Expression.Predicate predicate = Conditions.asPredicate(condition, fieldMap);
		var visitor = new SqlServerExpressionVisitorExt(dataset, new DateNumberFormatService(sqlRunner, cancellationService));
		predicate.accept(visitor);

		// Only fields that appear as direct FieldReference children of the predicate are passed to
		// the index service, which may add a database index as a side effect of building the
		// filter.
		List<SqlServerField> fields = predicate.getChildren().stream().filter(e -> e instanceof FieldReference)
				.map(FieldReference.class::cast)
				.map(f -> dataset.getField(f.getName()))
				.collect(Collectors.toList());
		indexService.newIndex(fields, dataset, cancellationService);
		return new FilterPart(QuerySpecification.newInstance(visitor.toSql()));
	}

	/**
	 * Handles spatial filters against a fixed geometry; conditions with a target dataset return
	 * null because executeTool joins them separately. In QUERY execution those conditions throw
	 * instead.
	 */
	private FilterPart buildSpatial(SqlServerDataset dataset, FilterParams.Spatial condition) {
		if (condition.getTargetDataset() != null && executionType == ExecutionType.QUERY) {
			throw new IllegalArgumentException("dataset filtering not supported in cross filter");
		}
		SqlServerField field = dataset.getField(condition.getField());
		String opTemplate = getSpatialOperator(condition.getOperator());
		if (condition.getTargetDataset() == null) {
			String var = SqlServer.generateRandomIdentifier("g_");
			String declare = declare(var, field, condition.getGeometry());
			StringTemplate template = new StringTemplate(" " + opTemplate + " ${condition}");
			// For CROSSES with a point or line geometry (dimension 0 or 1) against a polygon
			// field, the operands are swapped so the lower-dimensional geometry comes first,
			// giving "@g_x.STCrosses([f].[shape])".
			boolean reverseOperands = condition.getOperator() == FilterParams.Spatial.Operator.CROSSES &&
					condition.getGeometry().getGeometry().getDimension() <= 1 && field.getGeometryType() == GeometryType.POLYGON;
			String g1 = reverseOperands ? "@" + var :
					IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable("f", field.getInternalName()));
			String g2 = reverseOperands ? IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable("f", field.getInternalName())) :
					"@" + var;
			// Negation is direct here. NOT_WITHIN renders as "[f].[shape].STWithin(@g_x) != 1", so
			// rows whose geometry is NULL give an unknown result and are excluded.
			template.put(CONDITION, condition.getOperator().isNegated() ? "!= 1" : "= 1").put("g1", g1)
					.put("g2", g2).put("sField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));

			// The DECLARE for the geometry variable travels with the predicate as a
			// QuerySpecification declare, so it is emitted ahead of the final query.
			return new FilterPart(new QuerySpecification(template.build(),
					Sets.newHashSet(new QuerySpecification.Declare(declare, null)), Collections.emptyList()));
		}
		return null;
	}

	/**
	 * Same SRID with a different SQL Server type takes the cast path. Same SRID with matching
	 * types, left not geography, uses the target query as is. Every other case, including same
	 * SRID with both geography, projects into a new table, as round-earth when the left type is
	 * geography. For example, left geometry 3857 against target geometry 4326 projects to 3857 as
	 * flat geometry.
	 */
	private QuerySpecification projectIfNecessary(SqlServerDataset dataset, SqlServerDataset
			target, FilterParams.Spatial condition, ResultReceiver resultReceiver,
												  CancellationService cancellationService) {
		SqlServerField leftGeometry = dataset.getField(condition.getField());
		SqlServerField targetGeometry = target.getField(condition.getTargetDataset().getGeometryField());
		SpatialReferenceSqlServer leftSrid = leftGeometry.getExtent().getSpatialReference();
		SpatialReferenceSqlServer rightSrid = targetGeometry.getExtent().getSpatialReference();

		SqlServerType leftSqlServerType = leftGeometry.getSqlServerType();
		SqlServerType targetSqlserverType = targetGeometry.getSqlServerType();
		boolean isSameSpatialType = leftSqlServerType == targetSqlserverType;

		if (leftSrid.equals(rightSrid) && !isSameSpatialType) {
			return castSQLServerSpatialType(leftSqlServerType, target, targetGeometry, resultReceiver,
					cancellationService);
		}
		boolean saveAsRoundEarth = leftSqlServerType.equals(SqlServerType.GEOGRAPHY);
		if (leftSrid.equals(rightSrid) && !saveAsRoundEarth) {
			return target.getQuerySpec();
		}
		String geometryField = condition.getTargetDataset().getGeometryField();
		CatalogTable newTable = SqlServer.generateRandomTable(sqlRunner, "proj_");
		return projectService.getProjectedDataset(target, geometryField, leftSrid, saveAsRoundEarth, newTable,
				resultReceiver, cancellationService).getQuerySpec();
	}

	/**
	 * Converts the target geometry to the left type by a WKB round trip that keeps the target's
	 * SRID. The new table holds only a generated identity key and the converted shape, which is
	 * enough because the join reads only b's geometry.
	 */
	private QuerySpecification castSQLServerSpatialType(SqlServerType leftSqlServerType,
														SqlServerDataset target, SqlServerField targetGeometry, ResultReceiver resultReceiver,
														CancellationService cancellationService) {
		StringTemplate typeConversion;
		if (leftSqlServerType == SqlServerType.GEOGRAPHY) {
			typeConversion = new StringTemplate("geography::STGeomFromWKB(${name}.STAsBinary(), ${srid})");
		} else {
			typeConversion = new StringTemplate("geometry::STGeomFromWKB(${name}.STAsBinary(), ${srid})");
		}

		String typeConversionSql = typeConversion
				.put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetGeometry.getInternalName()))
				.put("srid", targetGeometry.getExtent().getSpatialReference().getDatabaseSRID())
				.build();
		CatalogTable newTable = SqlServer.generateRandomTable(sqlRunner, "proj_");
		resultReceiver.addReference(new Reference(Reference.Type.TABLE, newTable.getName()));

		// SELECT … INTO creates the table, and ALTER TABLE then adds a primary key on the identity
		// column.
		String template = "SELECT IDENTITY(INT, 1,1) AS ${generatedID}, * INTO ${newTable} " +
				"FROM (SELECT ${typeConversion} as ${shapeName} from (${source}) p) q;" +
				"ALTER TABLE ${newTable} ADD CONSTRAINT ${constraintName} PRIMARY KEY(${generatedID});";
		String generateIdName = SqlServer.getValidFieldName("id", Collections.singletonList(targetGeometry.getInternalName()));
		String constraintName = SqlServer.generateRandomIdentifier("PK_" + generateIdName);
		String convertedSql = new StringTemplate(template)
				.put("generatedID", IdentifierEnquoterMSSQL.ENQUOTER.enquote(generateIdName))
				.put("newTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(newTable))
				.put("typeConversion", typeConversionSql)
				.put("shapeName", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetGeometry.getInternalName()))
				.put(SOURCE, target.getQuerySpec().getTableSource())
				.put("constraintName", IdentifierEnquoterMSSQL.ENQUOTER.enquote(constraintName))
				.build();
		QuerySpecification createTableQuerySpec = QuerySpecification.newInstance(convertedSql, target.getQuerySpec());
		this.sqlRunner.execute(createTableQuerySpec, cancellationService);
		// A spatial index is built on the converted column, flagged as geography when the left
		// type is geography, to support the join predicate.
		SqlServerIndexService.createSpatialIndex(newTable.getName(),
				targetGeometry.getInternalName(), null, leftSqlServerType == SqlServerType.GEOGRAPHY,
				sqlRunner, cancellationService);
		return QuerySpecification.newInstance("SELECT * FROM " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(newTable));
	}


	/**
	 * Returns a template with ${g1} and ${g2} placeholders; callers append the comparison and fill
	 * the operands. Negated operators share the positive method, because callers apply negation
	 * with "!= 1" or an anti-join. ENVELOPE_INTERSECTS compares bounding boxes, INDEX_INTERSECTS
	 * uses SQL Server's index-based Filter method, and any other operator throws.
	 */
	public static String getSpatialOperator(FilterParams.Spatial.Operator operator) {
		String sql = "";
		switch (operator) {
			case INTERSECTS:
			case NOT_INTERSECTS:
				sql = "${g1}.STIntersects(${g2})";
				break;
			case WITHIN:
			case NOT_WITHIN:
				sql = "${g1}.STWithin(${g2})";
				break;
			case ENVELOPE_INTERSECTS:
				sql = "${g1}.STEnvelope().STIntersects( ${g2}.STEnvelope() )";
				break;
			case CROSSES:
				sql = "${g1}.STCrosses(${g2})";
				break;
			case TOUCHES:
				sql = "${g1}.STTouches(${g2})";
				break;
			case CONTAINS:
				sql = "${g1}.STContains(${g2})";
				break;
			case OVERLAPS:
				sql = "${g1}.STOverlaps(${g2})";
				break;
			case INDEX_INTERSECTS:
				sql = "${g1}.Filter(${g2})";
				break;
			default:
				throw InsightsException.unknown("Unsupported operator: " + operator);
		}
		return sql;
	}

	/**
	 * Output of one condition builder: the predicate or join SQL with its declares and withs, the
	 * computed columns the predicate needs, and, only for dataset-based spatial joins, the left
	 * geometry field name.
	 */
	private static final class FilterPart {
		private final QuerySpecification query;
		private final List<String> nestedColumns;
		private final String geometryFieldName;

		private FilterPart(QuerySpecification query) {
			this(query, Collections.emptyList());
		}

		private FilterPart(QuerySpecification query, List<String> nestedColumns) {
			this.query = query;
			this.nestedColumns = ListUtils.newList(nestedColumns);
			this.geometryFieldName = null;
		}

		private FilterPart(QuerySpecification query, String geometryFieldName) {
			this.query = query;
			this.nestedColumns = Collections.emptyList();
			this.geometryFieldName = geometryFieldName;
		}
	}
}
