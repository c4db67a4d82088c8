/*
 * Base of the filter tree. A custom Jackson deserializer picks the concrete subclass from the
 * shape of each JSON object. Each subclass then turns itself into an expression through
 * asExpression, given the result set's fields.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = Filter.Deserializer.class)
public abstract class Filter {
    private final Operator operator;

    protected Filter(Operator operator) {
        // EQUALS is normalized to EQ here, so no later code sees that symbol.
        this.operator = operator == Operator.EQUALS ? Operator.EQ : operator;
    }

    public Operator getOperator() {
        return operator;
    }

    public abstract Expression asExpression(List<AdsField> fields);

    public static class Deserializer extends JsonDeserializer<Filter> {

        @Override
        public Filter deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            JsonNode jsonNode = jsonParser.readValueAsTree();
            // The operator symbol is parsed before dispatch, so an unknown symbol fails here with
            // forSymbol's IllegalArgumentException, even for a node that would otherwise bind.
            Operator operator = Operator.forSymbol((jsonNode.get("operator").textValue()));

            // Keys are checked before the operator, so a node with "field" always becomes an
            // entity filter, even if it also has "entityName". Compound operators are considered
            // only when neither key is present.
            if ((jsonNode.has("field")) || (jsonNode.has("entityName"))) {

                if (jsonNode.has("field")) {
                    // Each subclass carries its own @JsonDeserialize, so treeToValue binds it
                    // directly rather than re-entering this deserializer.
                    return objectCodec.treeToValue(jsonNode, EntityAttributeFilter.class);

                } else {
                    return objectCodec.treeToValue(jsonNode, WhereAttributeFilter.class);
                }
            } else if (operator == Operator.AND || operator == Operator.OR || operator == Operator.NOT) {

                return objectCodec.treeToValue(jsonNode, CompoundFilter.class);

            } else {
                throw InsightsException.unknown("Unsupported filter type");
            }
        }
    }

}
