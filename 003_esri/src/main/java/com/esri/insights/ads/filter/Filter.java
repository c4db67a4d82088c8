/*
 * Root of the filter tree: each node carries an operator and converts itself to an expression
 * given the available fields. JSON input is routed by Deserializer to the compound,
 * entity-attribute or where-attribute subclass, and those subclasses hand conversion to
 * ADSConditions.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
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
		// EQUALS is folded into EQ, so predicate building only has to check EQ.
		this.operator = operator == Operator.EQUALS ? Operator.EQ : operator;
	}
    
    @JsonProperty("operator")
    public Operator getOperator() {
		return operator;
	}

	/**
	 * The field list resolves the name and type of every leaf filter in the tree.
	 */
	public abstract Expression asExpression(List<AdsField> fields);

    public static class Deserializer extends JsonDeserializer<Filter> {
        @Override
        public Filter deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            JsonNode jsonNode = jsonParser.readValueAsTree();
            // The operator symbol is read first because compound filters are recognised by
            // operator alone, having neither "field" nor "entityName".
            Operator operator = Operator.forSymbol(jsonNode.get("operator").textValue());
            if (!jsonNode.has("field") && !jsonNode.has("entityName")) {
                if (operator == Operator.AND || operator == Operator.OR || operator == Operator.NOT) {
                    return objectCodec.treeToValue(jsonNode, CompoundFilter.class);
                }
                throw InsightsException.unknown("Unsupported filter type");
            }

            // A node with "field" is an entity filter even if it also has "entityName". Only a
            // node with entityName and no field becomes a where filter.
            if (jsonNode.has("field")) {
                return objectCodec.treeToValue(jsonNode, EntityAttributeFilter.class);
            }
            return objectCodec.treeToValue(jsonNode, WhereAttributeFilter.class);
        }
    }
}
