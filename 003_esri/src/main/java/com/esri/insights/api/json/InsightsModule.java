/*
 * Groups the custom geometry, spatial reference and view layer definition handlers into one
 * Jackson module named "insights", so registering this module on an ObjectMapper installs all of
 * them. The constructor fills the module's serializer and deserializer tables directly.
 */
package com.esri.insights.api.json;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;

public class InsightsModule extends SimpleModule {
	private static final long serialVersionUID = 1L;

	public InsightsModule() {
		super("insights");
		
		_serializers = new SimpleSerializers();
		// SimpleSerializers also searches superclasses, so subclasses such as Point reach the
		// Geometry serializer.
		_serializers.addSerializer(MapGeometry.class, new EsriMapGeometry.Serializer());
		_serializers.addSerializer(SpatialReference.class, new SpatialReferenceSerializer());
		_serializers.addSerializer(Geometry.class, new EsriMapGeometry.GeometrySerializer());

		// SimpleDeserializers matches only the exact declared class, so a property typed as a
		// Geometry subclass does not use these handlers.
		_deserializers = new SimpleDeserializers();
		_deserializers.addDeserializer(MapGeometry.class, new EsriMapGeometry.Deserializer());
		_deserializers.addDeserializer(Geometry.class, new EsriMapGeometry.GeometryDeserializer());
		_deserializers.addDeserializer(SpatialReference.class, new SpatailReferenceDeserializer());
		_deserializers.addDeserializer(ViewLayerDefinition.class, new ViewLayerDefinitionDeserializer());

	}

}
