/*
 * Turns the output of a geoprocessing tool, which is a stream of features plus their layer field
 * and geometry descriptions, into a dataset backed by a new SQL Server table. generateDataset
 * drives the path: it picks a random table, derives SQL Server fields from the layer fields and
 * the geometry field, and loads the features into that table. It then builds result fields, either
 * renamed through a name map or kept as they are, plus SQL fragments that compute date components
 * at query time. The query, the column lists and a single entity type are wrapped into a static
 * dataset. getFeatureCount separately counts the rows that a query specification returns.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DataLoaderSqlServer;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;
import com.esri.insights.sqlserver.utils.FieldCreator;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Utilities shared by various GPTools. This is a helper class to allow for
 * methods to be shared by logic and GPTools
 */
public final class SqlServerGPToolUtils {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private SqlServerGPToolUtils() {
	}

	/**
	 * Persist the feature iterator to the given table
	 *
	 * @param resultsTableName the table that will hold the saved features
	 * @param sqlRunner        SQL Runner
	 * @param fields           the field for the service feature set to extract from
	 *                         the input feature set
	 * @param featureIterator  the features to save
	 * @return table holding the saved features
	 */
	private static CatalogTable saveToUserManaged(CatalogTable resultsTableName, SQLServerSQLRunner sqlRunner,
			List<SqlServerField> fields, List<SqlServerField> keyFields, Iterator<Feature> featureIterator,
			CancellationService cancellationService) {
		// The loader writes only the fields passed in; generateDataset passes the list with child
		// fields removed, since those are computed in SQL rather than stored.
		DataLoaderSqlServer dataLoader = new DataLoaderSqlServer(resultsTableName, sqlRunner, fields, keyFields, false,
				cancellationService);
		dataLoader.loadData(featureIterator);
		// Returns the table it was given; loading writes rows into it and does not create another
		// table.
		return resultsTableName;
	}

	public static Integer getFeatureCount(SQLRunner sqlRunner, QuerySpecification querySpec,
			CancellationService cancellationService) {
		// Counts rows by wrapping the specification's table source as a derived table, and SQL
		// Server requires an alias (here d) on a subquery in FROM.
		QuerySpecification countSpec = QuerySpecification.newInstance(
				format("SELECT Count(*) FROM (%s) d", querySpec.getTableSource()), querySpec);
		// The runner must actually be a SQLServerSQLRunner or this cast throws ClassCastException.
		return ((SQLServerSQLRunner) sqlRunner).query(countSpec, rs -> {
			// A COUNT(*) without GROUP BY yields exactly one row, so advancing once is enough
			// before reading column 1.
			rs.next();
			return rs.getInt(1);
		}, cancellationService);
	}

	/**
	 * Creates a dataset for the given table.
	 * 
	 * @param featureLayerFields        - Feature Layer fields
	 * @param featureLayerGeometryField - Feature Layer geometry fields
	 * @param featureIterator           - Feature iterator
	 * @param keyFieldName              - key field name
	 * @param inputDataset              - The input dataset
	 * @param sqlRunner                 - The sql runner
	 * @param outGeometryName           - Sets the output geometry field name
	 * @param datasetName               - The service name
	 * @param where                     - the where clause so subsequent selects can
	 *                                  include this
	 * @param fieldMap                  - FieldNameMap used to rename fields to the
	 *                                  string request
	 * @param resultReceiver            - A reference is added for the table name.
	 * @return the generated dataset
	 */
	public static SqlServerDataset generateDataset(Collection<Field> featureLayerFields,
			FeatureLayerGeometryField featureLayerGeometryField, Iterator<Feature> featureIterator,
			String keyFieldName, Dataset<SqlServerField> inputDataset, SQLServerSQLRunner sqlRunner,
			String outGeometryName, String datasetName, String where, Map<String, SqlServerField> fieldMap,
			ResultReceiver resultReceiver, CancellationService cancellationService) {

		// table name without quotes
		CatalogTable table = SqlServer.generateRandomTable(sqlRunner, "gp_");
		// The table is registered with the receiver before any column or row exists, so it is
		// tracked even when a later step throws.
		resultReceiver.addReference(new Reference(Reference.Type.TABLE, table.getName()));

		List<SqlServerField> fields = createFields(inputDataset, featureLayerFields, featureLayerGeometryField,
				outGeometryName, table);
		// Key fields are matched by exact, case-sensitive name; a key name that matches nothing
		// yields an empty key list.
		List<SqlServerField> keyFields = fields.stream()
				.filter(f -> keyFieldName.equals(f.getName()))
				.collect(toList());

		// Drops each field whose name is listed as a child of some field, such as date components;
		// if a date field lists children a and b, then a and b are not stored in the table.
		List<SqlServerField> fieldsMinusChildren = fields.stream()
				.filter(usedField -> fields.stream()
						.map(AbstractField::getChildFields)
						.flatMap(Collection::stream)
						.noneMatch(f -> usedField.getName().equals(f)))
				.collect(toList());

		CatalogTable resultTable = saveToUserManaged(table, sqlRunner, fieldsMinusChildren, keyFields, featureIterator,
				cancellationService);

		List<String> datePartSql = new ArrayList<>();
		final Map<SqlServerField, SqlServerField> renamedFields;
		// Without a name map, every created field keeps its name, children included, and only date
		// SQL is produced; with a map, only the stored fields are renamed and fresh date
		// components are generated for mapped date fields.
		if (fieldMap == null || fieldMap.isEmpty()) {
			renamedFields = createResultFieldsWithoutRenaming(fields, datePartSql);
		}
		else {
			renamedFields = createResultFields(fieldsMinusChildren, fieldMap, datePartSql);
		}

		// Keys are looked up through the renaming so the entity type refers to output names; every
		// key field must appear as a key in renamedFields.
		List<String> renamedKeys = keyFields.stream()
				.map(k -> renamedFields.get(k)
						.getName())
				.collect(toList());
		EntityType<SqlServerField> entityType = new EntityType<>(renamedKeys, renamedFields.values());

		QuerySpecification querySpec;

		// Date component columns do not exist in the table, so they are appended to the SELECT as
		// computed expressions; the where text follows the table name verbatim, so it must hold
		// its own WHERE keyword or be empty.
		if (datePartSql.isEmpty()) {
			querySpec = new QuerySpecification(format(
					"SELECT * FROM %s %s",
					IdentifierEnquoterMSSQL.ENQUOTER.enquote(resultTable),
					where), null, null);
		}
		else {
			querySpec = new QuerySpecification(format(
					"SELECT *, %s FROM %s %s",
					StringUtils.join(datePartSql, ", "),
					IdentifierEnquoterMSSQL.ENQUOTER.enquote(resultTable),
					where), null, null);
		}

		// Internal names of all entity fields, computed date components included, describe the
		// columns the query returns.
		List<String> finalColumns = entityType.getFields().stream()
				.map(SqlServerField::getInternalName)
				.collect(toList());

		SqlServerSourceTable sourceTable;
		if (datePartSql.isEmpty()) {
			sourceTable = new SqlServerSourceTable(resultTable, finalColumns);
		}
		else {
			// When date parts exist, the physical table has only the stored columns, so the source
			// table lists those rather than the computed ones.
			List<String> tableColumns = fieldsMinusChildren.stream()
					.map(SqlServerField::getInternalName)
					.collect(toList());
			sourceTable = new SqlServerSourceTable(resultTable, tableColumns);
		}

		SourceDatabase<QuerySpecification> source = new SqlServerSourceSql(querySpec, finalColumns, sourceTable);

		// The connector id is carried over from the input dataset; the result has one entity type
		// and no source items.
		return new SqlServerDataset.Builder()
				.withConnectorId(inputDataset.getConnectorId())
				.withEntityTypes(Collections.singletonList(entityType))
				.withName(datasetName)
				.withSourceItems(null)
				.withState(State.STATIC)
				.withSource(source)
				.build();
	}

	/**
	 * Mapped fields take the map's name and alias, and unmapped fields are lowercased and made
	 * unique if they collide with a mapped name. Returns original-to-result pairs in input order,
	 * followed by any generated date components, and appends at most one date SQL fragment to
	 * datePartSql.
	 */
	private static Map<SqlServerField, SqlServerField> createResultFields(List<SqlServerField> inputFields,
			Map<String, SqlServerField> fieldMap, List<String> datePartSql) {
		// Names every input field will carry after mapping, so that generated names can avoid
		// them.
		Set<String> usedNames = inputFields.stream()
				.map(field -> {
							if (fieldMap.containsKey(field.getName())) {
								return fieldMap.get(field.getName())
										.getName();
							}
							else {
								return field.getName(); // Used for the date
								// component fields
							}
						}
				)
				.collect(toSet());
		// Output names already claimed by the map; an unmapped field whose lowercased name is in
		// this set must be renamed.
		Set<String> namesFromInput = fieldMap.values()
				.stream()
				.map(AbstractField::getName)
				.collect(toSet());

		Set<String> usedInternalNames = inputFields.stream()
				.map(SqlServerField::getInternalName)
				.collect(toSet());

		Map<SqlServerField, SqlServerField> renamedFields = new LinkedHashMap<>();
		List<SqlServerField> newDateComponentFields = new ArrayList<>();
		inputFields.forEach(f -> {
					if (!fieldMap.containsKey(f.getName())) {
						// The field has to be modified to match requirement
						// based on the names
						String fieldNameLowerCase = f.getName()
								.toLowerCase(Locale.ENGLISH);
						// Example: unmapped field COUNT lowercases to count; if a mapped field is
						// already named count, getUniqueName picks a name outside usedNames, and
						// that name is added to the claimed names.
						if (namesFromInput.contains(fieldNameLowerCase)) {
							String newName = FieldUtils.getUniqueName(fieldNameLowerCase, usedNames);
							namesFromInput.add(newName);
							renamedFields.put(f, new SqlServerField.Builder(f).withName(newName)
									.build());
						}
						else {
							renamedFields.put(f, new SqlServerField.Builder(f).withName(fieldNameLowerCase)
									.build());
						}
					}
					else {
						SqlServerField original = fieldMap.get(f.getName());
						SqlServerField newField = new SqlServerField.Builder(f)
								.withName(original.getName())
								.withAlias(original.getAlias())
								.build();

						// Mapped date fields become TIMESTAMP and gain freshly generated component
						// fields whose names avoid the used names and internal names.
						if (f.getType()
								.isDateType()) {
							newField = new SqlServerField.Builder(newField).withType(FieldType.TIMESTAMP)
									.build();
							// Components of all date fields accumulate in one list, so this start
							// index marks the slice produced for the current field, and only that
							// slice becomes its children.
							int firstComponentIndex = newDateComponentFields.size();
							newDateComponentFields.addAll(
									DateComponentUtils.createDateComponentFields(newField, usedNames, usedInternalNames)); // Date
							// names
							// will
							// be
							// populated

							newField = new SqlServerField.Builder(newField).withChildFields(
									newDateComponentFields.subList(firstComponentIndex, newDateComponentFields.size())
											.stream()
											.map(AbstractField::getName)
											.collect(toList()))
									.build();

						}

						renamedFields.put(f, newField);
					}

				}
		);
		if (!newDateComponentFields.isEmpty()) {
			// One SQL fragment covers the components of every date field; each component maps to
			// itself so it joins the entity type after the renamed fields.
			datePartSql.add(DateComponentUtils.createDateComponentsSql(newDateComponentFields));
			// Put the date component fields in the original key map in order
			// for entity
			// type creation
			newDateComponentFields.forEach(f -> renamedFields.put(f, f));
		}
		return renamedFields;
	}

	/**
	 * Maps each field to itself in input order and adds one date SQL fragment per date field,
	 * built from the fields named as its children. Two equal fields make the collector throw
	 * IllegalStateException.
	 */
	private static Map<SqlServerField, SqlServerField> createResultFieldsWithoutRenaming(
			List<SqlServerField> inputFields,
			List<String> datePartSql) {
		// Collected into a set, so the order of the date fragments is not tied to field order.
		Set<SqlServerField> dateFields = inputFields.stream()
				.filter(f -> f.getType()
						.isDateType())
				.collect(toSet());

		// Then create the date part sql
		for (SqlServerField dateField : dateFields) {
			// Then get any date component field
			List<SqlServerField> associatedDateComponent = inputFields.stream()
					.filter(f -> dateField.getChildFields()
							.contains(f.getName()))
					.collect(toList());
			// A date field whose children match no input field still adds a fragment, built from
			// an empty list.
			datePartSql.add(DateComponentUtils.createDateComponentsSql(associatedDateComponent));
		}

		return inputFields.stream()
				.collect(toMap(f -> f, Function.identity(),
						(u, v) -> {
							throw new IllegalStateException("duplicate key");
						}, LinkedHashMap::new));
	}

	/**
	 * Create list of fields to use for the table creation.
	 *
	 * @param inputDataset              - input dataset supplying the field aliases
	 * @param featureLayerFields        - esri fields
	 * @param fsGeometryField           - Feature service geometry field
	 * @param outGeometryName           - the name of the in memory geometry
	 *                                  field
	 * @param table                     - holding the saved features
	 * @return the converted sql server fields
	 */
	private static List<SqlServerField> createFields(
			Dataset<SqlServerField> inputDataset,
			Collection<Field> featureLayerFields,
			FeatureLayerGeometryField fsGeometryField,
			String outGeometryName, CatalogTable table) {
		// Alphanumeric fields come first and the geometry field, if any, comes last; the resulting
		// list is immutable.
		ImmutableList.Builder<SqlServerField> fieldBuilder = ImmutableList.builder();
		fieldBuilder.addAll(createAlphanumericFields(inputDataset, featureLayerFields, table));
		createGeometryField(fsGeometryField, table, outGeometryName).ifPresent(fieldBuilder::add);
		return fieldBuilder.build();
	}

	/**
	 * Converts each layer field in turn, passing FieldCreator the shared name sets and the fields
	 * built so far, so each call sees the results of earlier ones.
	 */
	private static List<SqlServerField> createAlphanumericFields(Dataset<SqlServerField> inputDataset,
																						Collection<Field> featureLayerFields,
																						CatalogTable table) {
		List<String> datePartSql = new ArrayList<>();
		Set<String> usedFieldNames = new HashSet<>();
		Set<String> usedInternalNames = new HashSet<>();
		List<SqlServerField> datasetFields = new ArrayList<>();
		for (Field field : featureLayerFields) {
			// The catalog column uses the layer field's own name and addresses the column in the
			// new table.
			CatalogId fieldCatalogId = CatalogId.createColumn(table.getSchema(), table.getName(), field.name);
			// When the input dataset has a field of the same name, its alias takes precedence over
			// the layer's alias.
			String originalAlias =  inputDataset.hasField(field.getName()) ? inputDataset.getField(field.getName()).getAlias() : field.alias;
			SqlServerField newField = FieldCreator.createField(field.getName(), originalAlias, FieldConverter.getDatasetFieldType(
					field),
					null,
					usedFieldNames,
					usedInternalNames,
					datePartSql,
					datasetFields,
					fieldCatalogId,
					null,
					false);
			datasetFields.add(newField);
		}
		return datasetFields;
	}

	private static Optional<SqlServerField> createGeometryField(
			FeatureLayerGeometryField fsGeometryField, CatalogTable table,
			String outGeometryName) {
		// Without a geometry name or type there is no geometry column, and the field list holds
		// only alphanumeric fields.
		if (fsGeometryField.getName() == null || fsGeometryField.getGeometryType() == null) {
			return Optional.empty();
		}

		// The extent is read without a check, so a geometry field that has a name and a type must
		// also carry an extent.
		Extent extent = fsGeometryField.getGeometryExtent();
		SpatialReference spatialReference = extent.getSpatialReference();
		ExtentSqlServer extentSqlServer = new ExtentSqlServer(extent.getXmin(), extent.getYmin(), extent.getXmax(),
				extent.getYmax(), SpatialReferenceSqlServer.createSpatialReferenceSqlServer(spatialReference));

		// The field is exposed under outGeometryName with alias Location, while its catalog id
		// points at the source geometry field's name.
		SqlServerField field =
				new SqlServerField.Builder(outGeometryName, FieldType.GEOMETRY)
						.withAlias("Location")
						.withGeometryType(fsGeometryField.getGeometryType())
						.withSqlServerType(SqlServerType.GEOMETRY)
						.withExtent(extentSqlServer)
						.withDrawingInfo(fsGeometryField.getDrawingInfo())
						.withDisplayField(fsGeometryField.getDisplayField())
						.withCatalogId(CatalogId.createColumn(
								table.getSchema(), table.getName(), fsGeometryField.getName()))
						.build();
		return Optional.of(field);
	}
}
