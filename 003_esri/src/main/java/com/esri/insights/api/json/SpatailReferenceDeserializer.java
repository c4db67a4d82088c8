/*
 * Reads a spatial reference given either as a bare well-known ID or as an Esri JSON object.
 */
package com.esri.insights.api.json;

import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.regex.Pattern;

public class SpatailReferenceDeserializer extends JsonDeserializer<SpatialReference> {
	private static final Pattern IS_INTEGER = Pattern.compile("^\\d+$");

	@Override
	public SpatialReference deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
		// A JSON number prints as its digits, so 1234 becomes "1234", while an object prints as
		// JSON text.
		String text = p.readValueAsTree().toString();
		// A negative number keeps its sign and a quoted "1234" keeps its quotes, so neither
		// matches and both go to fromJson.
		if (IS_INTEGER.matcher(text).matches()) {
			return SpatialReference.create(Integer.parseInt(text));
		} else {
			return SpatialReference.fromJson(text);
		}
	}
}
