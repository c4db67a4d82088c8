package com.esri.ads2.deserialize;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.GeometryEngine;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns a filter of a view definition into a condition. A filter is either AND, OR or NOT over
 * the filters in "values" (or the one in "value"), or an operator on a field with its operands in
 * "values" (or the one in "value"). The caller resolves the field of an attribute filter from its
 * node.
 */
public final class FilterReader {

    private FilterReader() {
    }

    public static ICondition toCondition(JsonNode node, Function<JsonNode, IField> fieldResolver) {
        String operatorText = node.path("operator").asText();
        ConditionOperators operator = ConditionOperators.fromString(operatorText);
        if (operator == ConditionOperators.AND || operator == ConditionOperators.OR || operator == ConditionOperators.NOT) {
            List<ITerm> children = new ArrayList<>();
            for (JsonNode child : operands(node)) {
                children.add(toCondition(child, fieldResolver));
            }
            if (operator == ConditionOperators.NOT) {
                return new Condition(ConditionOperators.NOT, children.get(0));
            }
            return new Condition(operator, children.toArray(new ITerm[0]));
        }

        IField field = fieldResolver.apply(node);
        Optional<SpatialOperators> spatialOperator = SpatialOperators.fromString(operatorText);
        if (spatialOperator.isPresent()) {
            JsonNode geometry = node.get("value");
            return new Condition(spatialOperator.get(), field,
                    new Literal(GeometryEngine.jsonToGeometry(geometry.isTextual() ? geometry.asText() : geometry.toString()).getGeometry()));
        }
        if (operator == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unsupported filter operator: " + operatorText);
        }
        if (operator == ConditionOperators.IS_NULL || operator == ConditionOperators.IS_NOT_NULL) {
            return new Condition(operator, field);
        }

        List<ITerm> terms = new ArrayList<>();
        terms.add(field);
        for (JsonNode value : operands(node)) {
            terms.add(new Literal(literalValue(value, field.getType())));
        }
        if (operator == ConditionOperators.IN || (operator != ConditionOperators.BETWEEN && terms.size() > 2)) {
            Condition in = new Condition(ConditionOperators.IN, terms.toArray(new ITerm[0]));
            return operator == ConditionOperators.IN || operator == ConditionOperators.EQ ? in : new Condition(ConditionOperators.NOT, in);
        }
        return new Condition(operator, terms.toArray(new ITerm[0]));
    }

    /**
     * The nodes of "values", or the single node of "value" when there are none.
     */
    private static List<JsonNode> operands(JsonNode node) {
        List<JsonNode> operands = new ArrayList<>();
        node.path("values").forEach(operands::add);
        if (operands.isEmpty() && node.has("value") && !node.get("value").isNull()) {
            operands.add(node.get("value"));
        }
        return operands;
    }

    /**
     * The Java value of a JSON operand. Numbers compared with a date field are epoch milliseconds.
     */
    private static Object literalValue(JsonNode value, esriFieldType fieldType) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber()) {
            if (fieldType == esriFieldType.esriFieldTypeDate) {
                return new Timestamp(value.asLong());
            }
            return value.isIntegralNumber() ? (Object) value.numberValue() : (Object) value.asDouble();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        return value.asText();
    }
}
