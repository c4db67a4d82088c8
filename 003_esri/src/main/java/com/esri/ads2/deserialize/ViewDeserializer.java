/*
 * Builds a View from a JSON tree in order: the root entity first, then the field list, then an
 * optional geometry field. Fields are read with a new set of injectable values that copies the
 * mapper's current ones and adds an EntityTreeContext built around the root entity, so field
 * deserialization can draw on that entity. The mapper must already hold ReadableInjectableValues.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.Entity;
import com.esri.ads2.EntityTreeField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.view.View;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ViewDeserializer extends StdDeserializer<View> {

    public ViewDeserializer() {
        this(View.class);
    }

    public ViewDeserializer(Class<View> t) {
        super(t);
    }

    @Override
    public View deserialize(JsonParser jsonParser, DeserializationContext dc) throws IOException {
        JsonNode node = (JsonNode) jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        // This cast requires the mapper to be configured with ReadableInjectableValues; any other
        // kind throws ClassCastException.
        ReadableInjectableValues injectableValues = (ReadableInjectableValues) mapper.getInjectableValues();
        Map<String, Object> existingInjectables = injectableValues.getValues();

        // Read and map the Entity in the View node
        Entity rootEntity = mapper.treeToValue(node.get("entity"), Entity.class);

        // Create new entity tree context
        EntityTreeContext entityTreeContext = new EntityTreeContext(rootEntity);

        // Read and map the fields of the View node, using the EntityTreeContext in the injectables
        JsonNode fieldsNode = node.get("fields");
        // The entity has to be mapped before the fields, because the context the fields receive is
        // built from it.
        List<IField> fields = createFields(mapper, fieldsNode, existingInjectables, entityTreeContext);

        // Read and map the GeometryField in the View node, if present
        GeometryField geometryField = null;
        // Without a geometryField key the View is built with a null geometry field.
        if (node.has("geometryField")) {
            geometryField = mapper.treeToValue(node.get("geometryField"), GeometryField.class);
        }
        return new View(rootEntity, fields, geometryField);
    }

    private List<IField> createFields(
            ObjectMapper mapper, JsonNode node, Map<String, Object> existingInjectables, EntityTreeContext entityTreeContext) throws IOException {
        ReadableInjectableValues injectables = new ReadableInjectableValues(existingInjectables);
        injectables.addValue(EntityTreeContext.class, entityTreeContext);
        // The mapper keeps these injectables after this method returns, so the geometry field read
        // and later reads through this mapper also see the EntityTreeContext.
        mapper.setInjectableValues(injectables);

        // Jackson maps the node to an EntityTreeField array; the returned list is fixed-size and
        // backed by that array.
        return Arrays.asList((IField[]) mapper.treeToValue(node, EntityTreeField[].class));
    }
}
