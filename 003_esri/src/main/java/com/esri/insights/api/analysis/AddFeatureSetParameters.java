/*
 * Carries the input of the add-feature-set tool: an output dataset name, a connector id and a
 * FeatureSet of field definitions, features, geometry type, spatial reference and object id field.
 * The FeatureSet constructor fills in a missing geometry type from the first feature that has a
 * geometry, and a missing object id field name from the field typed OID. validate then checks each
 * feature: its attribute values must fit their field types, its geometry must agree with the layer
 * geometry type, and its object id must be present and distinct.
 */
package com.esri.insights.api.analysis;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.json.JsonExcludeFromLog;
import com.esri.insights.api.utils.StreamUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parameters for add-feature-set tool. Tool action - add new dataset.
 *
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(as = AddFeatureSetParameters.class)
@ToolType(name = AddFeatureSetParameters.NAME)
public class AddFeatureSetParameters extends ToolParameters {

	public static final String NAME = "add-feature-set";

	private final Params params;

	public AddFeatureSetParameters(
			@JsonProperty("outDataset") String outDataset,
			@JsonProperty("connectorId") String connectorId,
			@JsonProperty("params") Params params) {
		super(outDataset, connectorId);
		this.params = params;
	}

	/**
	 * Returns the type that later features must match. A null geometry changes nothing, and with
	 * no layer type yet the feature's type is adopted. POLYGON and ENVELOPE accept each other, so
	 * a POLYGON layer takes an ENVELOPE feature and still returns POLYGON, while a POINT feature
	 * there throws. Any other layer type needs an exact match.
	 */
	private static GeometryType checkGeometry(GeometryType layerGeometryType, Geometry geometry) {
		if (geometry == null) {
			return layerGeometryType;
		}
		GeometryType featureGeometryType = GeometryType.fromEsri(geometry.getType());
		if (layerGeometryType == null) {
			layerGeometryType = featureGeometryType;
		} else {
			//treat polygon and envelope as compatible
			if (layerGeometryType == GeometryType.ENVELOPE || layerGeometryType == GeometryType.POLYGON) {
				if (featureGeometryType == GeometryType.ENVELOPE || featureGeometryType == GeometryType.POLYGON) {
					// ok
				} else {
					throw InsightsException.invalidParameters("geometry of invalid type");
				}
			} else if (!layerGeometryType.equals(GeometryType.fromEsri(geometry.getType()))) {
				throw InsightsException.invalidParameters("geometry of invalid type");
			}
		}
		return layerGeometryType;
	}

	/**
	 * Only attributes named in the field list are checked. Unlisted attributes are ignored, and a
	 * listed field missing from the feature reads as null and passes.
	 */
	private static void checkAttributes(Feature feature, List<com.esri.insights.api.featurelayer.Field> fields) {
		for (com.esri.insights.api.featurelayer.Field field : fields) {
			Object attribute = feature.getAttributes().get(field.getName());
			checkAttribute(field, attribute);
		}
	}

	/**
	 * Null passes for any field. Floating-point fields take any Number, so 3 passes, while DATE
	 * and integer fields take only Integer or Long, so 3.0 fails. Text fields take only String.
	 * Any other combination, including a field type outside these groups, throws "invalid field
	 * value for:" with the field name.
	 */
	private static void checkAttribute(com.esri.insights.api.featurelayer.Field field, Object attribute) {
		if (attribute == null) {
			return;
		}
		if (field.getType().isFloatingPoint() && attribute instanceof Number) {
			return;
		}
		if ((field.getType() == EsriFieldType.DATE || field.getType().isInteger()) && (attribute instanceof Integer || attribute instanceof Long)) {
			return;
		}
		if (field.getType().isText() && attribute instanceof String) {
			return;
		}
		throw InsightsException.invalidParameters("invalid field value for: " + field.getName());
	}

	@Override
	@JsonIgnore
	public List<String> getInputIds() {
		return Collections.emptyList();
	}

	@Override
	public void validate(ResultProvider resultProvider) {
		// Base validation runs before the feature set is inspected.
		super.validate(resultProvider);

		FeatureSet featureSet = params.getFeatureSet();
		GeometryType layerGeometryType = featureSet.getGeometryType();
		// A geometry type, whether declared or inferred by the FeatureSet constructor, requires a
		// spatial reference.
		if (layerGeometryType != null && featureSet.getSpatialReference() == null) {
			throw InsightsException.invalidParameters("no Spatial Reference");
		}

		List<com.esri.insights.api.featurelayer.Field> fields = featureSet.getFields();
		List<Feature> features = featureSet.getFeatures();

		Set<Object> oids = new HashSet<>();
		for (Feature feature : features) {
			checkAttributes(feature, fields);
			// The layer type is carried through the loop, so each feature is compared with the
			// type fixed by earlier ones.
			layerGeometryType = checkGeometry(layerGeometryType, feature.getGeometry());
			Object oid = feature.getAttributes().get(featureSet.getObjectIdFieldName());
			// A null or absent object id fails at once.
			if (oid == null) {
				throw InsightsException.invalidParameters("null oid found");
			}
			oids.add(oid);
		}
		// Because nulls have already thrown, a size mismatch here comes from repeated ids: object
		// ids 1, 2, 2 give a set of 2 against 3 features.
		if (oids.size() != features.size()) {
			throw InsightsException.invalidParameters("duplicate or missing OIDs");
		}

	}

	@JsonIgnore
	public Params getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "AddFeatureSetParameters{" +
				"params=" + params +
				"} " + super.toString();
	}

	@SuppressWarnings("CanBeFinal")
	public static class Params {

		private final FeatureSet featureSet;

		public Params(@JsonProperty("featureSet") FeatureSet featureSet) {
			this.featureSet = featureSet;
		}

		@JsonIgnore
		public FeatureSet getFeatureSet() {
			return featureSet;
		}

		public boolean hasGeometry() {
			// True when a geometry type was declared or inferred, or when any feature carries a
			// geometry.
			return featureSet.geometryType != null || featureSet.getFeatures().stream().anyMatch(f -> f.getGeometry() != null);
		}

		@Override
		public String toString() {
			// The feature set is printed as a fixed placeholder, so feature data stays out of
			// string output.
			return "Params{" +
					"featureSet=<scrubbed>" +
					'}';
		}
	}

	@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
	public static class FeatureSet {
		private Boolean exceededTransferLimit;
		private List<com.esri.insights.api.featurelayer.Field> fields;
		private GeometryType geometryType;
		private SpatialReference spatialReference;
		private String objectIdFieldName;
		private List<Feature> features;
		private String displayFieldName;

		public FeatureSet(
				@JsonProperty("exceededTransferLimit") Boolean exceededTransferLimit,
				@JsonProperty("fields") List<com.esri.insights.api.featurelayer.Field> fields,
				@JsonProperty("geometryType") GeometryType geometryType,
				@JsonProperty("spatialReference") SpatialReference spatialReference,
				@JsonProperty("objectIdFieldName") String objectIdFieldName,
				@JsonProperty("features") List<Feature> features,
				@JsonProperty("displayFieldName") String displayFieldName) {
			this.exceededTransferLimit = exceededTransferLimit;
			// fields and features are copied into new lists, so neither may be null. features is
			// also iterated by resolveGeometryType before its copy is made.
			this.fields = new ArrayList<>(fields);
			this.geometryType = resolveGeometryType(geometryType, features);
			this.spatialReference = spatialReference;
			if (objectIdFieldName != null) {
				this.objectIdFieldName = objectIdFieldName;
			} else {
				// With no explicit name given, the object id field is the one typed OID, selected
				// through StreamUtils.exactlyOne.
				this.objectIdFieldName = objectIdFromFields(fields);
			}
			this.features = new ArrayList<>(features);
			this.displayFieldName = displayFieldName;
		}

		// A declared type is used first. Otherwise the type of the first feature with a geometry
		// is used, and the result is null when no feature has one.
		private static GeometryType resolveGeometryType(GeometryType geometryType, List<Feature> features) {
			if (geometryType != null) {
				return geometryType;
			}
			for (Feature feature : features) {
				if (feature.getGeometry() != null) {
					return GeometryType.fromEsri(feature.getGeometry().getType());
				}
			}
			return null;
		}

		private static String objectIdFromFields(List<com.esri.insights.api.featurelayer.Field> fields) {
			com.esri.insights.api.featurelayer.Field field = fields.stream()
					.filter(f -> f.getType() == EsriFieldType.OID)
					.collect(StreamUtils.exactlyOne());
			return field.getName();
		}

		@JsonIgnore
		public Boolean getExceededTransferLimit() {
			return exceededTransferLimit;
		}

		@JsonIgnore
		public List<com.esri.insights.api.featurelayer.Field> getFields() {
			return new ArrayList<>(fields);
		}

		@JsonIgnore
		public GeometryType getGeometryType() {
			return geometryType;
		}

		@JsonIgnore
		public SpatialReference getSpatialReference() {
			return spatialReference;
		}

		@JsonIgnore
		public String getObjectIdFieldName() {
			return objectIdFieldName;
		}

		@JsonIgnore
		public String getDisplayFieldName() {
			return displayFieldName;
		}

		// Returns a new list, so callers cannot change the stored feature list. It is also marked
		// for exclusion from logs.
		@JsonExcludeFromLog
		@JsonIgnore
		public List<Feature> getFeatures() {
			return new ArrayList<>(features);
		}

	}
}
