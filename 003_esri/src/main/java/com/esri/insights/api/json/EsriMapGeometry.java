/*
 * Bridges Jackson and the Esri geometry library by passing everything through GeometryEngine's own
 * JSON text. The two serializers turn a MapGeometry or a bare Geometry into Esri JSON and write
 * that text into the output. The two deserializers read the current JSON value as a tree, print it
 * back to compact text and parse that text with GeometryEngine.
 */
package com.esri.insights.api.json;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public interface EsriMapGeometry {
	public static class Serializer extends JsonSerializer<MapGeometry> {
		@Override
		public void serialize(MapGeometry value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// Writing raw inserts the engine's text as JSON, spatialReference included, rather
			// than quoting it as a string.
			gen.writeRawValue(GeometryEngine.geometryToJson(value.getSpatialReference(), value.getGeometry()));
		}
	}

	public static class GeometrySerializer extends JsonSerializer<Geometry> {
		@Override
		public void serialize(Geometry value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// A null spatial reference is passed because a bare Geometry carries none of its own.
			gen.writeRawValue(GeometryEngine.geometryToJson(null, value));
		}
	}

	public static class GeometryDeserializer extends JsonDeserializer<Geometry> {
		@Override
		public Geometry deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
			// Reading the whole value as a tree moves the parser past it, and the tree's toString
			// gives the text the engine parses.
			JsonNode node = (JsonNode) p.readValueAsTree();
			// Any spatial reference in the JSON is dropped here, and only the shape is kept.
			return GeometryEngine.jsonToGeometry(node.toString()).getGeometry();
		}
	}

	public static class Deserializer extends JsonDeserializer<MapGeometry> {
		@Override
		public MapGeometry deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
			JsonNode node = (JsonNode) p.readValueAsTree();
			return GeometryEngine.jsonToGeometry(node.toString());
		}
	}
}
