/*
 * Oracle version of the append-geometry analysis, which gives each row of a source dataset a
 * geometry and key taken from an append dataset by matching join fields. createBridgeTable writes
 * a table that maps each source key to one append key and indexes it. generateResultSql left-joins
 * the source query, that bridge table and the append query to add the new key and shape columns,
 * so the bridge must exist before the returned SQL runs. getQueryWithMatchingExistingPoints copies
 * the append rows into a scratch table and has a helper adjust its key column. The remaining
 * methods give the base class Oracle query specs, field names, source objects and random table
 * names.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.AppendGeometryToolBase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;
import static com.esri.insights.oracle.SpatialType.SDO_GEOMETRY;
import static com.esri.insights.oracle.dataset.QuerySpecification.combine;
import static com.esri.insights.oracle.dataset.QuerySpecification.newInstance;
import static com.esri.insights.oracle.utils.OracleUtils.generateRandomTable;

public class AppendGeometryTool extends AppendGeometryToolBase<OracleField, OracleDataset, SpatialReferenceSde, OracleRunner, QuerySpecification> {

	/**
	 * Runs every CREATE statement here and also supplies the random names for scratch tables.
	 */
	private final OracleRunner sqlRunner;
	/**
	 * Builds indexes on the scratch tables so that the later joins on key columns are indexed.
	 */
	private final OracleIndexService indexService;

	public AppendGeometryTool(Dataset<? extends Field> dataset,
			Dataset<? extends Field> appendDataset,
			AppendGeometryParameters parameters,
			OracleRunner sqlRunner,
			DatasetImporterOracle datasetImporter,
			OracleIndexService indexService) {
		super(dataset, appendDataset, parameters, datasetImporter);
		this.sqlRunner = sqlRunner;
		this.indexService = indexService;
	}

	@Override
	protected QuerySpecification getDatasetQuery(OracleDataset dataset) {
		// Returns the dataset's whole query, with no field restriction.
		return dataset.getQuerySpec();
	}

	@Override
	public QuerySpecification getDatasetQueryForFields(OracleDataset dataset, List<OracleField> fields) {
		// The entity type is worked out from the requested fields first, because the restricted
		// query spec is built from that entity type together with the fields.
		EntityType<OracleField> entityType = dataset.getEntityTypeForFields(fields);
		return dataset.getQuerySpec(entityType, fields);
	}

	@Override
	protected void createBridgeTable(CatalogTable bridgeTable, OracleField newKeyField, QuerySpecification sourceQuery, QuerySpecification appendQuery,
			ResultReceiver resultReceiver,
			CancellationService cancellationService) {

		OracleField appendKeyField = getAppendKeyField();

		// The source key may span several columns. Each one becomes a GROUP BY column and a bridge
		// column.
		List<OracleField> sourceKeyFields = getSourceKeyFields();

		// The null-safe join condition pairs rows whose join field is NULL on both sides, which
		// plain equality would drop. If several fields are given they must all match. A source row
		// matching several append rows gets a single bridge row, keyed to the lowest matching key.
		String sql = format("CREATE TABLE ${bridgeTable} AS " +
				"SELECT * FROM ( SELECT ${sourceKeys},MIN(t.${appendKey}) as ${newKey} FROM (${sourceQuery}) S JOIN (${appendQuery}) T ON ${joinFields} GROUP BY ${sourceKeys}) BT")
				.put("bridgeTable", ENQUOTER.enquote(bridgeTable))
				.put("sourceQuery", sourceQuery.getTableSource())
				.put("appendQuery", appendQuery.getTableSource())
				.put("sourceKeys", sourceKeyFields.stream()
						.map(f -> "S." + ENQUOTER.enquote(f.getInternalName()))
						.collect(Collectors.joining(",")))
				.put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
				.put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
				.put("joinFields", params.getJoinFields().stream()
						.map(f -> String.format("(S.%1$s=T.%2$s OR (S.%1$s IS NULL AND T.%2$s IS NULL))",
								ENQUOTER.enquote(sourceDataset.getField(f).getInternalName()),
								ENQUOTER.enquote(geometryDataset.getField(f).getInternalName())))
						.collect(Collectors.joining(" AND ")))
				.build();

		// Both subqueries are inlined as text, so the statement runs with a spec that combines the
		// source and append specs rather than either one alone.
		QuerySpecification combined = combine(sourceQuery, appendQuery);

		sqlRunner.execute(newInstance(sql, combined), cancellationService);

		List<String> keyFields = sourceKeyFields.stream()
				.map(OracleField::getInternalName)
				.collect(Collectors.toList());

		// Two separate indexes match the two joins in generateResultSql: source keys join back to
		// the source, and the new key joins to the append key.
		indexService.newIndex(null, bridgeTable.getName(), keyFields, cancellationService);
		indexService.newIndex(null, bridgeTable.getName(), List.of(newKeyField.getInternalName()), cancellationService);


	}

	@Override
	protected QuerySpecification generateResultSql(CatalogTable bridgeTable, OracleField newKeyField, OracleField newShapeField, QuerySpecification sourceQuery,
			QuerySpecification appendQuery) {

		OracleField appendKeyField = getAppendKeyField();
		// The geometry column is looked up by the parameter's field name in the append dataset and
		// read from alias t in the result.
		OracleField appendGeometryField = geometryDataset.getField(params.getGeometryField());

		List<OracleField> sourceKeyFields = getSourceKeyFields();

		// The bridge columns keep the source key names because the CREATE statement selected S.key
		// without an alias. The ON clause therefore pairs s.key with bridge.key for each key
		// column using plain equality, for example s."A" = bridge."A" AND s."B" = bridge."B" for
		// keys A and B. A source row whose key is NULL matches no bridge row and gets NULL for the
		// new key and shape.
		QuerySpecification combined = combine(sourceQuery, appendQuery);

		// Both joins are LEFT so every source row is kept. Rows with no bridge entry get NULL for
		// the new key and the new shape. The bridge holds at most one row per source key, so
		// source rows are not repeated.
		return newInstance(
				format("SELECT s.*,${newKey},t.${appendGeometry} as ${newShape}  FROM (${sourceQuery}) s LEFT JOIN ${bridgeTable} ON ${sourceKeys} " +
						"LEFT JOIN (${appendQuery}) t   ON t.${appendKey}=${newKey}")
						.put("bridgeTable", ENQUOTER.enquote(bridgeTable))
						.put("newKey", ENQUOTER.enquote(newKeyField.getInternalName()))
						.put("newShape", ENQUOTER.enquote(newShapeField.getInternalName()))
						.put("appendKey", ENQUOTER.enquote(appendKeyField.getInternalName()))
						.put("appendGeometry", ENQUOTER.enquote(appendGeometryField.getInternalName()))
						.put("sourceQuery", sourceQuery.getTableSource())
						.put("appendQuery", appendQuery.getTableSource())
						.put("sourceKeys", sourceKeyFields.stream()
								.map(f -> ENQUOTER.enquote(f.getInternalName()))
								.map(f -> "s." + f + " = " + ENQUOTER.enquote(bridgeTable) + "." + f)
								.collect(Collectors.joining(" AND ")))
						.build(), combined);


	}

	@Override
	protected OracleDataset createResultDataset(
			QuerySpecification resultSql, OracleField newKeyField, OracleField newShapeField,
			OracleDataset sourceDataset,
			SourceJoin<QuerySpecification> source, CancellationService cancellationService) {

		List<OracleField> sourceKeyFields = getSourceKeyFields();

		// Join-field names are resolved against the source dataset because the result keeps the
		// source rows and their columns.
		List<OracleField> sourceJoinFields = params.getJoinFields().stream()
				.map(sourceDataset::getField)
				.collect(Collectors.toList());

		// This entity type, the join fields and the key fields let the helper describe the result
		// rows as source entities that gain the new key and shape columns.
		EntityType<OracleField> sourceEntityType = sourceDataset.getEntityTypeForFields(sourceJoinFields);

		return AppendGeometryUtils.createResultDataset(sqlRunner, sourceDataset, sourceEntityType, sourceJoinFields, newKeyField, sourceKeyFields, resultSql,
				newShapeField, params.isNormalize(), source, cancellationService);
	}

	@Override
	protected QuerySpecification getQueryWithMatchingExistingPoints(OracleDataset sourceDataset, OracleDataset appendDataset,
			ResultReceiver resultReceiver, CancellationService cancellationService) {

		// A uniquely named scratch table, prefixed append_shape_, holds a physical copy of the
		// append rows.
		CatalogTable shapeTable = generateRandomTable(sqlRunner, "append_shape_");

		// The copy turns the append query into a real table, so the helper can change its key
		// column, which a subquery would not allow.
		String sql = format("CREATE TABLE ${shapeTable} AS SELECT * FROM (${appendQuery}) s")
				.put("shapeTable", ENQUOTER.enquote(shapeTable))
				.put("appendQuery", appendDataset.getQuerySpec().getTableSource())
				.build();

		OracleField appendKeyField = getAppendKeyField();

		sqlRunner.execute(newInstance(sql, appendDataset.getQuerySpec()), cancellationService);

		// The append key is indexed before the helper runs, so the key-column work it does on this
		// table can use the index.
		indexService.newIndex(null, shapeTable.getName(), List.of(appendKeyField.getInternalName()), cancellationService);

		OracleField appendGeometry = appendDataset.getField(params.getGeometryField());

		// The target spatial type decides which spatial function set the helper uses. SDO_GEOMETRY
		// selects the SDO functions, and every other type falls back to the ST functions.
		SpatialType spatialType = OracleUtils.getTargetSpatialType(appendDataset, appendGeometry.getSpatialType());

		SpatialFunctions ogcFunctions = spatialType == SDO_GEOMETRY ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;

		// The spatial reference and internal column name of the append geometry are passed on so
		// the helper can compare the copied shapes with the source dataset's existing points.
		AppendGeometryUtils.updateKeyFieldInShapeTableToMatchExistingPoints(sourceDataset,
				appendGeometry.getExtent().getSpatialReference(), appendGeometry.getInternalName(),
				appendKeyField, ogcFunctions, shapeTable, sqlRunner, cancellationService);

		String finalSql = format("SELECT * FROM ${shapeTable}")
				.put("shapeTable", ENQUOTER.enquote(shapeTable))
				.build();

		// The query reads only the scratch table but keeps the append dataset's spec as its
		// context, so callers treat it like the append query.
		return newInstance(finalSql, appendDataset.getQuerySpec());
	}

	@Override
	protected OracleField cloneFieldWithName(OracleDataset dataset, OracleField field, String name) {
		// The name service is seeded with the dataset's current fields, so the internal name it
		// generates is chosen with the existing columns in view.
		OracleInternalFieldNameService fieldNameService = new OracleInternalFieldNameService(dataset.getFields());

		// The display name is made valid against the set of names already in the dataset before
		// any internal name is derived from it.
		String newFieldName = OracleUtils.getValidFieldName(name, dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));

		// The builder copies every other property of the original field and replaces only the
		// display name and the internal name.
		return new OracleField.Builder(field).withName(newFieldName).withInternalName(fieldNameService.generateInternalName(newFieldName)).build();
	}

	@Override
	protected String getValidFieldName(String fieldName, Set<String> otherNames) {
		// Oracle's naming rules live in OracleUtils, which cloneFieldWithName also uses, so both
		// paths produce names the same way.
		return OracleUtils.getValidFieldName(fieldName, otherNames);
	}

	@Override
	protected OracleSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
		return new OracleSourceTable(table, columns);
	}

	@Override
	protected OracleSourceJoin buildSourceJoin(QuerySpecification querySpec, SourceDatabase<QuerySpecification> leftSource,
			SourceDatabase<QuerySpecification> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions,
			Map<String, String> renamedColumns) {
		return new OracleSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
	}

	@Override
	protected OracleSourceSql buildSourceSql(Source source, List<String> columns, QuerySpecification querySpec) {
		// The constructor takes the query spec first, so the arguments are reordered from this
		// method's parameter order.
		return new OracleSourceSql(querySpec, columns, source);
	}

	@Override
	protected CatalogTable generateCatalogTable(String prefix) {
		// Same generator as the append_shape_ table, with the prefix supplied by the base class.
		return generateRandomTable(sqlRunner, prefix);
	}
}
