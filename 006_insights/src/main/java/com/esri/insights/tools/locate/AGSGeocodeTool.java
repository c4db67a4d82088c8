/*
 * Geocodes the address columns of a hosted dataset through a geocode service and publishes the
 * result as a view that joins each source row to a point in a separate shape table. execute checks
 * the output field name, resolves the service's spatial reference, builds the shape table, counts
 * its rows, then streams records from the reader through the geocoder into the writer, updating
 * progress after each batch. createTables must run before the reader, writer and view steps
 * because it sets the shared shapeTable, keyField, newKeyField, outField, resultDataset and
 * viewSql. The writer's finish fills the geometry column before the view is created and the
 * dataset is registered.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.FeatureClass;
import com.esri.insights.SpatialReferenceFactorySDE;
import com.esri.insights.client.GeocodeService;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Connection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class AGSGeocodeTool extends LocateTool<GeocodeParameters> {
	/**
	 * Comma-joined, escaped internal names of the address columns, used as the column list and
	 * join key in the generated SQL.
	 */
	private String addressFieldsSql;

	/**
	 * Maps each dataset field used as an address input to the parameter key that names its role;
	 * built in createTables from params.addressFields.
	 */
	private Map<? extends Dataset.Field, String> addressFields;

 	/**
 	 * Running count of geocoded locations across all batches, used only to compute the progress
 	 * percentage.
 	 */
 	private final AtomicInteger processed = new AtomicInteger(0);

	/**
	 * Spatial reference of the geocode service after it is ensured in SDE; it is also returned as
	 * the target spatial reference and passed to the writer for building points.
	 */
	private FeatureClass.SpatialReference geocoderSpatialReference;

	public AGSGeocodeTool(GeocodeParameters parameters, ArcGISServerRelationalDataStoreContext ctx,
						  HostedDataset dataset) {
		super(parameters, ctx, dataset);
	}

	@Override
	protected Dataset execute(String outDataset) {
		// The geometry column is named after params.outField, so an existing field with that name
		// would collide.
		if (dataset.hasField(params.outField))
			throw new RuntimeException("duplicate field names");

		GeocodeService geocodeService = new GeocodeService(serviceUrlProvider.constructUrl(params.serviceUrl));

		geocoderSpatialReference = SpatialReferenceFactorySDE.ensureDefinedInSDE(geocodeService.getSpatialReference(), relationalDataStoreService);

		createTables(outDataset);

		// This counts rows in the shape table, so it is the number of distinct address
		// combinations or the number of source rows, depending on the layout createTables chose.
		int totalDistinctCount = getTotalDistinctCount();

		GeocodeTool geocodeTool = new GeocodeTool(geocodeService, params);
		AGSGeocodeReader agsGeocodeReader = new AGSGeocodeReader(relationalDataStoreService, shapeTable, totalDistinctCount,
				keyField, newKeyField, addressFields);

		TransferingQueue<Record> inputFeatures = agsGeocodeReader.readFeatures();

		TransferingQueue<List<Location>> geocodeResult = geocodeTool.geocode(inputFeatures)
				.transform("agol geocode locations update progress", locations -> {
					// Percentage of shape rows processed so far: with 400 rows and 100 locations
					// done, 100.0 / 400 * 100 rounds to 25.
					updateProgress((int) Math.round(100.0 / totalDistinctCount * processed.addAndGet(locations.size())));
					return locations;
				});

		AGSGeocodeWriter agsGeocodeWriter = new AGSGeocodeWriter(relationalDataStoreService, geocoderSpatialReference,
				shapeTable, totalDistinctCount, keyField, newKeyField, resultDataset, outField);

		// Blocks until the geocode queue is drained, so every x and y is written before finish
		// builds geometry from them.
		agsGeocodeWriter.writeValues(geocodeResult);

		agsGeocodeWriter.finish(geocodeTool.getInvalid());

		relationalDataStoreService.createView(resultDataset.getTable(), viewSql);

		workspace.updateDataset(resultDataset);

		resultDataset.createAndSetFeatureLayer(featureServiceService);
		
		return resultDataset;
	}

	/**
	 * Saves the progress on the result dataset and pushes it to the workspace; any failure is
	 * rethrown unchecked.
	 */
	private void updateProgress(Integer progress) {
		try {
			resultDataset.setProgress(progress);
			workspace.updateDataset(resultDataset);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void reportError(Exception ex) {
		throw new RuntimeException(ex);
	}

	@Override
	protected FeatureClass.SpatialReference getTargetSpatialReference() {
		return geocoderSpatialReference;
	}

	@Override
	protected void createTables(String outDataset) {
		// The dataset fields behind every address parameter, passed to getKeyField to choose the
		// key column.
		List<Dataset.Field> usedFields = params.addressFields.values().stream().map(f -> dataset.getField(f))
				.collect(Collectors.toList());

		shapeTable = relationalDataStoreService.generateSchemaTableName();
		keyField = dataset.getKeyField(usedFields);

		// Inverts the parameter map to field-to-role; Collectors.toMap throws
		// IllegalStateException if two parameters name the same dataset field.
		addressFields = params.addressFields.entrySet().stream().collect(Collectors
				.toMap(entry -> dataset.getField(entry.getValue()), Map.Entry::getKey));
		addressFieldsSql = addressFields.keySet().stream()
				.map(Dataset.Field::getInternalName)
				.map(SQLUtils::escapeIdentifier)
				.collect(Collectors.joining(","));

		try (AGSConnection connection = relationalDataStoreService.getConnection();
			 Statement stmt = connection.createStatement()) {
			// Returns a row only for address combinations that occur more than once, so a first
			// row from next() means duplicates exist; an empty dataset yields no rows and counts
			// as unique.
			String isUniqueSql = new StringTemplate("SELECT ${fields},COUNT(*) FROM ${table} GROUP BY ${fields} HAVING COUNT(*) > 1")
					.put("fields", addressFields.keySet().stream()
							.map(Dataset.Field::getInternalName)
							.map(SQLUtils::escapeIdentifier)
							.collect(Collectors.joining(",")))
					.put("table", SQLUtils.escapeIdentifier(dataset.getTable())).build();
			try (ResultSet rs = stmt.executeQuery(isUniqueSql)) {
				boolean notUnique = rs.next();
				rs.close();

				Dataset.Field.Simple geoField = getGeoField();

				// repeated address combinations decide how the shape table is keyed and joined
				String sql;
				// Example: a simple hosted dataset with repeated addresses, no normalize and no
				// geometry field geocodes each distinct combination once; fully unique addresses
				// without a geometry field get one shape row per source row keyed by the source
				// key; every other case takes the multi layout.
				if (dataset instanceof HostedDataset.Simple && notUnique && !params.normalize && geoField == null)
					sql = createSimpleSql(outDataset);
				else if (!notUnique && geoField == null)
					sql = createSimpleHasUniqueSql(outDataset);
				else
					sql = createMultiSql(outDataset);

				stmt.execute(sql);
			}
			// Refreshes the shape table's statistics after the bulk CREATE so later updates and
			// joins are planned on its real size.
			relationalDataStoreService.vacuumAnalyze(shapeTable);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds one shape row per distinct address combination, numbered 1 to n in random order by
	 * ROW_NUMBER, with empty x, y and geometry columns for the writer to fill.
	 */
	private String createSimpleSql(String outDataset) {
		resultDataset = AGSDatasetFactory.clone(dataset, outDataset,
				relationalDataStoreService.generateSchemaTableName(),
				dataset.computeState(Dataset.State.STATIC),
				dataset.getTimestamp(), workspace, relationalDataStoreService
		);
		// The shape-table key is named after the output field with an "_id" suffix, sanitized
		// against the result dataset's existing field names.
		newKeyField = PostgresSanitizer.getSanitizedFieldName(params.outField + "_id", resultDataset.getFields());
		outField = getNewGeometryField(resultDataset, params.outField);

		String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS " +
				"SELECT ROW_NUMBER() OVER (ORDER BY RANDOM()) AS ${newKeyField}, ${fields} " +
				"FROM (SELECT DISTINCT ${fields} FROM ${dataset}) d;\n" +
				"ALTER TABLE ${shapeTable} ADD COLUMN x NUMERIC(38,8), ADD COLUMN y NUMERIC(38,8), ADD COLUMN ${geometryField} SDE.ST_GEOMETRY;\n" +
				"CREATE INDEX ON ${shapeTable} (${newKeyField});\n" +
				"CREATE INDEX ON ${shapeTable} (${fields});\n")
				.put("shapeTable", SQLUtils.escapeIdentifier(shapeTable))
				.put("newKeyField", SQLUtils.escapeIdentifier(newKeyField))
				.put("fields", addressFieldsSql)
				.put("dataset", SQLUtils.escapeIdentifier(dataset.getTable()))
				.put("geometryField", SQLUtils.escapeIdentifier(outField.getInternalName())).build();

		// Joins on the address columns themselves, so every source row sharing a combination gets
		// the same point; under SQL USING semantics a row with a null address value matches
		// nothing and gets a null geometry.
		viewSql = new StringTemplate("SELECT t.*,s.${geometryField} FROM ${table} t " +
				"LEFT JOIN ${shapeTable} s USING (${fields})")
				.put("shapeTable", SQLUtils.escapeIdentifier(shapeTable))
				.put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
				.put("geometryField", SQLUtils.escapeIdentifier(outField.getInternalName()))
				.put("fields", addressFieldsSql).build();

		// Records that the result depends on both the source table and the shape table.
		workspace.addTableReference(resultDataset, dataset);
		workspace.addTableReference(resultDataset, shapeTable);

		return createTableSql;
	}

	private String createMultiSql(String outDataset) {
		resultDataset = AGSDatasetFactory.cloneAsMulti(dataset, outDataset,
				relationalDataStoreService.generateSchemaTableName(),
				dataset.computeState(Dataset.State.STATIC),
				dataset.getTimestamp(), workspace, relationalDataStoreService
		);

		newKeyField = PostgresSanitizer.getSanitizedFieldName(params.outField + "_id", resultDataset.getFields());
		outField = getNewGeometryField(resultDataset, params.outField);

		String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS " +
				"SELECT ROW_NUMBER() OVER (ORDER BY RANDOM()) AS ${newKeyField}, ${fields} " +
				"FROM (SELECT DISTINCT ${fields} FROM ${dataset}) d;\n" +
				"ALTER TABLE ${shapeTable} ADD COLUMN x NUMERIC(38,8), ADD COLUMN y NUMERIC(38,8), ADD COLUMN ${geometryField} SDE.ST_GEOMETRY;\n" +
				"CREATE INDEX ON ${shapeTable} (${newKeyField});\n" +
				"CREATE INDEX ON ${shapeTable} (${fields});\n")
				.put("shapeTable", SQLUtils.escapeIdentifier(shapeTable))
				.put("newKeyField", SQLUtils.escapeIdentifier(newKeyField))
				.put("fields", addressFieldsSql)
				.put("dataset", SQLUtils.escapeIdentifier(dataset.getTable()))
				.put("geometryField", SQLUtils.escapeIdentifier(outField.getInternalName())).build();

		// With normalize, the view exposes the shared per-address id. Otherwise ROW_NUMBER gives
		// every output row its own id. The LEFT JOIN keeps every source row; a row whose address
		// combination finds no shape row gets a null geometry.
		viewSql = new StringBuilder()
				.append("SELECT ")
				.append(params.normalize ? String.format(" %s, ", SQLUtils.escapeIdentifier(newKeyField))
						: String.format(" ROW_NUMBER() OVER () as %s, ", SQLUtils.escapeIdentifier(newKeyField)))
				.append(String.format("t.*, s.%s ", SQLUtils.escapeIdentifier(outField.getInternalName())))
				.append(" FROM ").append(SQLUtils.escapeIdentifier(dataset.getTable())).append(" t ")
				.append(" LEFT JOIN ").append(SQLUtils.escapeIdentifier(shapeTable))
				.append(" s USING (").append(addressFields.keySet().stream()
						.map(f -> SQLUtils.escapeIdentifier(f.getInternalName()))
						.collect(Collectors.joining(","))).append(")")
				.toString();

		workspace.addTableReference(resultDataset, dataset);
		workspace.addTableReference(resultDataset, shapeTable);

		return createTableSql;
	}

	/**
	 * Each address combination is unique here, so the shape table copies the source key and
	 * address columns row for row instead of numbering distinct combinations.
	 */
	private String createSimpleHasUniqueSql(String outDataset) {
		resultDataset = AGSDatasetFactory.clone(dataset, outDataset,
				relationalDataStoreService.generateSchemaTableName(),
				dataset.computeState(Dataset.State.STATIC),
				dataset.getTimestamp(), workspace, relationalDataStoreService
		);

		// newKeyField is not assigned in this branch; the writer keys its updates on keyField when
		// newKeyField is null.
		outField = getNewGeometryField(resultDataset, params.outField);

		String createTableSql = new StringTemplate("CREATE TABLE ${shapeTable} AS " +
				"SELECT ${keyField}, ${fields} " +
				"FROM ${dataset} d;\n" +
				"ALTER TABLE ${shapeTable} ADD COLUMN x NUMERIC(38,8), ADD COLUMN y NUMERIC(38,8), ADD COLUMN ${geometryField} SDE.ST_GEOMETRY;\n" +
				"CREATE INDEX ON ${shapeTable} (${keyField});\n")
				.put("shapeTable", SQLUtils.escapeIdentifier(shapeTable))
				.put("keyField", SQLUtils.escapeIdentifier(keyField.getInternalName()))
				.put("fields", addressFieldsSql)
				.put("dataset", SQLUtils.escapeIdentifier(dataset.getTable()))
				.put("geometryField", SQLUtils.escapeIdentifier(outField.getInternalName())).build();

		// Joins on the source key rather than the address columns, giving each source row exactly
		// its own point.
		viewSql = new StringBuilder()
				.append(String.format("SELECT t.*, s.%s FROM ", SQLUtils.escapeIdentifier(outField.getInternalName())))
				.append(SQLUtils.escapeIdentifier(dataset.getTable()))
				.append(" t LEFT JOIN ").append(SQLUtils.escapeIdentifier(shapeTable))
				.append(" s USING (").append(SQLUtils.escapeIdentifier(keyField.getInternalName())).append(")")
				.toString();

		workspace.addTableReference(resultDataset, dataset);
		workspace.addTableReference(resultDataset, shapeTable);

		return createTableSql;
	}

	private int getTotalDistinctCount() {
		String countSql = new StringTemplate("SELECT COUNT(*) FROM ${shapeTable};")
				.put("shapeTable", SQLUtils.escapeIdentifier(shapeTable)).build();
		try (Connection connection = relationalDataStoreService.getConnection();
			 Statement stmtCt = connection.createStatement();
			 ResultSet rsCt = stmtCt.executeQuery(countSql)) {
			// COUNT(*) always returns one row, so next() is not checked.
			rsCt.next();
			int totalCt = rsCt.getInt(1);

			return totalCt;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
