/*
 * Serializes a spatial reference by having GeometryEngine write JSON for an empty Point in that
 * reference. It then copies only that output's spatialReference member into the generator as raw
 * JSON.
 */
package com.esri.insights.api.json;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SpatialReferenceSerializer extends JsonSerializer<SpatialReference> {
	@Override
	public void serialize(SpatialReference value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Because the text comes from the engine's geometry output, it has the same form as the
		// spatialReference inside serialized geometries.
		String geometryScrap = GeometryEngine.geometryToJson(value, new Point());
		JsonNode mapGeometry = JsonUtils.INSTANCE.getMapper().readTree(geometryScrap);
		gen.writeRawValue(mapGeometry.get("spatialReference").toString());
	}
}
