/*
 * Builds a spatial-filter view definition from the table.filter object of a layer's JSON. If the
 * filter is missing or null, the result is null. If the filter lacks field, operator or
 * value.geometry, or the table is flagged materialized, the result is ViewLayerDefinition.INVALID.
 * Otherwise the operator and geometry are converted through the parser's codec, so the mapper's
 * registered Geometry deserializer parses the shape.
 */
package com.esri.insights.api.json;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ViewLayerDefinitionDeserializer extends JsonDeserializer<ViewLayerDefinition> {
	@Override
	public ViewLayerDefinition deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
		JsonNode tree = p.getCodec().readTree(p);
		ObjectCodec codec = p.getCodec();
		// A JSON pointer returns a missing node instead of null when table or filter is absent, so
		// no null checks are needed along the path.
		JsonNode filter = tree.at("/table/filter");
		if (filter.isMissingNode() || filter.isNull()) return null;
		if (isInvalidGeometryFilter(filter) || isMaterialized(tree)) return ViewLayerDefinition.INVALID;
		// asText also turns a numeric field into its string form.
		String filterField = filter.get("field").asText();
		FilterParams.Spatial.Operator spatialRel = codec.treeToValue(filter.get("operator"), FilterParams.Spatial.Operator.class);
		Geometry geometry = codec.treeToValue(filter.get("value").get("geometry"), Geometry.class);
		return new ViewLayerDefinition(spatialRel, geometry, filterField);
	}

	private static boolean isInvalidGeometryFilter(JsonNode filter) {
		// For example, a filter with field and operator but a value that has no geometry gives a
		// missing node on the third test and counts as invalid.
		return !filter.has("field") || !filter.has("operator") || filter.at("/value/geometry").isMissingNode() || filter.at("/value/geometry").isNull();
	}

	private static boolean isMaterialized(JsonNode node) {
		// asBoolean gives false for an absent flag, so a table counts as materialized only when
		// the flag is present and true-like.
		return node.at("/table/materialized").asBoolean();
	}
}
