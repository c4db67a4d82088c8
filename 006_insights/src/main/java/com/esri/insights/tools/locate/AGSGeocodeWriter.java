/*
 * Writes geocoded coordinates into the shape table and then turns them into point geometry.
 * writeValues drains batches of locations until the queue returns null, updating x and y by key
 * for each batch. finish must follow it: it records a failure or warning from the invalid count,
 * builds the geometry column from x and y in the service's SRID, and hands the table to
 * FeaturesLoader for indexing and extent.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.FeatureClass;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.FeaturesLoader;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Connection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class AGSGeocodeWriter {
	private final String shapeTable;
	/**
	 * Number of shape rows; finish compares it with the invalid count.
	 */
	private  int totalCt;
	private final Dataset.Field keyField;
	private final String newKeyField;
	private final RelationalDataStoreService relationalDataStoreService;
	private final FeatureClass.SpatialReference spatialReference;
	private final HostedDataset resultDataset;
	private final Dataset.GeometryField outField;

	public AGSGeocodeWriter(RelationalDataStoreService relationalDataStoreService,
							FeatureClass.SpatialReference spatialReference,
							String shapeTable, int totalCt,
							Dataset.Field keyField, String newKeyField,
							HostedDataset resultDataset, Dataset.GeometryField outField) {
		this.relationalDataStoreService = relationalDataStoreService;
		this.spatialReference = spatialReference;
		this.shapeTable = shapeTable;
		this.totalCt = totalCt;
		this.keyField = keyField;
		this.newKeyField = newKeyField;
		this.resultDataset = resultDataset;
		this.outField = outField;
	}


	public void writeValues(TransferingQueue<List<Location>> locationsQueue) {
		List<Location> locations;
		// A null from take ends the loop.
		while ((locations = locationsQueue.take()) != null) {
			String insertShapeSql = new StringTemplate("UPDATE ${shapeTable} SET x=?, y=? WHERE ${keyField}=?;")
					.put("shapeTable",  SQLUtils.escapeIdentifier(shapeTable))
					.put("keyField", SQLUtils.escapeIdentifier(newKeyField == null ? keyField.getInternalName() : newKeyField)).build();

			// Each batch opens its own connection and sends all its updates as one JDBC batch.
			try (Connection conn = relationalDataStoreService.getConnection();
				 PreparedStatement ps = conn.prepareStatement(insertShapeSql)) {
				for (int i = 0; i < locations.size(); i++) {
					Location location = locations.get(i);

					ps.setDouble(1, location.x);
					ps.setDouble(2, location.y);
					// location.oid holds the shape-table key value of the row this result belongs
					// to.
					ps.setInt(3, location.oid);
					ps.addBatch();
				}
				ps.executeBatch();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}


	public void finish(int invalid) {
		// Example with 200 shape rows: 200 invalid marks the dataset failed, 15 invalid adds a
		// warning carrying 200 and 15, and 0 records nothing.
		if (invalid > 0 && totalCt == invalid)
			resultDataset.failed(new InsightsException(LogCode.GEOCODE_ERROR));
		else if (invalid > 0)
			resultDataset.warning(new Dataset.ResultsWarning(LogCode.GEOCODE_WARNING.getCode(),
					LogCode.GEOCODE_WARNING.toMessage(), totalCt, invalid));

		updateShapeCol();

		FeaturesLoader.createIndexUpdateExtent(relationalDataStoreService, shapeTable, outField);
	}

	private void updateShapeCol() {
		// Sets the geometry of every shape row in a single statement, using the SDE SRID of the
		// service's spatial reference.
		String updateShapeSql = new StringTemplate("UPDATE ${shapeTable} set ${geometryField} = SDE.ST_POINT(x,y,${sref});")
				.put("shapeTable",  SQLUtils.escapeIdentifier(shapeTable))
				.put("geometryField", SQLUtils.escapeIdentifier(outField.getInternalName()))
				.put("sref", String.valueOf(spatialReference.getSdeSRID()))
				.build();
		try (Connection conn = relationalDataStoreService.getConnection();
			 Statement stmt = conn.createStatement()) {
			stmt.execute(updateShapeSql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
