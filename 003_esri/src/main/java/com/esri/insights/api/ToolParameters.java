/*
 * Base class for tool parameter sets. It holds the output dataset name and an optional connector
 * id, and subclasses supply their input ids. Jackson deserializes any ToolParameters through the
 * nested Deserializer. It reads the JSON into a tree, takes the text of its "name" field, asks
 * ExtensionManager.INSTANCE for the parameter class registered under that name, and binds the same
 * tree to that class. Unknown JSON properties are ignored.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = ToolParameters.Deserializer.class)
public abstract class ToolParameters {

    private final String outDataset;
    private final String connectorId;

    protected ToolParameters(String outDataset) {
        // Parameters created through this constructor have a null connector id.
        this(outDataset, null);
    }

    protected ToolParameters(String outDataset, String connectorId) {
        this.outDataset = outDataset;
        this.connectorId = connectorId;
    }

    @JsonIgnore
    public String getOutDataset() {
        return outDataset;
    }

    /**
     * @return Task input dependencies.
     */
    @JsonIgnore
    public abstract List<String> getInputIds();

    @JsonIgnore
    public String getConnectorId() {
        return connectorId;
    }

    @Override
    public String toString() {
        return "ToolParameters{" +
               "outDataset='" + outDataset + '\'' +
               ", connectorId='" + connectorId + '\'' +
               '}';
    }

    /**
     * Verifies tool is runnable; accepts everything by default.
     */
    public void validate(ResultProvider resultProvider) {
    }

    @JsonIgnore
    public String getType() {
        // The ToolType annotation's name takes precedence. Without the annotation it falls back to
        // the canonical class name, which is null for anonymous or local classes.
        ToolType annotation = getClass().getAnnotation(ToolType.class);
        if (annotation != null) {
            return annotation.name();
        }
        return getClass().getCanonicalName();
    }

    public static final class Deserializer extends StdDeserializer<ToolParameters> {

        protected Deserializer() {
            super(ToolParameters.class);
        }

        @Override
        public ToolParameters deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws
                                                                                                                IOException {
            ObjectCodec codec = jsonParser.getCodec();
            // The whole object is buffered as a tree, so its "name" can be read before the
            // concrete target class is chosen.
            JsonNode node = jsonParser.readValueAsTree();
            String name = node.get("name").asText();

            // The same buffered tree, name field included, is bound to the subclass returned for
            // that name.
            return (ToolParameters) codec.treeToValue(node, ExtensionManager.INSTANCE.toolParameter(name));
        }
    }
}
