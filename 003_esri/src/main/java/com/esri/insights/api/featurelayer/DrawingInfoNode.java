/*
 * Holds drawing info as a free-form map of top-level JSON entries, which Jackson fills through the
 * any-setter and writes back through the any-getter. cloneDrawingInfo deep-copies that map and
 * renames the renderer's field references using a caller-supplied old-to-new map. It then
 * round-trips the copy through JSON text to build an independent node. Equality and hashing
 * compare only the map contents.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DrawingInfoNode {

    private static final String FIELD = "field";
    private static final String FIELD_1 = "field1";
    private static final String FIELD_2 = "field2";
    private static final String FIELD_3 = "field3";
    private static final String RENDERER = "renderer";
    private static final String UNIQUE_VALUE = "uniqueValue";
    private static final String CLASSBREAK = "classBreaks";
    private static final String TYPE = "type";

    /**
     * Keyed by top-level property name, with values kept as raw JSON trees so unrecognized
     * properties survive a round trip.
     */
    private final Map<String, JsonNode> drawingInfo = new HashMap<>();

    /**
     * Returns a renderer type name only for the two supported types. A missing, null, non-text or
     * other type gives null, and cloneDrawingInfo then leaves the renderer unchanged.
     */
    private static String getType(JsonNode jsonNode) {

        if (jsonNode.hasNonNull(TYPE)) {
            if (UNIQUE_VALUE.equals(jsonNode.get(TYPE).textValue())) {
                return UNIQUE_VALUE;
            }
            if (CLASSBREAK.equals(jsonNode.get(TYPE).textValue())) {
                return CLASSBREAK;
            }
        }
        return null;
    }

    /**
     * Checks field1, field2 and field3 in that order and returns the first slot whose text equals
     * key; if none matches it throws, so callers may only pass names read from this renderer.
     */
    private static String getRendererField(JsonNode jsonNode, String key) {
        if (jsonNode.hasNonNull(FIELD_1) && Objects.equals(jsonNode.get(FIELD_1).textValue(), key)) {
            return FIELD_1;
        }
        if (jsonNode.hasNonNull(FIELD_2) && Objects.equals(jsonNode.get(FIELD_2).textValue(), key)) {
            return FIELD_2;
        }
        if (jsonNode.hasNonNull(FIELD_3) && Objects.equals(jsonNode.get(FIELD_3).textValue(), key)) {
            return FIELD_3;
        }

        throw InsightsException.unknown("Error: Key field not found");

    }

    private static void updateRendererFieldName(String field, String value, JsonNode renderer) {
        ((ObjectNode) renderer).put(field, value);
    }

    /**
     * Writes each map entry as its own top-level property, tagged with the RestApi.Visible view.
     */
    @JsonView(RestApi.Visible.class)
    @JsonAnyGetter
    public Map<String, JsonNode> getContent() {
        return drawingInfo;
    }


    /**
     * Called by Jackson for every JSON property; a repeated key replaces the earlier value.
     */
    @JsonAnySetter
    public void add(String key, JsonNode content) {
        drawingInfo.put(key, content);
    }


    /**
     * Copies the drawing info content, renaming the renderer fields found in the given map.
     *
     * @param fields The map of fields to be renamed
     * @return the renamed copy
     * @throws IOException if the copy cannot be serialized or read back
     */
    public DrawingInfoNode cloneDrawingInfo(Map<String, String> fields) throws IOException {

        // Renaming happens on this copy, so this node's own trees stay unchanged.
        Map<String, JsonNode> deepClone = copyDrawingInfo();

        // Without a "renderer" entry, renderer is null and type stays null.
        JsonNode renderer = deepClone.get(RENDERER);
        String type = renderer == null ? null : getType(renderer);

        if (type != null) {

            // Names come from the unmodified original renderer in slot order, so a name held by
            // two slots appears twice.
            List<String> rendererFields = getFields();

            // Slots are looked up in a copy of the original renderer; a matched slot is removed
            // from that copy so it is not matched again.
            JsonNode lookup = drawingInfo.get(RENDERER).deepCopy();

            for (String key : rendererFields) {

                // For a class-breaks renderer the list holds at most the one field value, so the
                // single field slot is overwritten when that name has a mapping; names without a
                // mapping are skipped.
                if (fields.containsKey(key) && UNIQUE_VALUE.equals(type)) {

                    String field = getRendererField(lookup, key);
                    ((ObjectNode) lookup).remove(field);
                    // Example: field1 and field2 both 'A' with mapping A to 'X' set field1 to 'X'
                    // on the first pass and field2 to 'X' on the second, since field1 was removed
                    // from lookup.
                    updateRendererFieldName(field, fields.get(key), renderer);

                } else if (fields.containsKey(key) && CLASSBREAK.equals(type)) {
                    ((ObjectNode) renderer).put(FIELD, fields.get(key));
                }
            }
        }

        // Serializing and parsing builds the result through the any-setter, giving a node that
        // shares no trees with this one.
        String drawingInfoRN = JsonUtils.INSTANCE.getMapper().writeValueAsString(deepClone);

        return JsonUtils.fromJson(drawingInfoRN,  DrawingInfoNode.class);

    }

    private Map<String, JsonNode> copyDrawingInfo() {
        Map<String, JsonNode> deepClone = new HashMap<>();
        for (Map.Entry<String, JsonNode> entry : drawingInfo.entrySet()) {
            String key = entry.getKey();
            JsonNode val = entry.getValue().deepCopy();
            deepClone.put(key, val);
        }
        return deepClone;
    }

    private List<String> getFields() {

        List<String> rendererFields = new ArrayList<>();

        // Reached only after cloneDrawingInfo found a renderer entry, so renderer is not null
        // here.
        JsonNode renderer = drawingInfo.get(RENDERER);

        if (renderer.hasNonNull(TYPE)) {

            if (UNIQUE_VALUE.equals(renderer.get(TYPE).textValue())) {

                if (renderer.hasNonNull(FIELD_1)) {
                    rendererFields.add(renderer.get(FIELD_1).textValue());
                }

                if (renderer.hasNonNull(FIELD_2)) {
                    rendererFields.add(renderer.get(FIELD_2).textValue());
                }

                if (renderer.hasNonNull(FIELD_3)) {
                    rendererFields.add(renderer.get(FIELD_3).textValue());
                }
            } else if (CLASSBREAK.equals(renderer.get(TYPE).textValue()) && renderer.hasNonNull(FIELD)) {
                rendererFields.add(renderer.get(FIELD).textValue());

            }
        }
        return rendererFields;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DrawingInfoNode)) {
            return false;
        }
        DrawingInfoNode that = (DrawingInfoNode) o;
        // Nodes are equal when their maps hold the same keys with equal JSON trees.
        return Objects.equals(drawingInfo, that.drawingInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(drawingInfo);
    }

}
