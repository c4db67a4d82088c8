/*
 * Streams the features of a GeoJSON FeatureCollection as table rows for one GeoJsonFileTable.
 * createGeoJsonIterator opens a Jackson parser over the input, and createGeoJsonFeatureIterator
 * checks the collection type and positions the parser on the features array. getFeatureIterator
 * then keeps only the features that match the table's geometry type and property key, and each
 * kept feature becomes a list of values in table field order. All the iterators share one parser
 * and read lazily, so features are parsed only as the caller consumes rows.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;
import com.esri.insights.geojsonparser.model.GeoJsonGeometryType;
import com.esri.insights.geojsonparser.utils.FieldTypeHandler;
import com.esri.insights.geojsonparser.utils.GeoJsonFileUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

final class GeoJsonFeatureIterator {

	private static final String FEATURE_COLLECTION = "FeatureCollection";
	private static final String FIELD_TYPE_FEATURES = "features";
	private static final String FIELD_TYPE_PROPERTIES = "properties";
	private static final String FIELD_TYPE_PATH = "type";
	private static final String FIELD_TYPE_GEOMETRY = "geometry";

	private GeoJsonFeatureIterator() {
	}

	private static Iterator<TreeNode> createGeoJsonFeatureIterator(GeoJsonFileTable geoJsonFileTable,
			JsonParser jsonParser) throws IOException {

		// Reads top-level members until the type member. A missing type, or any type other than
		// FeatureCollection, is rejected. A "features" member before the type is read at once; the
		// table definition has already checked the type that follows it.
		jsonParser.nextToken();
		while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
			String name = jsonParser.getCurrentName();
			if (name.equals(FIELD_TYPE_FEATURES)) {
				return getFeatureIterator(jsonParser, geoJsonFileTable);
			}
			jsonParser.nextToken();
			if (name.equals(FIELD_TYPE_PATH)) {
				String collectionType = jsonParser.getText();
				if (FEATURE_COLLECTION.equals(collectionType)) {
					return getFeatureIterator(jsonParser, geoJsonFileTable);
				} else {
					throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
				}
			} else {
				jsonParser.skipChildren();
			}
		}
		throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
	}

	private static Iterator<TreeNode> getFeatureIterator(JsonParser jsonParser, GeoJsonFileTable geoJsonFileTable)
			throws IOException {

		// The expected geometry type is taken from the name of the table's first geometric field,
		// and a table with no geometric field passes null to fromString.
		GeoJsonGeometryType expectedGeometry = GeoJsonGeometryType
				.fromString(geoJsonFileTable.getTableFields().stream().filter(TableField::isGeometricField)
						.map(TableField::getFieldName).findFirst().orElse(null));

		// Scans forward token by token until the current name is "features". When reached through
		// the features branch, the parser already sits on that name and the loop does nothing.
		// Running out of input means there is no features member.
		while (!FIELD_TYPE_FEATURES.equals(jsonParser.getCurrentName())) {
			if (jsonParser.nextToken() == null) {
				throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
			}
		}

		// Moves from the field name onto the array's START_ARRAY token, which the first hasNext
		// call then steps past.
		jsonParser.nextToken();
		Iterator<TreeNode> features = getIterator(jsonParser);
		return Iterators.filter(features, featureNode -> {
			GeoJsonGeometryType featureGeometry = GeoJsonGeometryType.getGeometryType(featureNode);
			String propertyKey = GeoJsonFileUtils.computePropertyKey(featureNode);
			// A feature whose geometry type is null passes the geometry check, so it goes to
			// whichever table shares its property key.
			return (featureGeometry == expectedGeometry || featureGeometry == null)
					&& geoJsonFileTable.getPropertyKey().equals(propertyKey);
		});
	}

	/**
	 * Each hasNext call advances the shared parser by one token, so hasNext must be called exactly
	 * once before each next.
	 */
	private static Iterator<TreeNode> getIterator(JsonParser jsonParser) {
		return new Iterator<TreeNode>() {

			@Override
			public boolean hasNext() {
				try {
					// After readValueAsTree, the parser rests on the feature's END_OBJECT, so the
					// next token is either the next feature's START_OBJECT or the array's
					// END_ARRAY.
					return jsonParser.nextToken() != JsonToken.END_ARRAY;
				} catch (IOException e) {
					throw InsightsException.propagate(e);
				}
			}

			@Override
			public TreeNode next() {
				// Anything other than an object inside the features array ends the iteration with
				// NoSuchElementException.
				if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
					throw new NoSuchElementException();
				}
				try {
					return jsonParser.readValueAsTree();
				} catch (Exception e) {
					throw InsightsException.propagate(e);
				}
			}
		};
	}

	public static Iterator<List<Object>> createGeoJsonIterator(IWriterProgress writerProgress,
			IWriterError errorUpdate, InputStream geoJson, GeoJsonFileTable geoJsonFileTable) throws IOException {

		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jsonParser = jsonFactory.createParser(geoJson);
		jsonParser.setCodec(JsonUtils.INSTANCE.getMapper());
		Iterator<TreeNode> jsonFeatures = createGeoJsonFeatureIterator(geoJsonFileTable, jsonParser);
		UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(geoJsonFileTable.getTotalFeatureCount());
		AtomicInteger rowCount = new AtomicInteger();
		// rowCount numbers rows from 1 through the OID field and is shared by every row this
		// iterator produces.
		return Iterators.transform(jsonFeatures, featureNode -> {
			TreeNode geometryNode = featureNode.get(FIELD_TYPE_GEOMETRY);
			TreeNode propertyNode = featureNode.get(FIELD_TYPE_PROPERTIES);
			List<Object> values = Lists.newArrayList();
			for (TableField field : geoJsonFileTable.getTableFields()) {
				if (field.getFieldType() == FieldType.OID) {
					values.add(rowCount.incrementAndGet());
					continue;
				}
				// A geometry goes from GeoJSON text to an OGC geometry, then to an Esri geometry,
				// then to WKB. A JSON null geometry skips this branch and is looked up in the
				// properties by the field name, like any other field.
				if (field.isGeometricField() && !(geometryNode instanceof NullNode)) {
					OGCGeometry ogcGeometry = null;
					try {
						ogcGeometry = OGCGeometry.fromGeoJson(geometryNode.toString());
						values.add(GeometryWkbUtils.toWkbGeometry(ogcGeometry.getEsriGeometry()));
					} catch (Exception e) {
						// A failed conversion is reported against the table name before it is
						// rethrown, and the rethrow stops the iteration.
						errorUpdate.updateError(geoJsonFileTable.getTableName(), e);
						throw InsightsException.propagate(e);
					}
					continue;
				}
				// FieldTypeHandler converts the feature's property value to the field's declared
				// type.
				values.add(FieldTypeHandler.getValue(propertyNode.get(field.getFieldName()), field.getFieldType()));
			}

			// Progress is reported after every row, using the current row count against the
			// table's total feature count.
			updateProgressHandler.updateWriterProgress(rowCount.get(), writerProgress);
			return values;
		});
	}
}
