/*
 * Buffers every row's geometry by a fixed distance inside Oracle and publishes the result as a new
 * dataset. execute imports the input if needed, writes a new table that holds the key columns and
 * one buffer polygon per row, and builds a result query that joins this table back to the source's
 * non-geometry columns on the key fields. The buffer SQL is built from static helpers:
 * createBufferTableSQL picks the helper by spatial type, which then wraps the column in transform
 * and geodetic-buffer calls from the chosen SpatialFunctions. The new table is registered with the
 * ResultReceiver right after creation, and its indexes are built before the dataset is handed
 * over.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Creates a Buffer Geometric Tool for Oracle Datasets
 *
 */
public class BufferTool implements Tool {

	/**
	 * Fallback target when a projected system's underlying GCS reports a latest ID of 0.
	 */
	public static final int DEFAULT_WKID_GCS = 4326;
	/**
	 * Transform target passed down for every non-projected input.
	 */
	public static final int DEFAULT_WKID_PROJ = 3857;
	private final Dataset<? extends Field> inDataset;
	private final BufferParameters.Params bufferParameters;
	private final OracleRunner sqlRunner;
	private final OracleExtentService extentService;
	private final OracleIndexService indexService;
	private final DatasetImporterOracle datasetImporter;

	/**
	 * Only stores its arguments; nothing is read or checked until execute runs.
	 */
	public BufferTool(Dataset<? extends Field> inDataset, BufferParameters.Params parameters, OracleRunner sqlRunner,
							 OracleExtentService extentService, OracleIndexService indexService,
							 DatasetImporterOracle datasetImporter) {
		this.inDataset = inDataset;
		this.bufferParameters = parameters;
		this.extentService = extentService;
		this.indexService = indexService;
		this.sqlRunner = sqlRunner;
		this.datasetImporter = datasetImporter;
	}

	/**
	 * Builds one CREATE TABLE ... AS SELECT statement that copies the key columns and adds the
	 * buffer expression under the upper-cased, enquoted output column name. The source is the
	 * dataset's own table source wrapped as subquery d, so any filter it carries applies to the
	 * buffer too.
	 */
	private static String createBufferTableSQL(OracleDataset inDataset, EntityType<OracleField> sourceEntityType,
											   BufferParameters.Params bufferParameters, String bufferTable,
											   SpatialFunctions ogcFunctions) {
		OracleField geometryField = inDataset.getField(bufferParameters.getGeometryField());
		SpatialReferenceSde outSRef = geometryField.getExtent().getSpatialReference();
		SpatialReference coreSref = outSRef.toCoreSpatialReference();
		// The coordinate system type of the geometry field's extent decides both the transform
		// target and which branch the expression helpers take.
		boolean isProjected = coreSref.getCoordinateSystemType().equals(SpatialReference.Type.Projected);
		int transformSref;
		// Example: a projected field whose GCS has latest ID 0 gets 4326; one whose GCS has a
		// nonzero ID gets that ID; a geographic field always gets 3857.
		if (isProjected) {
			int latestId = coreSref.getGCS().getLatestID(); //for projected systems the ID is the underlying GCS
			transformSref = latestId != 0 ? latestId : DEFAULT_WKID_GCS;
		} else {
			transformSref = DEFAULT_WKID_PROJ;
		}

		String createTableWithProjection = "CREATE TABLE ${newTable} AS SELECT ${keyFields}, ${bufferExpression} AS ${buffer} "
				+ "FROM (${inputQuery}) d ";

		String createTableWithoutProjection = "CREATE TABLE ${newTable} AS SELECT ${keyFields}, ${bufferExpression} AS "
				+ "${buffer} FROM (${inputQuery}) d ";

		StringTemplate sqlTemplate;
		if (isProjected) {
			sqlTemplate = new StringTemplate(createTableWithProjection);
		} else {
			sqlTemplate = new StringTemplate(createTableWithoutProjection);
		}
		// Key columns are enquoted by internal name and comma-joined; they are later the join keys
		// of the result query, so table and query must agree on them.
		String keyFields = sourceEntityType.getKeyFields(inDataset.getFields()).stream()
				.map(field -> IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
				.collect(Collectors.joining(","));
		return sqlTemplate
				.put("newTable", bufferTable)
				.put("keyFields", keyFields)
				.put("inputQuery", inDataset.getQuerySpec().getTableSource())
				.put("bufferExpression", SpatialType.SDO_GEOMETRY.equals(geometryField.getSpatialType())
					? createBufferExpressionSDO(isProjected, geometryField, transformSref, outSRef, bufferParameters,
												ogcFunctions)
					: createBufferExpressionST(isProjected, geometryField, transformSref, outSRef, bufferParameters,
												ogcFunctions))
				.put("buffer", IdentifierEnquoterOracle.ENQUOTER.enquote(bufferParameters.getOutField()).toUpperCase(Locale.ENGLISH))
				.put("tableName", bufferTable)
				.build();
	}

	/**
	 * Converts the distance to meters once. For a projected source it transforms the enquoted
	 * column to transformSrid, buffers it geodetically there, and transforms the buffer back to
	 * the SDE SRID of the field's own reference, so the output column keeps the input's coordinate
	 * system. A non-projected source is buffered in place.
	 */
	private static String createBufferExpressionSDO(boolean isProjected, OracleField geometryField, int transformSrid,
													SpatialReferenceSde outSrid, BufferParameters.Params bufferParam,
													SpatialFunctions ogcFunctions) {
		double distanceInMeters = LinearUnit.from(bufferParam.getUnit())
												   .convertDistanceToMeters(bufferParam.getDistance());
		if (isProjected) {
			String transformedSource = ogcFunctions.ST_Transform(IdentifierEnquoterOracle.ENQUOTER
																		 .enquote(geometryField.getInternalName()),
																 transformSrid);
			String buffer = ogcFunctions.ST_GeodeticBuffer(transformedSource, distanceInMeters);
			return ogcFunctions.ST_Transform(buffer, outSrid.getSdesrid());
		} else {
			return ogcFunctions.ST_GeodeticBuffer(IdentifierEnquoterOracle.ENQUOTER
														  .enquote(geometryField.getInternalName()), distanceInMeters);
		}
	}

	/**
	 * Converts the distance to meters as the SDO variant does. When isProjected is false the
	 * column is transformed to transformSrid, buffered and transformed back to the SDE SRID of the
	 * output reference; when it is true the column is buffered directly.
	 */
	private static String createBufferExpressionST(boolean isProjected, OracleField geometryField, int transformSrid,
													SpatialReferenceSde outSrid, BufferParameters.Params bufferParam,
													SpatialFunctions ogcFunctions) {
		double distanceInMeters = LinearUnit.from(bufferParam.getUnit())
				.convertDistanceToMeters(bufferParam.getDistance());
		if (!isProjected) {
			String transformedSource = ogcFunctions.ST_Transform(IdentifierEnquoterOracle.ENQUOTER
																		 .enquote(geometryField.getInternalName()),
																 transformSrid);
			String buffer = ogcFunctions.ST_GeodeticBuffer(transformedSource, distanceInMeters);
			return ogcFunctions.ST_Transform(buffer, outSrid.getSdesrid());
		} else {
				return ogcFunctions.ST_GeodeticBuffer(IdentifierEnquoterOracle.ENQUOTER
														  .enquote(geometryField.getInternalName()), distanceInMeters);
		}
	}

	@Override
	public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
						CancellationService cancellationService) {

		// Returns an Oracle dataset whether or not the input already lives in this connector, so
		// all later SQL runs against it.
		OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver,
																 toolServices
																		 .getQueryServiceProvider(),
																 cancellationService);
		String bufferFieldName = bufferParameters.getGeometryField();
		OracleField bufferField = dataset.getField(bufferFieldName);
		// ST functions are used only for a GEOMETRY field whose spatial type is not SDO_GEOMETRY;
		// every other field, including non-GEOMETRY ones, gets the SDO functions.
		SpatialFunctions ogcFunctions = bufferField.getType() == FieldType.GEOMETRY && bufferField.getSpatialType() != SpatialType.SDO_GEOMETRY?
			SpatialFunctionsSTE.INSTANCE:SpatialFunctionsSDO.INSTANCE;
		EntityType<OracleField> sourceEntity = dataset
				.getEntityTypeForFields(Collections.singletonList(bufferField));
		// A random name with the BUFFER_ prefix keeps repeated runs from clashing on the same
		// table.
		String bufferTableName = OracleUtils.generateRandomTableIdentifier("BUFFER_");
		String bufferSQL = createBufferTableSQL(dataset, sourceEntity, bufferParameters, bufferTableName, ogcFunctions);
		sqlRunner.execute(bufferSQL, cancellationService);
		// Recorded as soon as the table exists, before the extent, index and dataset steps that
		// may still fail or be cancelled.
		resultReceiver.addReference(new Reference(Reference.Type.TABLE, bufferTableName));

		List<String> keyFields = sourceEntity.getKeyFields(dataset.getFields())
													   .stream()
													   .map(OracleField::getInternalName).collect(Collectors.toList());

		// Geometry fields are dropped here because the only geometry in the output is the new
		// buffer column.
		List<OracleField> fields = dataset.getRelatedFields(sourceEntity)
													   .stream()
													   .filter(f -> f.getType() != FieldType.GEOMETRY)
													   .collect(Collectors.toList());
		String resultQuery = createResultQuery(dataset, fields, bufferTableName, bufferParameters, keyFields);
		// The extent is read from the new table using the upper-cased column name, which matches
		// the name given to the buffer column in CREATE TABLE. It is computed in the input field's
		// spatial reference.
		ExtentSde extent = extentService
				.calculateExtent(bufferField.getSpatialType(),
								 bufferParameters.getOutField().toUpperCase(Locale.ENGLISH),
								 QuerySpecification.newInstance("SELECT * FROM " + bufferTableName),
								 bufferField.getExtent().getSpatialReference(), cancellationService);
		// The output field's internal name is the same upper-cased column name, so columns, extent
		// and spatial index all refer to one column.
		OracleField outputBufferField = new OracleField.Builder(bufferParameters.getOutField(),
																FieldType.GEOMETRY)
				.withInternalName(bufferParameters.getOutField().toUpperCase(Locale.ENGLISH))
				.withSpatialType(bufferField.getSpatialType())
				.withExtent(extent)
				.withAlias("Location")
				.withGeometryType(GeometryType.POLYGON).build();
		// Appended last, so the buffer comes after the non-geometry fields in the entity type and
		// the column list.
		fields.add(outputBufferField);

		// Keeps the source's key field names so the result is keyed like the input.
		EntityType<OracleField> entityType = new EntityType<>(sourceEntity.getKeyFieldNames(), fields);
		QuerySpecification querySpec = QuerySpecification.newInstance(resultQuery);
		List<String> columns = entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
		OracleSourceSql source = new OracleSourceSql(querySpec, columns, dataset.getSource());

		OracleDataset result = new OracleDataset.Builder()
				.withName(dataset.getName())
				.withConnectorId(dataset.getConnectorId())
				.withEntityTypes(Collections.singletonList(entityType))
				.withState(State.mix(dataset.getState(), State.STATIC))
				.withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
				.withSource(source)
				.build();

		// Indexes are built before update so the published dataset already has them.
		createIndexes(resultReceiver, outputBufferField, keyFields, bufferTableName, cancellationService);
		resultReceiver.update(result);
	}

	/**
	 * Wraps the source in a query that keeps only non-geometry columns as d and joins the buffer
	 * table as b on every key column.
	 */
	private static String createResultQuery(OracleDataset dataset, List<OracleField> outputFields,
											String bufferTableName, BufferParameters.Params bufferParameters, List<String> joinKeys) {
		QuerySpecification querySpec = dataset.getQuerySpec();
		StringTemplate sql = new StringTemplate("SELECT d.*, b.${buffer} FROM (${innerQuery}) d JOIN ${newTable} b ON "
														+ "${joinExpression} ");
		return sql
				.put("newTable", IdentifierEnquoterOracle.ENQUOTER.enquote(bufferTableName))
				.put("buffer", IdentifierEnquoterOracle.ENQUOTER.enquote(bufferParameters.getOutField()).toUpperCase(Locale.ENGLISH))
				.put("innerQuery", createSourceQueryWithoutGeometry(dataset, outputFields, querySpec.getTableSource()))
				.put("joinExpression", createJoinExpression(joinKeys))
				.build();
	}

	private static String createSourceQueryWithoutGeometry(OracleDataset dataset, List<OracleField> fieldsList,
														   String sql) {
		// Field names are resolved to internal names through the dataset; geometry fields are
		// filtered again, so callers may pass an unfiltered list.
		String fields = fieldsList.stream().filter(field -> FieldType.GEOMETRY != field.getType())
				.map(field -> IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(field.getName())
																				.getInternalName()))
				.collect(Collectors.joining(","));
		return new StringTemplate("SELECT ${fields} FROM ( SELECT * FROM (${source}) m) n").put("fields", fields).put("source", sql).build();
	}

	/**
	 * Example: keys A and B become b.A = d.A AND b.B = d.B, with each key enquoted.
	 */
	private static String createJoinExpression(List<String> joinKeys) {
		return joinKeys.stream()
				.map(field -> MessageFormat.format("b.{0} = d.{0}", IdentifierEnquoterOracle.ENQUOTER.enquote
						(field)))
				.collect(Collectors.joining(" AND "));
	}

	/**
	 * First builds a plain index over the key columns, which the result query joins on, then a
	 * spatial index on the buffer column. ST spatial types get an ST index; SDO_GEOMETRY gets an
	 * SDO index with the flag false. Both use the buffer field's extent reference.
	 */
	private void createIndexes(ResultReceiver resultReceiver,
							   OracleField bufferField,
							   List<String> keyFields,
							   String tableName, CancellationService cancellationService) {
		indexService.newIndex(null, tableName, keyFields, cancellationService);
		SpatialReferenceSde spRef = bufferField.getExtent().getSpatialReference();
		if (bufferField.getSpatialType() != SpatialType.SDO_GEOMETRY) {
			indexService.newSpatialIndexST(bufferField, tableName, spRef, cancellationService);
		} else {
			indexService.newSpatialIndexSDO(bufferField, tableName, false, spRef, cancellationService);
		}
	}
}
